/*
 * Posts the add operation with the joined offering keys and parses the JSON reply into an
 * AddResponse.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.responses.AddResponse;

import org.json.JSONObject;

/**
 * Stores the watchlist (47) as the given offering keys, in order, already joined with the encoded
 * comma "%2c".
 */
public class AddItemRequest extends HttpTask {
	private final String keys;

	public AddItemRequest(String keys) {
		super(47, R.string.path_watchlist);
		this.keys = keys;
	}

	@Override
	protected String getBody() {
		// The keys are appended as given, outside form, so the "%2c" separators the caller joined
		// them with reach the body unchanged.
		return form(HttpParams.OP_TYPE, HttpParams.OP_ADD) + "&" + HttpParams.TKEY + "=" + keys;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new AddResponse(new JSONObject(body));
	}
}
