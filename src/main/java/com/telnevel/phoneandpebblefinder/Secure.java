/*
 * Runs a settings screen for theft-response features. Each toggle and field is loaded from default
 * shared preferences and written back as the user edits it. onCreate wires the views and connects
 * the location client. onConnected asks for location updates, and the first fix goes into
 * lastLocation, which enables the test email button; updates then stop. The flash and cry buttons
 * play short demos through the camera torch and a MediaPlayer, and resetCamFlash and onDestroy
 * release those. The static fromSecure flag is shared with SecureDialog, so a pin set from here
 * closes the dialog instead of opening this activity again.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class Secure extends TrackableActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * True only between onResume and onPause of this activity.
	 */
	public static boolean isInSecure = false;
	/**
	 * Set just before the pin dialog opens from here. SecureDialog.gotoSecureActivity reads it to
	 * skip starting another Secure, then resets it to false.
	 */
	public static boolean fromSecure = false;

	private DevicePolicyManager deviceManager;
	private ComponentName componentName;
	/**
	 * Request code for the device admin prompt. onActivityResult does not check it; it only stores
	 * whether the result was RESULT_OK.
	 */
	private static int RESULT_ENABLE = 0;
	private ToggleButton pinToggle, flashtoggle, adminEnabledToggle, cryToggle,
			emailToggle;
	private View cryPlay;
	private ImageButton flashPlay, emailPlay;
	private EditText emails, seconds, meters;
	private SecureDialog diag;
	private SharedPreferences prefs;
	private MediaPlayer mPlayer;
	private Camera cam;
	/**
	 * Asks for high accuracy, at most one update per 1000 ms and only after a move of 100 m. It is
	 * used once the client connects.
	 */
	private LocationRequest locRequest = LocationRequest.create()
			.setFastestInterval(1000).setSmallestDisplacement(100)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private LocationClient locClient;
	/**
	 * Starts playback as soon as prepareAsync finishes, which happens on every cry replay after
	 * the first.
	 */
	private MediaPlayer.OnPreparedListener prepareAudio = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	};
	/**
	 * Unchecking deletes the stored pin at once. Checking opens SecureDialog to set a pin, with
	 * fromSecure raised so a confirmed pin only closes the dialog.
	 */
	private CompoundButton.OnCheckedChangeListener pinCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (!isChecked) {
				prefs.edit().remove(C.KEY_PIN).commit();
			} else {
				Secure.fromSecure = true;
				diag = new SecureDialog();
				getFragmentManager().beginTransaction().add(diag, "pin")
						.addToBackStack(null).commit();
			}
		}
	};
	/**
	 * Newest known fix. It is set by onLocationChanged, or by the email button when the client's
	 * last location is under a minute old.
	 */
	Location lastLocation;
	private ActivityManager activityManager;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null)
			mPlayer.release();

		// Updates are removed before disconnecting, and only from a client that got to connect.
		if (locClient.isConnected())
			locClient.removeLocationUpdates(this);
		locClient.disconnect();
	}

	/**
	 * Releases the torch camera if a demo holds it and drops any pending blink. demoblink is
	 * pushed past the limit of 4 only when the camera was open; the flash button resets it to 0
	 * before posting.
	 */
	private void resetCamFlash() {
		if (cam != null) {
			cam.release();
			cam = null;
			demoblink = 99;
		}
		blinkLight.removeCallbacks(blinkFlash);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Secure.isInSecure = false;
		// Detached here and reattached in onResume after setChecked, so restoring the toggle never
		// deletes the pin or opens the dialog.
		pinToggle.setOnCheckedChangeListener(null);
		resetCamFlash();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInSecure = true;
		pinToggle
				.setChecked(prefs.contains(C.KEY_PIN));
		// Shows on only if locking is enabled and admin rights are still active, so revoked admin
		// rights show the toggle off.
		adminEnabledToggle.setChecked(prefs.getBoolean(C.KEY_LOCK_PHONE_ON_STOLEN,
				false) && deviceManager.isAdminActive(componentName));
		emails.setText(prefs.getString(C.KEY_USER_SETTINGS_RECEIPIENT, ""));

		pinToggle.setOnCheckedChangeListener(pinCheckListener);

		// Comma-separated list of the enabled location providers; only the presence of "gps" is
		// checked.
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// Needs a fix plus a recipient containing both "@" and "."; for example "a@b" keeps the
		// button disabled.
		emailPlay
				.setEnabled(lastLocation != null
						&& emails.getText().toString().contains("@")
						&& emails.getText().toString().contains("."));

		// Without GPS the tracking inputs are disabled and the email setting is switched off and
		// saved as false.
		if (!provider.contains("gps")) {
			seconds.setEnabled(false);
			meters.setEnabled(false);
			emails.setEnabled(false);
			emailToggle.setChecked(false);
			prefs.edit().putBoolean(C.KEY_USER_SETTING_EMAIL, false).commit();

		}
	}

	/**
	 * Counts the steps of the current demo. Starting from 0, runs at 0, 2, 4 and 6 seconds turn
	 * the torch on, off, on and off. The fourth run makes the count 4, stops reposting and resets
	 * it to 0.
	 */
	int demoblink = 0;
	Handler blinkLight = new Handler();
	// Toggles the torch every two seconds for a short demo blink.
	Runnable blinkFlash = new Runnable() {

		@Override
		public void run() {
			// Any failure, for example Camera.open when the camera is busy, is printed and ends
			// the demo without a repost.
			try {
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					// Each run flips the torch. Opening the camera in torch mode and starting
					// preview turns it on; releasing it turns it off.
					if (cam == null) {
						cam = Camera.open();
						Camera.Parameters p = cam.getParameters();
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						cam.setParameters(p);
						cam.startPreview();
					} else {
						cam.release();
						cam = null;
					}

					if (++demoblink < 4)
						blinkLight.postDelayed(this, 2000);
					else
						demoblink = 0;

				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		setContentView(R.layout.secure_settings);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		deviceManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		componentName = new ComponentName(this, AdminSettings.class);

		flashtoggle = (ToggleButton) findViewById(R.id.flashtoggle);
		flashPlay = (ImageButton) findViewById(R.id.playflash);

		// Restored before a listener is attached, so loading the state writes nothing back.
		flashtoggle.setChecked(prefs.getBoolean(C.KEY_ENABLE_FLASH, false));
		
		// Without flash hardware both controls are disabled and get no listeners.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			flashtoggle.setEnabled(false);
			flashPlay.setEnabled(false);

		} else {
			flashPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops any running demo and frees the camera first. The count is then zeroed
					// so the new demo runs all four steps.
					resetCamFlash();
					demoblink = 0;

					blinkLight.post(blinkFlash);
				}
			});
			flashtoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					prefs.edit().putBoolean(C.KEY_ENABLE_FLASH, isChecked).apply();
				}
			});
		}

		adminEnabledToggle = (ToggleButton) findViewById(R.id.adminToggle);
		adminEnabledToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning this on while admin is inactive opens the system prompt, and
						// onActivityResult stores the outcome. Any other change is stored
						// directly, including turning it off while admin stays active.
						if (isChecked && !deviceManager
								.isAdminActive(componentName)) {
							Intent intent = new Intent(
									DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							intent.putExtra(
									DevicePolicyManager.EXTRA_DEVICE_ADMIN,
									componentName);
							intent.putExtra(
									DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									"This Permission is required for locking your phone when it gets stolen");
							startActivityForResult(intent, RESULT_ENABLE);

						} else {
							prefs.edit().putBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, isChecked)
									.commit();
						}
					}
				});
		cryPlay = findViewById(R.id.playcry);
		emails = (EditText) findViewById(R.id.emails);
		emails.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is saved at once and rechecks the test button with the same rule as
				// onResume.
				prefs.edit().putString(C.KEY_USER_SETTINGS_RECEIPIENT, s.toString()).apply();
				emailPlay
						.setEnabled(lastLocation != null
								&& s.toString().contains("@")
								&& s.toString().contains("."));
			}
		});
		seconds = (EditText) findViewById(R.id.seconds);
		seconds.setText("" + prefs.getInt(C.KEY_USER_SETING_MIN_TIME, C.DEFAULT_MIN_UPDATE_SEC));

		seconds.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty or non-numeric text makes parseInt throw, so the stored value stays as it
				// was. For example, "" or "3a" is not saved; nor is 0, which the field refills.
				try {
					int value = Integer.parseInt(s.toString());
					if (value > 0)
						prefs.edit()
							.putInt(C.KEY_USER_SETING_MIN_TIME,
									value).apply();

				} catch (Exception e) {
				}

			}
		});

		// This activity serves as both callback sets; onConnected then starts the updates.
		locClient = new LocationClient(this, this, this);
		locClient.connect();

		pinToggle = (ToggleButton) findViewById(R.id.pinToggle);

		seconds.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field empty or at "0" refills the stored value. That setText fires
				// the watcher, which saves the same value again.
				if (!hasFocus
						&& (seconds.getText().length() == 0 || seconds
								.getText().toString().equals("0"))) {
					seconds.setText("" + prefs.getInt(C.KEY_USER_SETING_MIN_TIME, C.DEFAULT_MIN_UPDATE_SEC));
				}

			}
		});
		meters = (EditText) findViewById(R.id.meters);
		meters.setText("" + prefs.getInt(C.KEY_USER_SETTING_MIN_DISTANCE, C.DEFAULT_MIN_DISTANCE_METERS));
		meters.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus
						&& (meters.getText().length() == 0 || meters.getText()
								.toString().equals("0"))) {
					meters.setText("" + prefs.getInt(C.KEY_USER_SETTING_MIN_DISTANCE, C.DEFAULT_MIN_DISTANCE_METERS));
				}

			}
		});

		meters.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as for seconds: only positive whole numbers are saved, and anything
				// else leaves the stored distance as it was.
				try {
					int value = Integer.parseInt(s.toString());
					if (value > 0)
						prefs.edit()
							.putInt(C.KEY_USER_SETTING_MIN_DISTANCE,
									value).apply();

				} catch (Exception e) {
				}

			}
		});

		emailPlay = (ImageButton) findViewById(R.id.emailPlay);
		// Stays disabled until the first fix arrives or onResume finds a fix and a valid
		// recipient.
		emailPlay.setEnabled(false);
		emailPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A last location under 60000 ms old replaces lastLocation. Otherwise an older
				// stored fix is reused, and with neither, nothing is sent.
				Location lastLoc = locClient.getLastLocation();
				if (lastLoc != null
						&& (System.currentTimeMillis() - lastLoc.getTime()) < 60000) {
					lastLocation = lastLoc;
				}

				if (lastLocation != null) {
					// Sends off the main thread. The button is disabled for the duration of the
					// send and re-enabled in onPostExecute.
					new AsyncTask<String, String, String>() {

						@Override
						protected void onPreExecute() {
							emailPlay.setEnabled(false);
						};

						@Override
						protected String doInBackground(String... params) {

							C.gmailSender(lastLocation, emails.getText()
									.toString());
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							emailPlay.setEnabled(true);

						}

					}.execute();
				}

			}
		});

		emailToggle = (ToggleButton) findViewById(R.id.emailToggle);
		// Set before the listener is attached, so startup neither rewrites the preference nor
		// opens location settings.
		emailToggle.setChecked(prefs.getBoolean(C.KEY_USER_SETTING_EMAIL, false));
		emailToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean(C.KEY_USER_SETTING_EMAIL, isChecked).commit();
				seconds.setEnabled(isChecked);
				meters.setEnabled(isChecked);
				emails.setEnabled(isChecked);
				if (isChecked) {
					// Location settings open only when GPS is off, but the toast shows on every
					// enable.
					if (!Settings.Secure.getString(getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
							.contains("gps")) {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
					Toast.makeText(Secure.this,
							R.string.gps_is_required_for_this_feature,
							Toast.LENGTH_LONG).show();
				}

			}
		});

		cryToggle = (ToggleButton) findViewById(R.id.crytoggle);
		// Attached before setChecked below, so restoring the state writes the same value back to
		// preferences.
		cryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean(C.KEY_USER_SETTING_CRY, isChecked).commit();
			}
		});
		cryToggle.setChecked(prefs.getBoolean(C.KEY_USER_SETTING_CRY, false));
		cryPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-enabled only by the completion listener.
				cryPlay.setEnabled(false);
				// On the first tap, MediaPlayer.create returns a prepared player that starts
				// directly. Later taps reprepare the stopped player, and prepareAudio starts it.
				if (mPlayer == null) {
					mPlayer = MediaPlayer.create(Secure.this,
							R.raw.ihavebeenstolen);
					mPlayer.setOnPreparedListener(prepareAudio);
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								cryPlay.setEnabled(true);
								// Stopping is what makes later plays go through prepareAsync.
								mp.stop();
							} catch (Exception e) {

							}
						}
					});
					mPlayer.start();
				}

				else
					try {
						mPlayer.prepareAsync();
					} catch (Exception e) {
					}

			}
		});

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates can only be requested once connected. onDestroy removes them only while the
		// client is still connected.
		locClient.requestLocationUpdates(locRequest, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only one fix is needed here, so updates are removed right after storing it. Later
		// freshness comes from getLastLocation in the email button.
		lastLocation = location;
		emailPlay.setEnabled(emails.getText().toString().contains("@")
				&& emails.getText().toString().contains("."));
		locClient.removeLocationUpdates(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including a cancel, stores false, and onResume then
		// shows the toggle off.
		prefs.edit()
				.putBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, resultCode == RESULT_OK)
				.commit();
	}

}
