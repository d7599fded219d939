/*
 * Sends an empty body and parses the JSON reply into a ParentalControlResponse. Callers therefore
 * read its status and error code the same way as for the PIN save.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.responses.ParentalControlResponse;

import org.json.JSONObject;

/**
 * Asks the server to e-mail the parental PIN to the account's address (54).
 */
public class ForgotPinRequest extends HttpTask {
	public ForgotPinRequest() {
		super(54, R.string.path_pin_reminder);
	}

	@Override
	protected String getBody() {
		return "";
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new ParentalControlResponse(new JSONObject(body));
	}
}
