/*
 * Copies status, errorCode and errorDescription from the reply, each null when its key is missing.
 * Callers compare errorCode against codes such as "30-44" and must handle null.
 */
package com.taldelin.requests.responses;

import com.taldelin.api.response.ServiceResponse;

import org.json.JSONObject;

/**
 * Answers 53 and 54: status OK or ERROR, with the error code ("30-44" for a wrong PIN) and its
 * description.
 */
public class ParentalControlResponse extends ServiceResponse {
	private final String status;
	private final String errorCode;
	private final String errorDescription;

	public ParentalControlResponse(JSONObject json) {
		status = json.optString("status", null);
		errorCode = json.optString("errorCode", null);
		errorDescription = json.optString("errorDescription", null);
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
