/*
 * Parses exactly like AddResponse; the subclass only gives the removal answer its own type.
 */
package com.taldelin.requests.responses;

import org.json.JSONObject;

/**
 * Answer 48: the status of a watchlist removal.
 */
public class RemoveResponse extends AddResponse {
	public RemoveResponse(JSONObject json) {
		super(json);
	}
}
