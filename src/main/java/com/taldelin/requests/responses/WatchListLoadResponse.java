/*
 * Wraps the list built by LoadListRequest, and getItems returns that same list object rather than
 * a copy.
 */
package com.taldelin.requests.responses;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.support.model.ContentItem;

import java.util.List;

/**
 * Answer 46: the user's watchlist in its stored order.
 */
public class WatchListLoadResponse extends ServiceResponse {
	private final List<ContentItem> items;

	public WatchListLoadResponse(List<ContentItem> items) {
		this.items = items;
	}

	public List<ContentItem> getItems() {
		return items;
	}
}
