/*
 * Stand-in for Google Play services' LocationRequest: it keeps the fastest interval and smallest
 * displacement, which LocationClient in stubs/ hands to LocationManager; priority and interval are
 * taken and not kept.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long fastestInterval = 10 * 60 * 1000;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Priority and interval are dropped here; the real request keeps both.
	 */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
