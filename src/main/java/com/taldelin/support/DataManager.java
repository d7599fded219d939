/*
 * Singleton for the home page data; clear() nulls the session's cached entries.
 */
package com.taldelin.support;

import com.taldelin.data.UserSession;

/**
 * The loaded home page data; cleared when parental settings change so it is fetched again.
 */
public class DataManager {
	private static DataManager instance;

	public boolean loaded;

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public void clear() {
		// loaded is not reset here; only the entries list is dropped.
		UserSession.getInstance().getUserData().entries = null;
	}
}
