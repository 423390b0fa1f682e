/*
 * Keeps running in the background and answers button presses from a Pebble watch app by ringing,
 * vibrating or starting a theft response on the phone. Watch messages are decoded on the main
 * handler and turned into local broadcasts. The receivers built in the constructor and registered
 * in onCreate do the work, and the matching preference flags are saved first so that onCreate can
 * replay an alert after a restart. stopAll is the single path that clears every flag, stops sound,
 * vibration, torch and location updates, and restores the saved ring volume. Location requests
 * wait for the LocationClient connection through a pending flag.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Date;
import java.util.UUID;

/**
 * Implements the Play services connection callbacks so the service can track in isClientConnected
 * whether location calls can be made yet.
 */
public class RingerVibrateService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
	 */
	private static RingerVibrateService _instance;

	/**
	 * Data messages are accepted only from the watch app with this UUID, and data logs are
	 * requested for the same one.
	 */
	public static final UUID PEBBLE = UUID
			.fromString("a0c226e3-cb46-4554-b565-b1f4085656f6");

	/**
	 * Broadcast actions the service sends to itself; each one maps to exactly one receiver
	 * registered in onCreate.
	 */
	public static final String FILTER_KEY_RING = "com.telnevel.phoneandpebblefinder.FILTER_KEY_RING";
	public static final String FILTER_KEY_STOP = "com.telnevel.phoneandpebblefinder.FILTER_KEY_STOP";
	public static final String FILTER_KEY_VIBRATE = "com.telnevel.phoneandpebblefinder.FILTER_KEY_VIBRATE";
	public static final String FILTER_KEY_STOLEN = "com.telnevel.phoneandpebblefinder.FILTER_KEY_STOLEN";

	private static final String KEY_PURCHASED = "KEY_TILE_COLOR";

	// AppMessage codes
	private static final int CMD_DATA = 0;
	private static final int CMD_UP = 1; // for up button
	private static final int CMD_SELECT = 2; // for select button
	private static final int CMD_DOWN = 3; // for down button
	/**
	 * Dispatched in receiveData to the stolen broadcast.
	 */
	private static final int CMD_DOWN_LONG_PRESS = 4;
	public static int bluetoothStrength = 0;
	private Ringtone ringtone;
	/**
	 * While true, volumeRunnable keeps re-posting itself; stopAll clears it.
	 */
	private boolean adjustVolume = false;
	/**
	 * A non-null lock also marks a ring in progress: while it is non-null, savedVolume already
	 * holds the volume from before the ring and must not be overwritten.
	 */
	private PowerManager.WakeLock wakeLock;
	AudioManager am;
	Vibrator vb;
	MediaPlayer mPlayer;
	private SharedPreferences prefs;
	private BroadcastReceiver ringReceiver;
	private BroadcastReceiver stopReceiver;
	private LocationClient client;
	private NotificationManager nm;
	private final int NOTIFICATION_ID = 123987;
	private BroadcastReceiver vibrateReceiver;
	/**
	 * Shared loop switch: both vibrateRunnable and blinkFlash reschedule themselves only while
	 * this is true.
	 */
	private boolean vibrate;
	private Handler vibrateHandler;
	/**
	 * With the 300 ms gap added in vibrateRunnable, one buzz cycle lasts 800 ms.
	 */
	private static final long VIBRATE_DURATION = 500; // Length of vibration in
														// ms
	private Runnable vibrateRunnable;
	private Runnable volumeRunnable;
	private BroadcastReceiver iveBeenStolen;
	private LocationRequest request;
	private boolean isClientConnected = false;
	/**
	 * Set when the stolen email is needed before the client has connected; onConnected checks it
	 * and starts the requests.
	 */
	private boolean isPendingLocationRequestAfterConnection = false;
	/**
	 * When the watch disconnects, stores one high-accuracy fix of the phone together with the time
	 * of storing.
	 */
	private BroadcastReceiver lastDisconnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (client.isConnected()) {
				LocationRequest locreq = LocationRequest.create();
				locreq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// A 1 ms interval and a 100 ms fastest interval ask for a fix as soon as possible;
				// only the first fix is used.
				locreq.setInterval(1);
				locreq.setFastestInterval(100);
				client.requestLocationUpdates(locreq, new LocationListener() {

					@Override
					public void onLocationChanged(Location location) {
						// The listener removes itself before saving, so later fixes cannot
						// overwrite the stored one.
						client.removeLocationUpdates(this);
						SharedPreferences.Editor e = prefs.edit();
						e.putFloat(C.KEY_LAST_LATITUDE,
								(float) location.getLatitude());
						e.putFloat(C.KEY_LAST_LONGITUDE,
								(float) location.getLongitude());
						// The time stored is when the callback ran, not location.getTime().
						e.putLong(C.Key_LAST_DATE_TIME,
								new Date().getTime());
						e.commit();
					}
				});
			} else {
				// Without a connection the client only reconnects, so no position is stored for
				// this disconnect.
				if (!client.isConnected()) {
					client.connect();
				}
			}

		}

	};
	private Handler volumeHandler;
	Runnable blinkFlash;
	private Camera cam;
	private Handler mHandler;
	private PebbleKit.PebbleDataReceiver mDataReceiver = null;
	Handler blinkLight;

	public static RingerVibrateService getInstance() {
		return _instance;
	}

	/**
	 * Cancels any earlier alarm for the same PendingIntent, then starts the service 15 minutes
	 * from now and every 450000 ms (7 min 30 s) after that. Each start only reaches
	 * onStartCommand, which does nothing but return START_STICKY.
	 */
	public static void setAlarm(Context context, AlarmManager am) {
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(
				context, RingerVibrateService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (1000 * 60 * 15), (1000 * 60 * 7) + (1000 * 30), pi);
	}

	/**
	 * Uses the same request code and intent as setAlarm, so the same PendingIntent is reused, and
	 * set replaces any alarm already scheduled for it.
	 */
	public static void setDelayedStart(Context context, AlarmManager am) {
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(
				context, RingerVibrateService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnected(Bundle arg0) {
		isClientConnected = true;
		if (isPendingLocationRequestAfterConnection)
			startLocationSending();
	}

	/**
	 * A failed connection leaves isClientConnected false, so stolen-mode location requests stay
	 * pending.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The first baseline ring volume that stopAll restores.
		savedVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The receivers are built in the constructor, so they are already non-null here.
		registerReceiver(ringReceiver, new IntentFilter(FILTER_KEY_RING));
		registerReceiver(vibrateReceiver, new IntentFilter(FILTER_KEY_VIBRATE));
		registerReceiver(stopReceiver, new IntentFilter(FILTER_KEY_STOP));
		registerReceiver(iveBeenStolen, new IntentFilter(FILTER_KEY_STOLEN));
		_instance = this;
		mHandler = new Handler();
		client = new LocationClient(this, this, this);
		client.connect();
		mDataReceiver = new PebbleKit.PebbleDataReceiver(PEBBLE) {
			@Override
			public void receiveData(final Context context,
					final int transactionId, final PebbleDictionary data) {
				// Acknowledged before the command is processed.
				PebbleKit.sendAckToPebble(context, transactionId);
				final int cmd = data.getUnsignedIntegerAsLong(CMD_DATA).intValue();
				// Handling is moved to the main thread through mHandler, which is created above in
				// onCreate.
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						PebbleKit.sendAckToPebble(context, transactionId);
						switch (cmd) {

						case CMD_UP:
							// The flag is committed before the broadcast so that a restart while
							// vibrating picks it up again in onCreate.
							prefs.edit().putBoolean(C.KEY_IS_VIBRATE, true)
									.commit();
							sendBroadcast(new Intent(FILTER_KEY_VIBRATE));
							break;
						case CMD_DOWN: {
							prefs.edit().putBoolean(C.KEY_IS_RING, true)
									.commit();
							sendBroadcast(new Intent(FILTER_KEY_RING));
							break;
						}
						case CMD_DOWN_LONG_PRESS: {
							prefs.edit().putBoolean(C.KEY_IS_STOLEN,
									true).commit();
							sendBroadcast(new Intent(FILTER_KEY_STOLEN));
							Log.e("lostphone", "a");

							break;
						}

						// Select only broadcasts the stop action; stopAll itself clears the three
						// flags.
						case CMD_SELECT:
							sendBroadcast(new Intent(FILTER_KEY_STOP));
							break;
						}
					}
				});
			}
		};
		PebbleKit.registerPebbleDisconnectedReceiver(this,
				lastDisconnectReceiver);
		PebbleKit.registerReceivedDataHandler(this, mDataReceiver);
		PebbleKit.requestDataLogsForApp(this, PEBBLE);

		// Replays alerts left active, e.g. if the service was killed while ringing, KEY_IS_RING is
		// still true and the new instance rings again.
		if (prefs.getBoolean(C.KEY_IS_RING, false)) {
			sendBroadcast(new Intent(FILTER_KEY_RING));
		}
		if (prefs.getBoolean(C.KEY_IS_VIBRATE, false)) {
			sendBroadcast(new Intent(FILTER_KEY_VIBRATE));

		}
		if (prefs.getBoolean(C.KEY_IS_STOLEN, false)) {
			sendBroadcast(new Intent(FILTER_KEY_STOLEN));

		}

	}

	@Override
	public void onDestroy() {

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Schedules a restart one second from now before teardown.
		setDelayedStart(this, am);
		super.onDestroy();
		// stopAll clears the saved flags, so the restarted service begins idle instead of
		// replaying the alert.
		stopAll();
		unregisterReceiver(ringReceiver);
		unregisterReceiver(vibrateReceiver);
		unregisterReceiver(stopReceiver);
		unregisterReceiver(iveBeenStolen);
		unregisterReceiver(lastDisconnectReceiver);
		unregisterReceiver(mDataReceiver);
		client.disconnect();
		if (mPlayer != null)
			try {
				mPlayer.release();
			} catch (Exception e) {
			}

		_instance = null;
	}

	@Override
	public void onDisconnected() {

		isClientConnected = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Asks the system to recreate the service after it is killed; the start intent itself is
		// never read.
		return START_STICKY;
	}

	/**
	 * Tries two broadcasts to enable GPS; the second goes to the settings widget provider and is
	 * sent only when the allowed-providers setting has no "gps" entry.
	 */
	public void turnGPSOn() {
		Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
		intent.putExtra("enabled", true);
		sendBroadcast(intent);

		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (!provider.contains("gps")) { // if gps is disabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
	}

	private void createMailFromLocation(final Location location) {
		Log.e("lostphone", "coord" + location.getLatitude() + ","
				+ location.getLongitude());
		// Sending runs on an AsyncTask so the mail is not sent on the main thread; any failure is
		// only logged.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					C.gmailSender(
							location,
							prefs.getString(C.KEY_USER_SETTINGS_RECEIPIENT, ""));
				} catch (Exception e) {
					Log.e("SendMail", e.getMessage(), e);
				}
				return null;
			}

		}.execute();
	}

	int savedVolume;

	/**
	 * Starts playback once prepareAsync finishes, which is how the stolen sound restarts after
	 * stopAll stopped it.
	 */
	MediaPlayer.OnPreparedListener prepareAudio = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			mp.start();

		}
	};

	/**
	 * Handlers created here use the looper of the thread constructing the service. The receivers
	 * and runnables read am, vb and prefs, which are only assigned in onCreate, so they must not
	 * run before it.
	 */
	public RingerVibrateService() {
		ringReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The default ringtone is looked up once and reused for later rings.
				if (ringtone == null) {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					ringtone = RingtoneManager.getRingtone(context,
							notification);

				}

				if (ringtone != null) {
					// A ring that is already playing is left alone, so repeated presses do not
					// restart it or save the volume again.
					if (!ringtone.isPlaying()) {

						// A ringtone that ended by itself leaves the ring's volume and wake lock in place.
						if (wakeLock == null)
							savedVolume = am
									.getStreamVolume(AudioManager.STREAM_RING);
						PowerManager pm = (PowerManager) context
								.getSystemService(Context.POWER_SERVICE);
						// Forces the ring stream to its maximum without showing volume UI; stopAll
						// puts savedVolume back.
						am.setStreamVolume(AudioManager.STREAM_RING, am
								.getStreamMaxVolume(AudioManager.STREAM_RING),
								0);
						ringtone.play();
						// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and it
						// is held until stopAll releases it.
						if (wakeLock == null) {
							wakeLock = pm
								.newWakeLock(PowerManager.FULL_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP,
										"PhoneAndPebbleFinder");
							wakeLock.acquire();
						}
						// Send an event to google analytics if supported
						EasyTracker easyTracker = EasyTracker
								.getInstance(RingerVibrateService.this);
						if (easyTracker != null) {
							easyTracker.send(MapBuilder.createEvent(
									"pebble_action", "button_press",
									"ring_button", null).build());
						}
						// Moves the service to the foreground and brings MainActivity up.
						createNotification();
					}
				}

			}
		};
		stopReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				stopAll();
				// Send an event to google analytics if supported
				EasyTracker easyTracker = EasyTracker
						.getInstance(RingerVibrateService.this);
				if (easyTracker != null) {
					easyTracker.send(MapBuilder.createEvent("pebble_action",
							"button_press", "stop_button", null).build());
				}
			}
		};
		vibrateHandler = new Handler();
		// Buzzes for VIBRATE_DURATION and re-posts itself while vibrate is true; stopAll also
		// removes any pending post.
		vibrateRunnable = new Runnable() {
			@Override
			public void run() {

				if (vibrate) {
					vb.vibrate(VIBRATE_DURATION);
					vibrateHandler.postDelayed(this, VIBRATE_DURATION + 300);
				}
			}
		};
		volumeHandler = new Handler();
		// While adjustVolume is true, the music stream is reset to maximum every 2 seconds, so any
		// lowering is undone within that time.
		volumeRunnable = new Runnable() {

			@Override
			public void run() {
				if (am != null) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							0);
				}
				if (adjustVolume)
					volumeHandler.postDelayed(this, 2000);

			}
		};
		// Each run flips the torch: the first opens the camera in torch mode, the next releases
		// it, so while vibrate holds the light is on 2 s and off 2 s. Without a flash, or after an
		// exception such as a busy camera, the loop is not rescheduled.
		blinkFlash = new Runnable() {

			@Override
			public void run() {
				try {
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA_FLASH)) {

						// Toggle the torch on each run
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
						if (vibrate) {

							blinkLight.postDelayed(this, 2000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		blinkLight = new Handler();
		vibrateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The guard keeps repeated vibrate broadcasts from starting a second buzz loop or
				// a second notification.
				if (!vibrate) {
					vibrate = true;
					vibrateHandler.post(vibrateRunnable);

					createNotification();
					// Send an event to google analytics if supported
					EasyTracker easyTracker = EasyTracker
							.getInstance(RingerVibrateService.this);
					if (easyTracker != null) {
						easyTracker.send(MapBuilder.createEvent(
								"pebble_action", "button_press",
								"vibrate_button", null).build());
					}

					if (prefs.getBoolean(C.KEY_ENABLE_FLASH, false))
						blinkLight.post(blinkFlash);
				}

			}
		};
		// Runs the theft response chosen in preferences: lock, looping sound, location email, or
		// none.
		iveBeenStolen = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {
				final Intent startAc = new Intent(RingerVibrateService.this,
						MainActivity.class);
				startAc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Send an event to google analytics if supported
				EasyTracker easyTracker = EasyTracker
						.getInstance(RingerVibrateService.this);
				if (easyTracker != null) {
					easyTracker.send(MapBuilder.createEvent("pebble_action",
							"button_press", "stolen_button", null).build());
				}

				DevicePolicyManager deviceManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

				ComponentName compName = new ComponentName(
						RingerVibrateService.this, AdminSettings.class);
				// Locks only when the preference is on and the AdminSettings component is an
				// active device admin.
				if (prefs.getBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, false)
						&& deviceManager.isAdminActive(compName))
					deviceManager.lockNow();

				// If neither the email nor the sound option is on, the stolen flag is cleared and
				// MainActivity is opened with the gotoSecure extra.
				if (prefs.getBoolean(C.KEY_USER_SETTING_EMAIL, false)
						|| prefs.getBoolean(C.KEY_USER_SETTING_CRY, false)) {

					if (prefs.getBoolean(C.KEY_USER_SETTING_CRY, false)) {

						adjustVolume = true;

						// Removing before posting keeps only one volume loop running.
						volumeHandler.removeCallbacks(volumeRunnable);
						volumeHandler.post(volumeRunnable);

						am.setStreamVolume(AudioManager.STREAM_MUSIC,
								am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								0);

						// MediaPlayer.create returns a player that is already prepared, so the
						// first use starts it at once. A player that stopAll has stopped must be
						// prepared again, and prepareAudio then starts it.
						if (mPlayer == null) {
							mPlayer = MediaPlayer.create(
									RingerVibrateService.this,
									R.raw.ihavebeenstolen);
							mPlayer.setLooping(true);
							mPlayer.setVolume(1f, 1f);
							mPlayer.setOnPreparedListener(prepareAudio);
							mPlayer.start();

						} else {

							if (!mPlayer.isPlaying()) {
								mPlayer.setVolume(1f, 1f);
								try {
									mPlayer.prepareAsync();
								} catch (Exception e) {
								}
							}
						}

					}
					// Location sending waits for the client connection through the pending flag.
					if (prefs.getBoolean(C.KEY_USER_SETTING_EMAIL, false)) {
						if (isClientConnected)
							startLocationSending();
						else
							isPendingLocationRequestAfterConnection = true;
					}

				} else {
					prefs.edit().putBoolean(C.KEY_IS_STOLEN, false)
							.commit();
					startAc.putExtra("gotoSecure", true);
					startActivity(startAc);
				}

			}
		};
		locListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				createMailFromLocation(location);
			}

		};
	}

	@SuppressWarnings("deprecation")
	private void createNotification() {
		Intent openActivityIntent = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				openActivityIntent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher_pf)
				.setContentTitle("Locating phone...")
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Found phone"))
				.setContentText("got ya!");

		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
				.setOnlyAlertOnce(true);
		mBuilder.setContentIntent(pi);

		// The foreground notification is removed again by stopForeground(true) in stopAll.
		startForeground(123654, mBuilder.build());

		startMainActivity();

	}

	private void startMainActivity() {

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(C.KEY_IS_FROM_SERVICE, true);
		startActivity(intent);
	}

	LocationListener locListener;

	/**
	 * Sends a mail for each location update. The minimum gap comes from the seconds preference
	 * (e.g. 30 becomes 30000 ms) and the minimum movement is in meters. A last known fix under 60
	 * seconds old is also mailed at once.
	 */
	private void startLocationSending() {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setFastestInterval(prefs.getInt(
				C.KEY_USER_SETING_MIN_TIME, C.DEFAULT_MIN_UPDATE_SEC) * 1000);
		mLocationRequest.setSmallestDisplacement(prefs.getInt(
				C.KEY_USER_SETTING_MIN_DISTANCE, C.DEFAULT_MIN_DISTANCE_METERS));

		request = mLocationRequest;
		client.requestLocationUpdates(request, locListener);
		Location lastLoc = client.getLastLocation();
		long currentTime = System.currentTimeMillis();
		if (lastLoc != null) {
			if (currentTime - lastLoc.getTime() < 1000 * 60) {
				createMailFromLocation(lastLoc);
			}
		}
	}

	/**
	 * Can be called when nothing is active; each step checks for null or only resets state. It is
	 * shared by the stop broadcast and onDestroy.
	 */
	private void stopAll() {
		vibrate = false;
		adjustVolume = false;
		prefs.edit().putBoolean(C.KEY_IS_VIBRATE, false).commit();
		prefs.edit().putBoolean(C.KEY_IS_RING, false).commit();
		prefs.edit().putBoolean(C.KEY_IS_STOLEN, false).commit();
		if (vb != null)
			vb.cancel();
		if (cam != null) {
			cam.release();
			cam = null;
		}
		blinkLight.removeCallbacks(blinkFlash);
		vibrateHandler.removeCallbacks(vibrateRunnable);
		if (ringtone != null)
			ringtone.stop();
		// Restores the volume from onCreate or from the start of the last ring.
		am.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
		if (wakeLock != null) {
			try {
				if (wakeLock.isHeld())
					wakeLock.release();
			} catch (Exception e) {
			}

			wakeLock = null;
		}
		if (mPlayer != null)
			if (mPlayer.isPlaying()) {
				try {
					mPlayer.stop();

				} catch (Exception e) {

				}
			}
		// Removing updates can throw when the client is not connected, so the exception is only
		// printed.
		try {
			client.removeLocationUpdates(locListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopForeground(true);
	}
}
