/*
 * Singleton pair of flags for cached category content; clear() drops the running-load mark and
 * asks for a tab re-sync.
 */
package com.taldelin.support;

import android.content.Context;

/**
 * State of the cached category content: whether a load is running and whether the category tabs
 * must be matched to the saved navigation again.
 */
public class CacheStore {
	private static CacheStore instance;

	public boolean syncNavigation;
	public boolean loading;

	public static synchronized CacheStore getInstance(Context context) {
		// The context argument is not used to build the instance.
		if (instance == null) {
			instance = new CacheStore();
		}
		return instance;
	}

	/** Drops the cached content: the next load starts fresh and re-syncs the tabs. */
	public void clear() {
		loading = false;
		syncNavigation = true;
	}
}
