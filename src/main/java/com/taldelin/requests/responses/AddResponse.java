/*
 * Reads status, which is an empty string when absent, and sets the inherited errorMessage, which
 * stays null when the reply has none.
 */
package com.taldelin.requests.responses;

import com.taldelin.api.response.ServiceResponse;

import org.json.JSONObject;

/**
 * Answer 47: the status of a watchlist update ("OK", or an error code with its message).
 */
public class AddResponse extends ServiceResponse {
	private final String status;

	public AddResponse(JSONObject json) {
		status = json.optString("status");
		errorMessage = json.optString("errorMessage", null);
	}

	public String getStatus() {
		return status;
	}
}
