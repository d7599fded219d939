/*
 * Builds the HTTP task for a category tab, with caching chosen by the caller, and parses the JSON
 * body into a DataTaskResponse.
 */
package com.taldelin.tasks;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Loads the titles of a category tab (task 23) from the tab's URL.
 */
public class CategoryTask extends HttpTask {
	public CategoryTask(boolean useCache) {
		// The URL is not set here, so the caller must set it before submitting.
		super(23);
		setUseCache(useCache);
	}

	public int getTaskKey() {
		return 23;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new DataTaskResponse(new JSONObject(body));
	}
}
