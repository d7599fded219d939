package com.taldelin.support.model;

import org.json.JSONObject;

/**
 * Account-wide values the profile answer (38) carries besides the account record: the page type
 * guests may play in (under "FC") and the content filter of the parental ratings.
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
		this.values = values == null ? new JSONObject() : values;
		this.currentFilter = currentFilter;
	}

	public synchronized void clear() {
		values = new JSONObject();
		currentFilter = null;
	}

	public synchronized String getValue(String code) {
		return values.optString(code, null);
	}

	public synchronized String getCurrentFilter() {
		return currentFilter;
	}
}
