/*
 * Stand-in for Google Maps' CameraPosition: a target, zoom, tilt and bearing.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom, tilt, bearing;

	/**
	 * No range checks, unlike the real class.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
