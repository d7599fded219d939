/*
 * Holds the HTML text of an answer unchanged, for a listener to read through getHtml.
 */
package com.taldelin.api.response;

/**
 * Answer 49: the HTML of a settings page (help, privacy, legal, terms).
 */
public class HtmlResponse extends ServiceResponse {
	private final String html;

	public HtmlResponse(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}
}
