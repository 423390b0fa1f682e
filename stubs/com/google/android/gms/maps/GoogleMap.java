/*
 * Stand-in for Google Maps' GoogleMap, whose renderer cannot be had here: it keeps the camera position
 * and the markers it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private CameraPosition cameraPosition;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	public void animateCamera(CameraUpdate update) {
		// Sets the position at once; the real map animates toward it.
		cameraPosition = update.position;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}
}
