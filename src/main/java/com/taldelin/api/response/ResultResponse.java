/*
 * Carries the single result string of an answer as given, next to the base status fields.
 */
package com.taldelin.api.response;

/**
 * Answer 41: "success" when the signed-in user is a subscriber, another result otherwise.
 */
public class ResultResponse extends ServiceResponse {
	private final String result;

	public ResultResponse(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
