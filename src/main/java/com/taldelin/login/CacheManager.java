/*
 * Lazily created singleton whose flush empties the shared ImageCache; it keeps no state of its
 * own.
 */
package com.taldelin.login;

import com.taldelin.cache.ImageCache;

/**
 * Releases cached content when a screen stops.
 */
public class CacheManager {
	private static CacheManager instance;

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/** Drops the cached bitmaps; they are downloaded again when next shown. */
	public void flush() {
		ImageCache.getInstance().clear();
	}
}
