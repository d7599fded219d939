/*
 * Shows the deactivation_success layout and closes when its OK button is tapped. It sets no result
 * and keeps no state.
 */
package com.taldelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.MAXGo.R;

/**
 * Confirms, after pairing, that the device this one replaced is no longer paired; closing it lets
 * the player resume.
 */
public class DeactivationSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deactivation_success);
		findViewById(R.id.deactivation_success_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
