/*
 * Stand-in for Google Analytics v3's MapBuilder, which cannot be had here: EasyTracker's stand-in
 * sends nothing, so the event it builds is empty.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	/**
	 * Ignores all arguments; the real builder keeps them.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder();
	}

	public Map<String, String> build() {
		return new HashMap<String, String>();
	}
}
