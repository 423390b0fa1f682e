/*
 * Exercises RingerVibrateService by sending the broadcasts it listens for: Pebble app messages
 * built by watch, disconnects, boot and Bluetooth events, and by destroying and recreating it. In
 * these tests command 1 vibrates and blinks the torch, 3 rings the ringtone, 4 starts the stolen
 * mode and 2 stops whichever runs. Each job is mirrored in a preference flag the tests read and a
 * new service reads to resume. createService keeps the instance in controller and service so
 * tearDown can destroy it.
 */
package com.telnevel.phoneandpebblefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

/** The watch's commands, the disconnect, the receivers and restarts, through the service. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server needs the JDK's provider
public class RingerVibrateServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	ServiceController<RingerVibrateService> controller;
	RingerVibrateService service;

	/**
	 * Idles the looper after create so work the service posts at start runs before the test sends
	 * anything.
	 */
	RingerVibrateService createService() {
		controller = Robolectric.buildService(RingerVibrateService.class).create();
		idleMainLooper();
		return service = controller.get();
	}

	@After
	public void tearDown() {
		// Skipped when no instance is running any more.
		if (controller != null && RingerVibrateService.getInstance() != null)
			controller.destroy();
	}

	/** The Pebble app's broadcast of a message from the watch: key 0 is the command. */
	void watch(int command) {
		PebbleDictionary data = new PebbleDictionary();
		// Key 0 holds the command as an unsigned 8-bit value, serialised to JSON as the Pebble app
		// sends it.
		data.addUint8(0, (byte) command);
		Intent intent = new Intent("com.getpebble.action.app.RECEIVE");
		intent.putExtra("uuid", RingerVibrateService.PEBBLE);
		intent.putExtra("transaction_id", 5);
		intent.putExtra("msg_data", data.toJsonString());
		app.sendBroadcast(intent);
		idleMainLooper();
	}

	void assertOpensMainActivityFromService() {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(C.KEY_IS_FROM_SERVICE, false));
	}

	@Test
	public void upVibratesAndBlinksTheTorchUntilSelectStopsIt() {
		// Both the flash feature and KEY_ENABLE_FLASH are set, so the torch blink is expected.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		prefs.edit().putBoolean(C.KEY_ENABLE_FLASH, true).commit();
		createService();

		watch(1);
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(prefs.getBoolean(C.KEY_IS_VIBRATE, false));
		// A pending blinkFlash on blinkLight means the blink loop is scheduled; command 2 must
		// leave none.
		assertTrue(service.blinkLight.hasCallbacks(service.blinkFlash));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Commands 1 and 3 both open MainActivity with the service flag, which shows the PIN check
		// when a PIN is stored.
		assertOpensMainActivityFromService();

		watch(2);
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertFalse(service.blinkLight.hasCallbacks(service.blinkFlash));
		assertFalse(prefs.getBoolean(C.KEY_IS_VIBRATE, false));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downRingsAtFullVolumeUntilSelectRestoresIt() {
		// Ring volume 2 is set first so the restore to 2 can be checked after stop.
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		// The default ringtone is registered as 30 000 ms long; idling 31 s lets it end by itself,
		// so the second command 3 must start it anew.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		final MediaPlayer[] ringtone = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				ringtone[0] = player;
			}
		});
		createService();

		watch(3);
		assertTrue(ringtone[0].isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(prefs.getBoolean(C.KEY_IS_RING, false));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertOpensMainActivityFromService();
		// Kept because the second command 3 may take a new wake lock; the first must be released
		// too.
		PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(31)); // the ringtone ends by itself
		watch(3);
		assertTrue(ringtone[0].isPlaying());

		shadowOf(app).clearNextStartedActivities();
		// Stop arrives as the broadcast from a real MainActivity's stop button, not as a watch
		// command.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.stop).performClick();
		idleMainLooper();
		assertFalse(ringtone[0].isPlaying());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(firstLock.isHeld());
		assertFalse(prefs.getBoolean(C.KEY_IS_RING, false));
	}

	@Test
	public void stolenLocksThePhoneAndCriesAtFullVolume() {
		prefs.edit().putBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, true).putBoolean(C.KEY_USER_SETTING_CRY, true).commit();
		// An active admin plus both preferences let command 4 lock the keyguard and play the
		// looping cry.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminSettings.class));
		addCryMediaInfo(app);
		createService();

		watch(4);
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(service.mPlayer.isPlaying());
		assertTrue(service.mPlayer.isLooping());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(prefs.getBoolean(C.KEY_IS_STOLEN, false));

		watch(2);
		assertFalse(service.mPlayer.isPlaying());
		assertFalse(prefs.getBoolean(C.KEY_IS_STOLEN, false));
	}

	/**
	 * Registers the ihavebeenstolen raw resource as 1300 ms of media so the shadow player can
	 * prepare and play it; SecureTest reuses it.
	 */
	static void addCryMediaInfo(Context context) {
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.ihavebeenstolen),
				new ShadowMediaPlayer.MediaInfo(1300, 0));
	}

	@Test
	public void stolenMailsEachFixAtTheUsersIntervalAndDistance() throws Exception {
		prefs.edit().putBoolean(C.KEY_USER_SETTING_EMAIL, true).putString(C.KEY_USER_SETTINGS_RECEIPIENT, "owner@home.example,friend@home.example")
				.putInt(C.KEY_USER_SETING_MIN_TIME, 45).putInt(C.KEY_USER_SETTING_MIN_DISTANCE, 300).commit();
		GreenMail greenMail = MailTest.startMailServer();
		try {
			createService();
			watch(4);
			LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			android.location.LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
			assertEquals(45000, request.getIntervalMillis());
			assertEquals(300f, request.getMinUpdateDistanceMeters(), 0f);

			shadowOf(locations).simulateLocation(MailTest.fix(1.29, 103.85));
			idleMainLooper();
			// Two recipients mean two messages; awaitMail polls since they may land after
			// idleMainLooper returns.
			MimeMessage[] received = MailTest.awaitMail(greenMail, 2);
			assertEquals(2, received.length);
			assertTrue(GreenMailUtil.getBody(received[1]).contains("center=1.29,103.85"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void stolenWithNeitherCryNorMailOpensTheSettings() {
		createService();

		// With neither cry nor mail enabled, command 4 sends the user to settings via gotoSecure
		// and leaves the stolen flag false.
		watch(4);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("gotoSecure", false));
		assertFalse(prefs.getBoolean(C.KEY_IS_STOLEN, false));
	}

	@Test
	public void disconnectSavesTheNextFixAsTheLastLocation() {
		createService();

		app.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_DISCONNECTED"));
		idleMainLooper();
		// before is read before fix stamps its time, so either that time or the moment of saving
		// passes the check.
		long before = System.currentTimeMillis();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(MailTest.fix(48.85, 2.35));
		idleMainLooper();

		// 48.85 goes through a float preference, so it is compared as a float with delta 0.
		assertEquals(48.85f, prefs.getFloat(C.KEY_LAST_LATITUDE, 0), 0f);
		assertEquals(2.35f, prefs.getFloat(C.KEY_LAST_LONGITUDE, 0), 0f);
		assertTrue(prefs.getLong(C.Key_LAST_DATE_TIME, 0) >= before);
	}

	@Test
	public void bootAndBluetoothStartTheServiceWhenNotRunningAndScheduleTheAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleMainLooper();
		assertEquals(RingerVibrateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The first alarm is at least 15 × 60 000 = 900 000 ms away, then repeats every 450 000
		// ms.
		assertTrue(alarm.getTriggerAtMs() >= now + 15 * 60 * 1000);
		assertEquals(7 * 60 * 1000 + 30 * 1000, alarm.getIntervalMs());

		createService();
		// With an instance running, the Bluetooth connect starts no second service but still sets
		// the alarm.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
		idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(7 * 60 * 1000 + 30 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void destroySchedulesARestartAndANewServiceResumesTheStoredJobs() {
		// The resumed ring job below plays this ringtone, so its media info is needed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		createService();
		long now = System.currentTimeMillis();
		controller.destroy();
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(RingerVibrateService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
		// The restart is due one second after destroy: between the time read before it plus 1000
		// and the current time plus 1000.
		assertTrue(restart.getTriggerAtMs() >= now + 1000 && restart.getTriggerAtMs() <= System.currentTimeMillis() + 1000);

		// Flags set before creation make the new service resume vibration and the full-volume ring
		// at once.
		prefs.edit().putBoolean(C.KEY_IS_VIBRATE, true).putBoolean(C.KEY_IS_RING, true).commit();
		createService();
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
	}
}
