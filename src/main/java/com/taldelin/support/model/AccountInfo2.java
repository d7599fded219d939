/*
 * Lazily created, shared holder of the account-wide JSON values and the current content filter.
 * Every method locks the instance, so set() replaces both fields together as far as other threads
 * can see.
 */
package com.taldelin.support.model;

import org.json.JSONObject;

/**
 * Account-wide values the navigation (42, every launch) and the profile answer (38) carry: the page
 * type (category) guests may play in (under "FC"); and the profile's content filter of the ratings.
 */
public class AccountInfo2 {
	private static AccountInfo2 instance;
	private JSONObject values = new JSONObject();
	private String currentFilter;

	public static synchronized AccountInfo2 getInstance() {
		if (instance == null) {
			instance = new AccountInfo2();
		}
		return instance;
	}

	public synchronized void set(JSONObject values, String currentFilter) {
		// A null object becomes an empty one, so getValue() never has to deal with a missing
		// object.
		this.values = values == null ? new JSONObject() : values;
		this.currentFilter = currentFilter;
	}

	/** Drops the user's filter; the values stay, as every launch loads them for guests too. */
	public synchronized void clear() {
		currentFilter = null;
	}

	public synchronized String getValue(String code) {
		// Returns null, not an empty string, when the code is absent.
		return values.optString(code, null);
	}

	public synchronized String getCurrentFilter() {
		return currentFilter;
	}
}
