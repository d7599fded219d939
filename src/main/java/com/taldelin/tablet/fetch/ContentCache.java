/*
 * Creates one shared instance lazily under a lock; clear empties the CacheStore obtained with the
 * application context.
 */
package com.taldelin.tablet.fetch;

import com.taldelin.HBOApplication;
import com.taldelin.support.CacheStore;

/**
 * The fetched category content of the session; clearing it makes the next load start fresh.
 */
public class ContentCache {
	private static ContentCache instance;

	public static synchronized ContentCache getInstance() {
		if (instance == null) {
			instance = new ContentCache();
		}
		return instance;
	}

	public void clear() {
		CacheStore.getInstance(HBOApplication.getAppContext()).clear();
	}
}
