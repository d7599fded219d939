/*
 * Puts the keyword under the TERM parameter and parses the JSON reply into a DataTaskResponse,
 * whose getFeatures list holds the matches.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Searches the catalogue (50) for the titles whose title holds a keyword; the matches are the
 * response's features.
 */
public class SearchRequest extends HttpTask {
	public SearchRequest(String keyword) {
		super(50, R.string.path_search);
		// A null or empty keyword is stored in the parameters unchanged.
		params.put(HttpParams.TERM, keyword);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new DataTaskResponse(new JSONObject(body));
	}
}
