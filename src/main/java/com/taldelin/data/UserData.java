/*
 * Wraps the home page entries; isLoaded tells a page not yet fetched from a loaded one, even an
 * empty list.
 */
package com.taldelin.data;

import com.taldelin.support.model.ContentItem;

import java.util.List;

/**
 * The entries of the home page, as the page loader last received them.
 */
public class UserData {
	/** Null until the home page has loaded. */
	public List<ContentItem> entries;

	public boolean isLoaded() {
		return entries != null;
	}
}
