/*
 * Reports every subclass's onStart and onStop to EasyTracker, so a subclass overriding either must
 * call super to stay counted.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity base that reports the activity's start and stop to analytics.
 */
public class TrackableActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
