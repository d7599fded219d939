/*
 * The form body is built once in the constructor, so every getBody call returns the same text.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.core.http.task.HttpTask;

/**
 * Sends the registration form of the signed-in account (55): user id, e-mail, newsletter opt-in,
 * zip code and city; the server records it and answers "OK".
 */
public class RegisterRequest extends HttpTask {
	private final String body;

	public RegisterRequest(String goId, String email, boolean optIn, String zip, String city) {
		super(55, R.string.path_register);
		// The opt-in flag is sent as "true" or "false".
		body = form("goId", goId, "email", email, "optIn", String.valueOf(optIn), "zip", zip, "city", city);
	}

	@Override
	protected String getBody() {
		return body;
	}
}
