/*
 * Builds the task for a page's sections with the caller's cache choice and parses the body into a
 * DataTaskResponse; the URL is left to the caller.
 */
package com.taldelin.tasks;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Loads the sections of a page (task 24) from the tab's URL.
 */
public class HomeTask extends HttpTask {
	public HomeTask(String languageCountry, boolean needsChromeCast, boolean needsCategory, boolean useCache,
			boolean needsLive) {
		super(24);
		setUseCache(useCache);
	}

	public int getTaskKey() {
		// Matches the key passed to super.
		return 24;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new DataTaskResponse(new JSONObject(body));
	}
}
