/*
 * Requests a session refresh as type 35 and stores the returned "sessionToken" in HttpClient for
 * the calls that follow; the response it hands back carries no data of its own.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.task.HttpTask;

import org.json.JSONObject;

/**
 * Refreshes the signed-in user's session (35); the server's session token is kept by HttpClient.
 */
public class SessionRequest extends HttpTask {
	public SessionRequest() {
		super(35, R.string.path_session);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		// A body without a string "sessionToken" throws here, which execute reports as error type
		// 2, and the old token stays in place.
		HttpClient.setSessionToken(new JSONObject(body).getString("sessionToken"));
		return new ServiceResponse();
	}
}
