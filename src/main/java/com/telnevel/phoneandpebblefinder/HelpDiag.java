/*
 * Shows a help screen as a themed dialog and wires its buttons to other screens. The constructor
 * sets the theme and title. onCreate inflates the layout, renders two HTML string resources into
 * text views and attaches four click handlers. Each handler first sends an analytics event with
 * its own label under the same category and action, then starts an activity: a web page, the
 * Bluetooth settings, the device admin list, or a chooser for a support email. unpair and support
 * keep references to two of those views; the other two are looked up only to attach listeners.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class HelpDiag extends Dialog {

    View unpair;
    View support;

    public HelpDiag(Context context) {
        // The style passed to Dialog gives the dialog the app's base theme rather than the default
        // dialog theme.
        super(context, R.style.AppBaseTheme);
        setTitle(R.string.help);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        TextView tv = (TextView) findViewById(R.id.signalFinderdesc);
        // Html.fromHtml renders any HTML markup in the resource as styled text instead of plain
        // characters.
        tv.setText( Html.fromHtml( getContext().getString(R.string.signal_finder_the_higher_the_signal_the_closer_the_phone_is_to_the_pebble_watch_to_use_this_feature_you_need_to_upair_your_device_)));
   
        TextView tv2 = (TextView) findViewById(R.id.vibratepebbledesc);
        tv2.setText( Html.fromHtml( getContext().getString(R.string.vibrate_pebble)));
   
        
        findViewById(R.id.installv2).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker easyTracker = EasyTracker.getInstance(getContext());
				// getInstance is checked for null before sending, so a missing tracker only skips
				// the event and the button still performs its action.
				if(easyTracker != null){
					easyTracker.send(MapBuilder.createEvent("phone_action",     // Event category (required)
                	                                       "button_press",  // Event action (required)
                	                                       "upgradepebble_button",   // Event label
                	                                       null)            // Event value
                	        .build());
				}
			
				// ACTION_VIEW with an https Uri is handled by a browser; unlike the admin button
				// below, this call is not wrapped in a catch.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://developer.getpebble.com/2/getting-started/"));
				getContext().startActivity(i);
			}
		});

            unpair = findViewById(R.id.unpairPebble);
            unpair.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    EasyTracker easyTracker = EasyTracker.getInstance(getContext());
                    if(easyTracker != null){
                        easyTracker.send(MapBuilder.createEvent("phone_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "upairpebble_button",   // Event label
                                null)            // Event value
                                .build());
                    }

                    // Opens the system Bluetooth settings screen with an intent that carries only
                    // an action.
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    getContext().startActivity(intentOpenBluetoothSettings);
                }
            });


        findViewById(R.id.deactivateadmin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker easyTracker = EasyTracker.getInstance(getContext());
                if(easyTracker != null){
                    easyTracker.send(MapBuilder.createEvent("phone_action",     // Event category (required)
                            "button_press",  // Event action (required)
                            "deactivateadmin_button",   // Event label
                            null)            // Event value
                            .build());
                }

                Intent intent = new Intent();
                // This explicit component only exists if the Settings app has that class.
                // Otherwise the security settings, which also list device admins, open.
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"));

                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // This fallback runs when the explicit component cannot be resolved, because
                    // startActivity throws ActivityNotFoundException rather than returning.
                    getContext().startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
                }
            }
        });
        
        support = findViewById(R.id.support);
        support.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker easyTracker = EasyTracker.getInstance(getContext());
				if(easyTracker != null){
					easyTracker.send(MapBuilder.createEvent("phone_action",     // Event category (required)
                	                                       "button_press",  // Event action (required)
                	                                       "email_button",   // Event label
                	                                       null)            // Event value
                	        .build());
				}
				
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("text/plain");
				
	            // EXTRA_EMAIL expects a String array, even for a single address.
	            String[] to = { "support@helpdesk.example" };
	            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pebble Phone finder support mail");
	            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

	            // createChooser makes the system list every app that accepts a text/plain send,
	            // instead of going straight to a default app.
	            getContext().startActivity(Intent.createChooser(emailIntent, "Send Email"));
				
			}
		});
        

    }
}
