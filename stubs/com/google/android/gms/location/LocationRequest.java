/*
 * Stand-in for Google Play services' LocationRequest: it keeps what it is given, for LocationClient in
 * stubs/.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority;
	private long interval = 60 * 60 * 1000;
	private long fastestInterval = interval / 6;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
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
