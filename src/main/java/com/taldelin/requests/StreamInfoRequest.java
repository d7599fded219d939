/*
 * Sends an empty body and wraps the reply's data string in a StopServiceResponse. The data is null
 * when the JSON has no data key.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.response.StopServiceResponse;

import org.json.JSONObject;

/**
 * Tells the server the user's stream has ended (62).
 */
public class StreamInfoRequest extends HttpTask {
	public StreamInfoRequest() {
		super(62, R.string.path_stream_info);
	}

	@Override
	protected String getBody() {
		return "";
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new StopServiceResponse(new JSONObject(body).optString("data", null));
	}
}
