/*
 * Parses the watchlist reply into a WatchListLoadResponse. When the reply holds a lastPlayed
 * object, that object is reported to the given listener as a ContentItem.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.requests.responses.WatchListLoadResponse;
import com.taldelin.support.listeners.StateListener;
import com.taldelin.support.model.ContentItem;

import org.json.JSONObject;

/**
 * Loads the user's watchlist (46); the last title played, when the server knows one, goes to the
 * listener first.
 */
public class LoadListRequest extends HttpTask {
	private final StateListener listener;

	public LoadListRequest(StateListener listener) {
		super(46, R.string.path_watchlist);
		this.listener = listener;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		// The listener is called during parse, before the response is returned, so it receives the
		// last played item before any caller gets the list. The listener must not be null whenever
		// the reply holds lastPlayed.
		if (json.has("lastPlayed")) {
			listener.onStateChanged(fromJson(json.getJSONObject("lastPlayed"), ContentItem.class));
		}
		// getJSONArray throws when items is absent. The parse then fails even though the listener
		// may already have been called.
		return new WatchListLoadResponse(listFromJson(json.getJSONArray("items"), ContentItem.class));
	}
}
