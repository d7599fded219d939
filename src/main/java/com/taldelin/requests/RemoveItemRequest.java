/*
 * Sends the delete operation with one offering key through form. The JSON reply is parsed into a
 * RemoveResponse, which reads the same status fields as AddResponse.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.responses.RemoveResponse;

import org.json.JSONObject;

/**
 * Takes one offering off the watchlist (48).
 */
public class RemoveItemRequest extends HttpTask {
	private final String offeringKey;

	public RemoveItemRequest(String offeringKey) {
		super(48, R.string.path_watchlist);
		this.offeringKey = offeringKey;
	}

	@Override
	protected String getBody() {
		// Unlike AddItemRequest, the key passes through form together with the operation, and only
		// one key is sent.
		return form(HttpParams.OP_TYPE, HttpParams.OP_DELETE, HttpParams.TKEY, offeringKey);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new RemoveResponse(new JSONObject(body));
	}
}
