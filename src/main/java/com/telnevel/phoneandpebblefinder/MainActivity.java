/*
 * Launcher screen that wires five buttons to settings, the map, help, the purchase picker and a
 * stop broadcast, and on creation makes sure RingerVibrateService runs and its alarm is set.
 * Premium status is read from InAppBilling into the static isPremium at creation, and again
 * whenever a purchase broadcast succeeds. Extras on the launching or new intent can send the user
 * straight into the PIN check, so the settings stay behind the stored PIN.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.telnevel.phoneandpebblefinder.util.Inventory;

/**
 * Launcher screen: opens settings, the last location, help and the purchase picker, and stops the
 * phone's alarm.
 */
public class MainActivity extends TrackableActivity implements View.OnClickListener {
	/**
	 * Static, so code elsewhere reads it without a reference to this activity; here readPremium
	 * sets it.
	 */
	public static boolean isPremium = false;

	private SharedPreferences prefs;
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra "data" carries the chosen product ID as the picker sends it; any result
			// other than OK shows a toast and leaves isPremium as it was.
			if (InAppBilling.purchase(intent.getStringExtra("data")) == InAppBilling.BILLING_RESPONSE_RESULT_OK)
				readPremium();
			else
				Toast.makeText(MainActivity.this, "The purchase was not completed", Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (int id : new int[] { R.id.settings, R.id.lastLocation, R.id.help, R.id.premium, R.id.stop })
			findViewById(id).setOnClickListener(this);

		// Starts the service only when no instance exists, but sets the alarm on every creation.
		if (RingerVibrateService.getInstance() == null)
			startService(new Intent(this, RingerVibrateService.class));
		RingerVibrateService.setAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE));

		readPremium();
		// Registered in onCreate and removed in onDestroy, so each instance listens while it
		// lives.
		registerReceiver(purchaseReceiver, new IntentFilter(PurchaseDonationDialog.FILTER_PURCHASE_SELECT));
		if (savedInstanceState == null) // a recreated activity gets its dialog back from the system
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(purchaseReceiver);
	}

	private void readPremium() {
		isPremium = PurchaseDonationDialog.hasPurchsedPremiumOrDonated(new Inventory(InAppBilling.getPurchases()));
	}

	private void handleIntent(Intent intent) {
		// gotoSecure wins over the service flag; a service launch with no stored PIN shows
		// nothing.
		if (intent.getBooleanExtra("gotoSecure", false))
			openSettings();
		else if (intent.getBooleanExtra(C.KEY_IS_FROM_SERVICE, false) && prefs.contains(C.KEY_PIN))
			showPinCheck(false);
	}

	private void openSettings() {
		if (prefs.contains(C.KEY_PIN))
			showPinCheck(true);
		else
			startActivity(new Intent(this, Secure.class));
	}

	/** gotoSecure true: the PIN opens settings; false: a check that cannot be cancelled. */
	private void showPinCheck(boolean gotoSecure) {
		SecureDialog diag = new SecureDialog();
		diag.setSinglePinconfirm(gotoSecure);
		// Tagged "pin" so the dialog can be found again; commitAllowingStateLoss lets this run
		// from onNewIntent after the state was saved, where commit would throw.
		getFragmentManager().beginTransaction().add(diag, "pin").commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings:
			openSettings();
			break;
		case R.id.lastLocation:
			startActivity(new Intent(this, MapActivity.class));
			break;
		case R.id.help:
			new HelpDiag(this).show();
			break;
		case R.id.premium:
			startActivity(new Intent(this, PurchaseDonationDialog.class));
			break;
		case R.id.stop:
			// The running service reacts to this broadcast; this activity holds no ringing state
			// itself.
			sendBroadcast(new Intent(RingerVibrateService.FILTER_KEY_STOP));
			break;
		}
	}
}
