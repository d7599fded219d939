/*
 * Checks the three PIN fields locally, then sends the current and new PIN to the server in one
 * ChangePinRequest and handles the answer in onResponse or onError. The progress view doubles as
 * the in-flight flag: onClick submits only while it is hidden, and both answers hide it again. On
 * success the new PIN is also written to the session's account info, so later local checks on this
 * device use it.
 */
package com.taldelin.support.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.requests.responses.ParentalControlResponse;
import com.taldelin.support.AppState;

import org.json.JSONObject;

/**
 * Changes the parental PIN: the current PIN, which the server checks, and the new one typed twice.
 * A wrong current PIN (30-44) clears that field; success closes the screen.
 */
public class ChangePinTab extends Activity implements View.OnClickListener, ResponseListener {
	private EditText oldPinField;
	private EditText newPinField;
	private EditText confirmField;
	private TextView errorText;
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pin);
		oldPinField = (EditText) findViewById(R.id.old_pin);
		newPinField = (EditText) findViewById(R.id.new_pin);
		confirmField = (EditText) findViewById(R.id.new_pin_confirm);
		errorText = (TextView) findViewById(R.id.change_pin_error);
		progress = findViewById(R.id.change_pin_progress);
		findViewById(R.id.change_pin_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String oldPin = oldPinField.getText().toString().trim();
		String newPin = newPinField.getText().toString().trim();
		// Both PINs must pass AppState.isValidPin; the confirmation needs no check of its own
		// because it must equal the new PIN.
		if (!AppState.isValidPin(oldPin) || !AppState.isValidPin(newPin)) {
			showError(getString(R.string.your_parental_controls_PIN_must_be_4_digits));
		} else if (!newPin.equals(confirmField.getText().toString().trim())) {
			showError(getString(R.string.pins_do_not_match));
		} else if (progress.getVisibility() != View.VISIBLE) {
			errorText.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			ChangePinRequest request = new ChangePinRequest(oldPin, newPin);
			request.setCallback(this);
			ServiceManager.getInstance().submit(request);
		}
	}

	@Override
	public void onResponse(ServiceResponse response) {
		// Hidden first on every answer so the next tap can submit again.
		progress.setVisibility(View.GONE);
		// ChangePinRequest.parse builds a ParentalControlResponse from the body, which this cast
		// expects.
		ParentalControlResponse answer = (ParentalControlResponse) response;
		// The status is compared ignoring case; any other status, including null, takes the
		// failure path.
		if ("OK".equalsIgnoreCase(answer.getStatus())) {
			UserSession.getInstance().getAccountInfo().setPin(newPinField.getText().toString().trim());
			Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (answer.getErrorCode() != null && answer.getErrorCode().contains("30-44")) {
				oldPinField.setText("");
			}
			showError(answer.getErrorDescription());
		}
	}

	@Override
	public void onError(ServiceResponse response) {
		progress.setVisibility(View.GONE);
		// Error type 1 gets the connection message, and every other type gets the generic server
		// message.
		showError(getString(response.getErrorType() == 1 ? R.string.an_internet_connection_is_needed
				: R.string.server_communicating_error));
	}

	private void showError(String message) {
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	/** The parental save (53) with the current PIN, which the server checks, and the new PIN. */
	private static class ChangePinRequest extends HttpTask {
		private final String oldPin;
		private final String newPin;

		ChangePinRequest(String oldPin, String newPin) {
			super(53, R.string.path_parental);
			this.oldPin = oldPin;
			this.newPin = newPin;
		}

		@Override
		protected String getBody() {
			// The body holds just the two PINs under the HttpParams keys; the confirmation never
			// leaves the device.
			return form(HttpParams.OLD_PIN, oldPin, HttpParams.NEW_PIN, newPin);
		}

		@Override
		protected ServiceResponse parse(String body) throws Exception {
			return new ParentalControlResponse(new JSONObject(body));
		}
	}
}
