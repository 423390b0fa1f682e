/*
 * Shows the last stored location on a map with a marker and, when one was saved, the time it was
 * stored. onCreate reads latitude, longitude and an epoch-millisecond timestamp from the default
 * SharedPreferences using keys from C. It then moves the camera, adds a marker, shows a short
 * toast and sends one analytics event.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MapActivity extends Activity {

	GoogleMap mv;
	TextView datetime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		datetime = (TextView)findViewById(R.id.datetime);
		MapFragment mf = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment));

		mv = mf.getMap();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Coordinates are stored as floats and widened to double; with no saved value both default
		// to 0, so the map centers at latitude 0, longitude 0.
		double lat = prefs.getFloat(C.KEY_LAST_LATITUDE, 0f);
		double longi = prefs.getFloat(C.KEY_LAST_LONGITUDE,0f);
		
		// The timestamp row keeps its layout visibility unless the key exists, so the 0 default is
		// never shown as a date.
		if(prefs.contains(C.Key_LAST_DATE_TIME)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			Date dt = new Date(prefs.getLong(C.Key_LAST_DATE_TIME,0));
			datetime.setVisibility(View.VISIBLE);
			datetime.setText( "date&time:" +sdf.format(dt));
		}
		
		
		try{
			// Zoom 18, tilt 0 and bearing 300 degrees. The catch blocks swallow any failure,
			// including mv being null, so the screen still opens without camera movement or a
			// marker.
			CameraPosition cp = new CameraPosition(new LatLng(lat, longi), 18, 0, 300);
			CameraUpdate cu= CameraUpdateFactory.newCameraPosition(cp);
			mv.animateCamera(cu);
		}catch(Exception e){}
		try{
		mv.addMarker(new MarkerOptions().position(new LatLng(lat, longi)).title("Last known location of pebble"));
		}catch(Exception e){}
		
		
		Toast.makeText(this,R.string.this_is_a_rough_estimate_of_the_last_location_and_may_not_be_100_accurate, Toast.LENGTH_SHORT).show();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createEvent("phone_action",     // Event category (required)
                                                   "ui",  // Event action (required)
                                                   "lastknownlocation",   // Event label
                                                   null)            // Event value
        	        .build());
		}
		
	}

}
