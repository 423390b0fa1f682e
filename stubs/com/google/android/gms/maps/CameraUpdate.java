/*
 * Stand-in for Google Maps' CameraUpdate: the camera position that GoogleMap's stand-in takes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
