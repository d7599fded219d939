/*
 * Parses the reply's data string into an AdminQueryResponse. Because optString is given a null
 * default, the data is null when the key is absent.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.response.AdminQueryResponse;

import org.json.JSONObject;

/**
 * Asks the server for the user's playback state (63), sent every twenty minutes of play.
 */
public class PlaybackStateRequest extends HttpTask {
	public PlaybackStateRequest() {
		super(63, R.string.path_playback_state);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new AdminQueryResponse(new JSONObject(body).optString("data", null));
	}
}
