/*
 * Marks every series key in the reply as passed in the UserSession and returns a plain
 * ServiceResponse, so callers find the results only in the session.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.data.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the series the user holds a series pass for (29) into the user session.
 */
public class SeriesPassRequest extends HttpTask {
	public SeriesPassRequest() {
		super(29, R.string.path_series_pass);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		JSONArray passes = new JSONObject(body).getJSONArray("seriesPasses");
		// Keys already marked are set to true again, and keys missing from the reply are never
		// cleared here. A reply without seriesPasses makes getJSONArray throw.
		for (int i = 0; i < passes.length(); i++) {
			UserSession.getInstance().setSeriesPassed(passes.getJSONObject(i).getString("tKey"), true);
		}
		return new ServiceResponse();
	}
}
