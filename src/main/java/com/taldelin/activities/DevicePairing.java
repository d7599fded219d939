/*
 * The pair button submits a PairDeviceRequest carrying the device name from the extras, with this
 * activity as callback. Any answer ends the screen, and cancel ends it at once.
 */
package com.taldelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.api.PairDeviceRequest;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;

/**
 * The device-limit screen the player opens from its pairing dialog: the viewer pairs this device
 * (named in the extras) in place of one registered before, or cancels. RESULT_OK, once the server
 * has paired the device, lets the player carry on; anything else abandons playback.
 */
public class DevicePairing extends Activity implements View.OnClickListener, ResponseListener {
	/**
	 * The same extra supplies the name shown on screen and the name sent in the request, so the
	 * two always match.
	 */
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
		if (view.getId() == R.id.device_pairing_pair) {
			PairDeviceRequest request = new PairDeviceRequest(getIntent().getStringExtra(EXTRA_DEVICE_NAME));
			request.setCallback(this);
			ServiceManager.getInstance().submit(request);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onResponse(ServiceResponse response) {
		// The cast holds because PairDeviceRequest parses its body into a TextResponse. The match
		// is exact and case-sensitive: "OK" succeeds, while "ok" or "OK " goes to onError.
		if ("OK".equals(((TextResponse) response).getText())) {
			setResult(RESULT_OK);
			finish();
		} else {
			onError(response);
		}
	}

	/** A refusal or no answer: the no-network or server message, and playback is abandoned. */
	@Override
	public void onError(ServiceResponse response) {
		// Error type 1 shows the no-network message; any other type shows the server error.
		Toast.makeText(this, response.getErrorType() == 1 ? R.string.no_network_message : R.string.server_communicating_error,
				Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
