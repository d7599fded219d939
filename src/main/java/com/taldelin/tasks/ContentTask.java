/*
 * Builds the task for one A to Z page URL and tags the parsed DataTaskResponse with the section it
 * was asked for, so the receiver knows which list to read.
 */
package com.taldelin.tasks;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.support.AppState;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Loads an A to Z page (task 22) from its URL: the titles or the sections, as section says.
 */
public class ContentTask extends HttpTask {
	private final AppState.ContentSection section;

	public ContentTask(String url, AppState.ContentSection section) {
		super(22);
		setUrl(url);
		this.section = section;
	}

	public int getTaskKey() {
		return 22;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		DataTaskResponse response = new DataTaskResponse(new JSONObject(body));
		// Set after construction; DataTaskResponse leaves sectionType null otherwise.
		response.sectionType = section;
		return response;
	}
}
