/*
 * Stand-in for Google Maps' MapFragment, whose renderer cannot be had here: an empty view and a
 * GoogleMap stand-in that keeps what it is given.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty view, where the real fragment shows the map.
		return new View(inflater.getContext());
	}

	public GoogleMap getMap() {
		return map;
	}
}
