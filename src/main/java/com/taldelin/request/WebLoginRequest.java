/*
 * Sends an empty body to the sign-out path. The raw reply text is wrapped in a TextResponse
 * without any JSON parsing.
 */
package com.taldelin.request;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.core.http.task.HttpTask;

/**
 * Signs the user out on the server (39); the answer is "OK".
 */
public class WebLoginRequest extends HttpTask {
	public WebLoginRequest() {
		super(39, R.string.path_signout);
	}

	@Override
	protected String getBody() {
		return "";
	}

	@Override
	protected ServiceResponse parse(String body) {
		return new TextResponse(body);
	}
}
