/*
 * Shows a dialog that asks for a four-box pin in one of three modes, chosen before it is shown. In
 * the default mode, a full entry closes the dialog and opens a new one in confirm mode, which
 * carries the digits through setConfirm. Confirm mode saves the pin only if the re-entry matches.
 * Single-pin-confirm mode checks the entry against the stored pin and then opens Secure or just
 * closes. Each box has its own PinTextWatcher, and any change moves focus to the first empty box.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class SecureDialog extends DialogFragment {
	private EditText one, two, three, four;
	private SharedPreferences prefs;
	/**
	 * Digits from the first entry, set by setConfirm and compared in confirm mode.
	 */
	int intone, inttwo, intthree, intfour;
	private boolean isConfirm = false;
	/**
	 * gotoSecure decides whether a correct pin opens Secure or only closes the dialog.
	 */
	private boolean isSinglePinConfirm = false, gotoSecure = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppTheme);
		// Only the blocking check outlives a pause, so it is the one mode a recreated dialog restores.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isSinglePinConfirm"))
			setSinglePinconfirm(savedInstanceState.getBoolean("gotoSecure"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the single-pin-confirm flags are saved, to match what onCreate restores.
		outState.putBoolean("isSinglePinConfirm", isSinglePinConfirm);
		outState.putBoolean("gotoSecure", gotoSecure);
	}

	public void setConfirm(int pone, int ptwo, int pthree, int pfour) {
		isConfirm = true;
		intone = pone;
		inttwo = ptwo;
		intthree = pthree;
		intfour = pfour;
	}

	public void setSinglePinconfirm(boolean gotoSecure) {
		isSinglePinConfirm = true;
		this.gotoSecure = gotoSecure;
	}

	private class PinTextWatcher implements TextWatcher {
		private EditText ref;

		public PinTextWatcher(EditText pref) {
			ref = pref;
		}

		/**
		 * Focuses the first empty box, checking from one to four, and returns true only when all
		 * four boxes hold text.
		 */
		private boolean allFilledUp() {
			boolean pass = false;
			if (one.getText().length() == 0)
				one.requestFocus();
			else if (two.getText().length() == 0)
				two.requestFocus();
			else if (three.getText().length() == 0)
				three.requestFocus();
			else if (four.getText().length() == 0)
				four.requestFocus();
			else
				pass = true;
			return pass;
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Emptied boxes are ignored, so the setText("") calls in clear() trigger no check.
			if (s.length() != 0) {
				if (allFilledUp()) {
					int fone = Integer.parseInt(one.getText().toString());
					int ftwo = Integer.parseInt(two.getText().toString());
					int fthree = Integer.parseInt(three.getText().toString());
					int ffour = Integer.parseInt(four.getText().toString());

					if (isSinglePinConfirm) {
						// The pin is compared as the four parsed numbers joined together; for
						// example 1, 2, 3 and 4 give "1234".
						String cip = "" + fone + ftwo + fthree + ffour;

						if (cip.equals(prefs.getString(C.KEY_PIN, "adsfadf"))) {
							if (gotoSecure)
								gotoSecureActivity();

							else
								dismiss();
						} else {
							// A wrong pin shows a toast and clears the boxes, and the dialog stays
							// open.
							Toast.makeText(getActivity(),
									R.string.pin_incorrect, Toast.LENGTH_LONG)
									.show();
							clear();
						}
					}

					else

					if (isConfirm) {
						// A match stores the joined string, such as "1234". A mismatch keeps the
						// entered digits and shows a toast.
						if (intone == fone && inttwo == ftwo
								&& intthree == fthree && intfour == ffour) {

							prefs.edit()
									.putString(
											C.KEY_PIN,
											""
													+ fone + ftwo + fthree + ffour)
									.commit();
							gotoSecureActivity();
						} else {
							Toast.makeText(getActivity(),
									"Pin doesn't match", Toast.LENGTH_LONG)
									.show();
						}

					} else {
						// The manager is taken from the activity before dismiss. The confirm
						// dialog is then added under the same tag with a back-stack entry.
						android.app.FragmentManager manager = getActivity()
								.getFragmentManager();
						dismiss();
						SecureDialog confirmDiag = new SecureDialog();
						confirmDiag.setConfirm(fone, ftwo, fthree, ffour);
						manager.beginTransaction().add(confirmDiag, "pin")
								.addToBackStack(null).commit();
					}
				}
			}
		}

		public void clear() {
			one.setText("");
			two.setText("");
			three.setText("");
			four.setText("");
			one.requestFocus();
		}

		public void gotoSecureActivity() {
			// When Secure's pin toggle raised the flag, it is only cleared; otherwise Secure is
			// started. Both paths dismiss the dialog.
			if (!Secure.fromSecure)
				startActivity(new Intent(getActivity(), Secure.class));
			else
				Secure.fromSecure = false;
			dismiss();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.secure, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A check that does not lead to Secure cannot be cancelled. With a stored pin, the check
		// below also makes the dialog non-cancelable.
		if (isSinglePinConfirm && !gotoSecure)
			setCancelable(false);
		one = (EditText) view.findViewById(R.id.one);
		one.addTextChangedListener(new PinTextWatcher(one));

		two = (EditText) view.findViewById(R.id.two);
		two.addTextChangedListener(new PinTextWatcher(two));
		
		three = (EditText) view.findViewById(R.id.three);
		three.addTextChangedListener(new PinTextWatcher(three));
		four = (EditText) view.findViewById(R.id.four);
		four.addTextChangedListener(new PinTextWatcher(four));
		if (isConfirm)
			getDialog().setTitle(R.string.re_enter_pin);
		else if (prefs.contains(C.KEY_PIN)) {
			setCancelable(false);
			getDialog().setTitle(R.string.enter_pin);
		} else
			getDialog().setTitle(R.string.set_your_pin);

		// After 500 ms this shows the keyboard and focuses the first box. Failures are swallowed,
		// for example when the activity is gone by then.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try{

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(one, 0);

					one.requestFocusFromTouch();
					one.requestFocus();
				
				} catch(Exception e){}
			}
		}, 500L);
		return view;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing dismisses every mode except the blocking single-pin check. That one stays open
		// and is restored from saved state.
		if (!isSinglePinConfirm || gotoSecure)
			dismiss();
	}
}
