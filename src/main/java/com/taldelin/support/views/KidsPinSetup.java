/*
 * Inflates access_pin_setup and checks its two fields on Save; a valid, matching PIN is written to
 * PreferenceStore and the fields are cleared. createView must run before any other method, because
 * it sets the fields and makes this object the one getInstance returns.
 */
package com.taldelin.support.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppState;

/**
 * Settings page that sets the access PIN: a 4-digit PIN typed twice, kept under "masterPin".
 * The page on screen is the instance; there is none before the page is first built.
 */
public class KidsPinSetup implements View.OnClickListener {
	private static KidsPinSetup instance;

	private Context context;
	private EditText pinField;
	private EditText confirmField;
	private TextView errorText;

	public static KidsPinSetup getInstance() {
		return instance;
	}

	public View createView(Context context) {
		// Each newly built page replaces the previous instance, so getInstance always answers for
		// the most recent page.
		instance = this;
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.access_pin_setup, null);
		pinField = (EditText) view.findViewById(R.id.access_pin);
		confirmField = (EditText) view.findViewById(R.id.access_pin_confirm);
		errorText = (TextView) view.findViewById(R.id.access_pin_error);
		view.findViewById(R.id.access_pin_save).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		String pin = pinField.getText().toString().trim();
		if (!AppState.isValidPin(pin)) {
			errorText.setText(R.string.your_parental_controls_PIN_must_be_4_digits);
			errorText.setVisibility(View.VISIBLE);
		} else if (!pin.equals(confirmField.getText().toString().trim())) {
			errorText.setText(R.string.pins_do_not_match);
			errorText.setVisibility(View.VISIBLE);
		} else {
			// The key and value arrays are parallel: the one PIN goes under the one key.
			PreferenceStore.putStrings(context, new String[] { "masterPin" }, new String[] { pin });
			// Clearing the fields also makes hasUnsavedChanges false after a save.
			reset();
			Toast.makeText(context, R.string.access_pin_saved, Toast.LENGTH_SHORT).show();
		}
	}

	/** Drops what was typed. */
	public void reset() {
		pinField.setText("");
		confirmField.setText("");
		errorText.setVisibility(View.GONE);
	}

	public boolean hasUnsavedChanges() {
		// Any typed character counts, even an invalid or mismatched PIN.
		return pinField.getText().length() > 0 || confirmField.getText().length() > 0;
	}
}
