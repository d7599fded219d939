/*
 * Keeps one shared holder for a ContentItem, created on first use. getInstance is synchronized so
 * concurrent first calls get the same instance, while the bookmark field is read and written
 * directly.
 */
package com.taldelin.phone.tabs;

import com.taldelin.support.model.ContentItem;

/**
 * The phone's last-played item, the twin of the tablet watchlist's last-played tile.
 */
public class PhoneBookmarkStore {
	private static PhoneBookmarkStore instance;

	public ContentItem bookmark;

	public static synchronized PhoneBookmarkStore getInstance() {
		if (instance == null) {
			instance = new PhoneBookmarkStore();
		}
		return instance;
	}
}
