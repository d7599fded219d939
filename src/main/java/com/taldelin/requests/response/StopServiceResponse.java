/*
 * Holds the reply's data string exactly as given, possibly null, and returns it unchanged from
 * getData.
 */
package com.taldelin.requests.response;

import com.taldelin.api.response.ServiceResponse;

/**
 * Answer 62: what the server did with the user's open streams.
 */
public class StopServiceResponse extends ServiceResponse {
	private final String data;

	public StopServiceResponse(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
