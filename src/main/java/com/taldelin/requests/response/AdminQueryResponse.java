/*
 * Adds nothing to StopServiceResponse and carries the same data string under its own type.
 */
package com.taldelin.requests.response;

/**
 * Answer 63: the server's view of the user's playback state.
 */
public class AdminQueryResponse extends StopServiceResponse {
	public AdminQueryResponse(String data) {
		super(data);
	}
}
