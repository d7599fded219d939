/*
 * Sends the page type as the NODE parameter in decimal, so 18 becomes "18", and returns the whole
 * body unparsed as an HtmlResponse.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.HtmlResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;

/**
 * Fetches the HTML of a settings page (49): 18 help, 20 privacy, 21 legal, 22 terms, 34 the first
 * part of the privacy page.
 */
public class PageRequest extends HttpTask {
	public PageRequest(int pageType) {
		super(49, R.string.path_page);
		params.put(HttpParams.NODE, String.valueOf(pageType));
	}

	@Override
	protected ServiceResponse parse(String body) {
		return new HtmlResponse(body);
	}
}
