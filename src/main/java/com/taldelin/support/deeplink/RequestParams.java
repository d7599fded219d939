/*
 * A singly linked chain of page requests, each with a type and ordered string parameters; next()
 * walks the chain, and prepare() marks a request as launched.
 */
package com.taldelin.support.deeplink;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One page request: the page type (0 product, 1 category, 2 detail, 3 watchlist, 4 login, 5 search,
 * 6 settings; -1 none), its parameters, and the request that follows it in the chain.
 */
public class RequestParams {
	/**
	 * Stays -1 until setType is called.
	 */
	private int type = -1;
	/**
	 * A LinkedHashMap keeps insertion order, so serialize() writes parameters in the order they
	 * were put; putting a key again replaces its value in place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private RequestParams next;
	private boolean launched;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/** The parameter's value, or null when it was not given. */
	public String getParam(String key) {
		return params.get(key);
	}

	/** Marks the request as being launched, so it is not handed out again. */
	public void prepare() {
		launched = true;
	}

	public boolean isLaunched() {
		return launched;
	}

	public boolean hasNext() {
		return next != null;
	}

	public RequestParams next() {
		return next;
	}

	public void setNext(RequestParams next) {
		this.next = next;
	}

	/** A new request with the same type and parameters. */
	public RequestParams copy() {
		// The copy gets a fresh parameter map, no next request, and is not marked launched.
		RequestParams copy = new RequestParams();
		copy.type = type;
		copy.params.putAll(params);
		return copy;
	}

	/** The request as "type=N&key=value&...", values URL-encoded. */
	public String serialize() {
		// Example: type 2 with id="a b" and x=null gives "type=2&id=a%20b&x="; keys and values
		// both pass through Uri.encode.
		StringBuilder text = new StringBuilder("type=").append(type);
		for (Map.Entry<String, String> param : params.entrySet()) {
			text.append('&').append(Uri.encode(param.getKey())).append('=')
					.append(param.getValue() == null ? "" : Uri.encode(param.getValue()));
		}
		return text.toString();
	}
}
