/*
 * Sends the hours as a form body, which makes HttpTask send a POST, and returns the server's reply
 * as a trimmed TextResponse.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;

/**
 * Sets how many hours the server's clock runs ahead for this user (65); the answer is "OK".
 */
public class SetServerOffsetRequest extends HttpTask {
	private final String hours;

	public SetServerOffsetRequest(String hours) {
		super(65, R.string.path_server_offset);
		this.hours = hours;
	}

	@Override
	protected String getBody() {
		// A non-null body is what turns the call into a POST; a null hours value is sent as an
		// empty field.
		return form(HttpParams.OFFSET_HOURS, hours);
	}

	@Override
	protected ServiceResponse parse(String body) {
		return new TextResponse(body);
	}
}
