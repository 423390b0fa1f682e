/*
 * Drives MainActivity and the screens it opens through Robolectric, checking the intents and
 * dialogs each button leads to. launch builds whatever activity the manifest's launcher intent
 * names, follow takes the next started-activity intent and brings that activity up, and typePin
 * fills the PIN dialog tagged "pin"; the other test classes reuse all three. Preferences live in
 * the default SharedPreferences of the Robolectric application, which Robolectric resets between
 * tests, so each test stores its own PIN or location fix.
 */
package com.telnevel.phoneandpebblefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Dialog;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Starts the launcher activity as Android's launcher does. */
	static Activity launch(Application app) throws Exception {
		// The launch intent comes from the manifest's launcher entry, so the test also proves
		// MainActivity is the registered launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** The activity that the last startActivity asked for, started as Android starts it. */
	static <T extends Activity> T follow(Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so repeated calls walk the
		// started activities in order.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Types one digit a field, as the user does in SecureDialog. */
	static void typePin(Activity activity, String pin) {
		SecureDialog diag = (SecureDialog) activity.getFragmentManager().findFragmentByTag("pin");
		int[] fields = { R.id.one, R.id.two, R.id.three, R.id.four };
		// Each field takes one character, so pin needs at least four characters or substring
		// throws.
		for (int i = 0; i < 4; i++)
			((EditText) diag.getView().findViewById(fields[i])).setText(pin.substring(i, i + 1));
		// Runs the main-looper work the typing triggered before the caller asserts.
		idleMainLooper();
	}

	@Test
	public void launcherOpensTheAppStartsTheServiceAndSchedulesTheAlarm() throws Exception {
		Activity activity = launch(app);

		assertTrue(activity instanceof MainActivity);
		assertEquals(RingerVibrateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 7 × 60 000 + 30 000 = 450 000 ms, a repeat every seven and a half minutes.
		assertEquals(7 * 60 * 1000 + 30 * 1000, alarm.getIntervalMs());
	}

	@Test
	public void lastLocationCentresTheMapOnTheSavedFix() throws Exception {
		// 1.5 and 103.25 are exact in float, so the delta-0 comparisons survive the float round
		// trip.
		prefs.edit().putFloat(C.KEY_LAST_LATITUDE, 1.5f).putFloat(C.KEY_LAST_LONGITUDE, 103.25f).putLong(C.Key_LAST_DATE_TIME, 0).commit();
		launch(app).findViewById(R.id.lastLocation).performClick();
		MapActivity map = follow(MapActivity.class);

		GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
		assertEquals(1.5, googleMap.getCameraPosition().target.latitude, 0);
		assertEquals(103.25, googleMap.getCameraPosition().target.longitude, 0);
		assertEquals(18, googleMap.getCameraPosition().zoom, 0);
		assertEquals(103.25, googleMap.getMarkers().get(0).getPosition().longitude, 0);
		TextView datetime = (TextView) map.findViewById(R.id.datetime);
		assertEquals(View.VISIBLE, datetime.getVisibility());
		assertTrue(datetime.getText().toString().startsWith("date&time:"));
		assertEquals(app.getString(R.string.this_is_a_rough_estimate_of_the_last_location_and_may_not_be_100_accurate),
				ShadowToast.getTextOfLatestToast());

		// With no saved fix the map hides the date and time line.
		prefs.edit().clear().commit();
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertEquals(View.GONE, map.findViewById(R.id.datetime).getVisibility());
	}

	@Test
	public void pinIsSetConfirmedAndThenAskedForBeforeTheSettings() throws Exception {
		launch(app).findViewById(R.id.settings).performClick();
		Secure secure = follow(Secure.class);
		secure.findViewById(R.id.pinToggle).performClick();
		idleMainLooper();
		// First entry "1234", then a mismatching "1235" stores nothing; the first entry is kept,
		// so the next "1234" confirms and saves it.
		typePin(secure, "1234");
		typePin(secure, "1235");
		assertEquals("Pin doesn't match", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains(C.KEY_PIN));
		typePin(secure, "1234");
		assertEquals("1234", prefs.getString(C.KEY_PIN, null));
		// Confirming from the settings screen saves the PIN without starting another activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		Activity main = launch(app);
		// Clears the queue so the follow below sees only the start caused by the correct PIN.
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(R.id.settings).performClick();
		idleMainLooper();
		typePin(main, "9999");
		assertEquals(app.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
		SecureDialog diag = (SecureDialog) main.getFragmentManager().findFragmentByTag("pin");
		// A wrong PIN empties the fields for the next try.
		assertEquals("", ((EditText) diag.getView().findViewById(R.id.four)).getText().toString());
		typePin(main, "1234");
		follow(Secure.class);

		// Toggling again while a PIN is stored removes it.
		secure.findViewById(R.id.pinToggle).performClick();
		assertFalse(prefs.contains(C.KEY_PIN));
	}

	@Test
	public void serviceOpeningTheAppAsksForThePinWithoutCancelAndStolenOpensTheSettingsBehindIt() {
		prefs.edit().putString(C.KEY_PIN, "1234").commit();
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(C.KEY_IS_FROM_SERVICE, true)).setup();
		MainActivity main = controller.get();
		// A check launched by the service cannot be dismissed without the PIN.
		assertFalse(((SecureDialog) main.getFragmentManager().findFragmentByTag("pin")).isCancelable());
		// The recreated activity has a saved state, so handleIntent is skipped and the dialog
		// typed into is the one the fragment manager restored.
		main = controller.recreate().get();
		typePin(main, "9999");
		assertEquals(app.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
		typePin(main, "1234");
		// In this mode the right PIN only dismisses the dialog.
		assertNull(main.getFragmentManager().findFragmentByTag("pin"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// onNewIntent with gotoSecure opens the PIN check that leads to the settings.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("gotoSecure", true));
		idleMainLooper();
		typePin(main, "1234");
		follow(Secure.class);
	}

	@Test
	public void helpButtonsOpenTheirPages() throws Exception {
		launch(app).findViewById(R.id.help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) help.findViewById(R.id.signalFinderdesc)).getText().toString().startsWith("Signal finder: the higher"));

		help.findViewById(R.id.installv2).performClick();
		assertEquals("https://developer.getpebble.com/2/getting-started/", shadowOf(app).getNextStartedActivity().getDataString());
		help.findViewById(R.id.unpairPebble).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		help.findViewById(R.id.deactivateadmin).performClick();
		assertEquals("com.android.settings.DeviceAdminSettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// From here startActivity throws for intents nothing resolves, so the component above
		// fails and the test expects the security settings action, made resolvable by the
		// ResolveInfo added next.
		shadowOf(app).checkActivities(true); // a Settings app without that class
		ResolveInfo security = new ResolveInfo();
		security.activityInfo = new ActivityInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SECURITY_SETTINGS), security);
		help.findViewById(R.id.deactivateadmin).performClick();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Switched back off so the chooser below is not checked against registered activities.
		shadowOf(app).checkActivities(false);
		help.findViewById(R.id.support).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", mail.getType());
		assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void purchasePickerHandsTheProductToBillingWhichRefusesAndOwnedPremiumShowsDonations() throws Exception {
		launch(app).findViewById(R.id.premium).performClick();
		PurchaseDonationDialog picker = follow(PurchaseDonationDialog.class);
		ListView list = (ListView) picker.findViewById(R.id.listView);
		// Nine products are offered; item 3 is the premium-with-donation entry while premium is
		// not owned.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Premium + S$5 Donation", list.getAdapter().getItem(3));

		shadowOf(list).performItemClick(3);
		idleMainLooper();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The picker's broadcast carries the product ID in "data", which MainActivity's receiver
		// passes to billing.
		assertEquals("premium_and_donation_5", broadcasts.get(broadcasts.size() - 1).getStringExtra("data"));
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isPremium);

		InAppBilling.own("premium_and_donation_10");
		launch(app).findViewById(R.id.premium).performClick();
		// Launching reruns readPremium, which now finds the owned product, so isPremium is true
		// before the picker opens.
		assertTrue(MainActivity.isPremium);
		list = (ListView) follow(PurchaseDonationDialog.class).findViewById(R.id.listView);
		// With premium owned, item 3 becomes a plain donation.
		assertEquals("$5 SGD Donation", list.getAdapter().getItem(3));
	}
}
