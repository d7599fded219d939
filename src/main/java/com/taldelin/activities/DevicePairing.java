package com.taldelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MAXGo.R;

/**
 * The device-limit screen the player opens from its pairing dialog: the viewer pairs this device
 * (named in the extras) in place of one registered before, or cancels. RESULT_OK lets the player
 * carry on; anything else abandons playback.
 */
public class DevicePairing extends Activity implements View.OnClickListener {
	public static final String EXTRA_DEVICE_NAME = "deviceName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_pairing);
		((TextView) findViewById(R.id.device_pairing_name)).setText(getIntent().getStringExtra(EXTRA_DEVICE_NAME));
		findViewById(R.id.device_pairing_pair).setOnClickListener(this);
		findViewById(R.id.device_pairing_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		setResult(view.getId() == R.id.device_pairing_pair ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
