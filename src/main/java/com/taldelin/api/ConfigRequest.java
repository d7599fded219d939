/*
 * Sends task 41 to path_config and reads the "result" string of the JSON reply into a
 * ResultResponse. A body that is not JSON, or has no "result", makes parse throw a JSONException.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ResultResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;

import org.json.JSONObject;

/**
 * Asks whether the signed-in user is a subscriber (41).
 */
public class ConfigRequest extends HttpTask {
	public ConfigRequest() {
		super(41, R.string.path_config);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new ResultResponse(new JSONObject(body).getString("result"));
	}
}
