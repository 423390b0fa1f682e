/*
 * Reaches the settings screen through MainActivity's settings button and checks each control
 * against the preference it writes: flash, cry, device-admin lock and the email part with its GPS
 * check. Media, location and mail come from the same Robolectric shadows and GreenMail helpers the
 * service tests use, so a fix simulated on the location manager becomes the location the test mail
 * reports.
 */
package com.telnevel.phoneandpebblefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

/** Each control of the settings screen, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server needs the JDK's provider
public class SecureTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * No PIN is stored in a fresh test, so the settings button starts Secure directly.
	 */
	Secure openSettings() throws Exception {
		MainActivityTest.launch(app).findViewById(R.id.settings).performClick();
		return MainActivityTest.follow(Secure.class);
	}

	@Test
	public void flashToggleAndFourStepTorchDemo() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Secure secure = openSettings();

		secure.findViewById(R.id.flashtoggle).performClick();
		assertTrue(prefs.getBoolean(C.KEY_ENABLE_FLASH, false));
		secure.findViewById(R.id.playflash).performClick();
		// Runs the posted first step; demoblink then counts 1.
		idleMainLooper();
		assertEquals(1, secure.demoblink);
		// Six idle seconds finish the demo: demoblink is back to 0 and no blinkFlash stays posted.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(6));
		assertEquals(0, secure.demoblink);
		assertFalse(secure.blinkLight.hasCallbacks(secure.blinkFlash));
	}

	@Test
	public void cryToggleAndDemoThatPlaysOnceAndReenablesItsButton() throws Exception {
		RingerVibrateServiceTest.addCryMediaInfo(app);
		final MediaPlayer[] cry = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				cry[0] = player;
			}
		});
		Secure secure = openSettings();

		secure.findViewById(R.id.crytoggle).performClick();
		assertTrue(prefs.getBoolean(C.KEY_USER_SETTING_CRY, false));
		secure.findViewById(R.id.playcry).performClick();
		assertTrue(cry[0].isPlaying());
		// While the cry plays, the demo button stays disabled.
		assertFalse(secure.findViewById(R.id.playcry).isEnabled());
		// The cry is 1300 ms long, so two idle seconds end it and re-enable the button.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
		assertFalse(cry[0].isPlaying());
		assertTrue(secure.findViewById(R.id.playcry).isEnabled());
		secure.findViewById(R.id.playcry).performClick();
		// A replay leaves the latest player in PREPARING, checked through its shadow.
		assertEquals(ShadowMediaPlayer.State.PREPARING, ((ShadowMediaPlayer) Shadow.extract(cry[0])).getState());
	}

	@Test
	public void lockToggleAsksForDeviceAdminAndStoresTheAnswer() throws Exception {
		Secure secure = openSettings();

		secure.findViewById(R.id.adminToggle).performClick();
		// The toggle asks for device admin through an activity for result; OK stores true and
		// CANCELED stores false.
		ShadowActivity.IntentForResult request = shadowOf(secure).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// Both answers are fed in turn to the same request.
		shadowOf(secure).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, false));
		shadowOf(secure).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.getBoolean(C.KEY_LOCK_PHONE_ON_STOLEN, false));
	}

	@Test
	public void emailSettingsKeepNumbersAndTheTestButtonMailsTheFix() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so the email toggle stays on; the GPS-required toast still appears when
		// it is switched on.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GreenMail greenMail = MailTest.startMailServer();
		try {
			Secure secure = openSettings();
			secure.findViewById(R.id.emailToggle).performClick();
			assertTrue(prefs.getBoolean(C.KEY_USER_SETTING_EMAIL, false));
			assertEquals(app.getString(R.string.gps_is_required_for_this_feature), ShadowToast.getTextOfLatestToast());

			EditText seconds = (EditText) secure.findViewById(R.id.seconds);
			// Focus first, so the later move to meters is a focus loss on this field.
			seconds.requestFocus();
			seconds.setText("45");
			// "4a" is not a number, so the stored 45 stays.
			seconds.setText("4a");
			assertEquals(45, prefs.getInt(C.KEY_USER_SETING_MIN_TIME, 30));
			seconds.setText("");
			// Moving focus away from an empty field puts the stored 45 back.
			secure.findViewById(R.id.meters).requestFocus();
			assertEquals("45", seconds.getText().toString());

			((EditText) secure.findViewById(R.id.emails)).setText("owner@home.example");
			// The test button is disabled while no fix is known.
			assertFalse(secure.findViewById(R.id.emailPlay).isEnabled());
			shadowOf(locations).simulateLocation(MailTest.fix(1.29, 103.85));
			idleMainLooper();
			secure.findViewById(R.id.emailPlay).performClick();
			MimeMessage[] received = MailTest.awaitMail(greenMail, 1);
			assertEquals(1, received.length);
			assertTrue(GreenMailUtil.getBody(received[0]).contains("center=1.29,103.85"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void closingTheSettingsBeforeTheLocationClientConnects() throws Exception {
		MainActivityTest.launch(app).findViewById(R.id.settings).performClick();
		// The whole lifecycle runs without idling the looper, so the location client has no chance
		// to connect; the test passes if nothing throws.
		Robolectric.buildActivity(Secure.class, shadowOf(app).getNextStartedActivity()).create().start().resume().pause().stop().destroy();
	}

	@Test
	public void withoutGpsTheEmailPartIsSwitchedOff() throws Exception {
		// GPS off with the email preference on: the screen must switch the toggle off, write false
		// back and disable the email fields.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		prefs.edit().putBoolean(C.KEY_USER_SETTING_EMAIL, true).commit();
		Secure secure = openSettings();

		assertFalse(((ToggleButton) secure.findViewById(R.id.emailToggle)).isChecked());
		assertFalse(prefs.getBoolean(C.KEY_USER_SETTING_EMAIL, true));
		assertFalse(secure.findViewById(R.id.emails).isEnabled());
		assertFalse(secure.findViewById(R.id.seconds).isEnabled());
	}
}
