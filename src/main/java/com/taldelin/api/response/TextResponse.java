/*
 * Wraps a plain-text reply with its surrounding whitespace trimmed, so a reply of "OK\n" reads as
 * "OK".
 */
package com.taldelin.api.response;

/**
 * A plain-text answer, "OK" when the server did what was asked.
 */
public class TextResponse extends ServiceResponse {
	private final String text;

	public TextResponse(String text) {
		this.text = text.trim();
	}

	public String getText() {
		return text;
	}
}
