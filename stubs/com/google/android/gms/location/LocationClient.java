/*
 * Stand-in for Google Play services' LocationClient, which cannot be had here: a small working
 * replacement on Android's own LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connecting, connected;

	/**
	 * Unlike the real client, this one never keeps or calls failedListener, so a connection
	 * failure is never reported.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Reports onConnected from the main looper, as the real client does once it is bound. */
	@Override
	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		for (android.location.LocationListener listener : listeners.values())
			manager.removeUpdates(listener);
		listeners.clear();
		connecting = false;
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	public Location getLastLocation() {
		// Reads only the GPS provider's last fix, where the real client returns the fused
		// location.
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, forward);
		// The fastest interval becomes LocationManager's minimum time, and priority is dropped.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(),
				request.getSmallestDisplacement(), forward, Looper.getMainLooper());
	}

	/** Throws when not connected, as the real client does. */
	public void removeLocationUpdates(LocationListener listener) {
		if (!connected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}
}
