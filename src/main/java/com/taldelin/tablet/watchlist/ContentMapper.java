/*
 * Groups items by the upper-cased first letter of their titles in a TreeMap, so the letters come
 * out sorted while each group keeps the items' input order, then wraps the letters and groups in
 * an AzIndex.
 */
package com.taldelin.tablet.watchlist;

import com.taldelin.support.AppState.ContentSection;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.model.AzIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds the A to Z index of a content list: the items grouped, in their order, under the first
 * letter of their titles; titles that start with no letter go under "#".
 */
public class ContentMapper {
	private static ContentMapper instance;

	public static synchronized ContentMapper getInstance() {
		if (instance == null) {
			instance = new ContentMapper();
		}
		return instance;
	}

	/** The items are ContentItems for FEATURE_INFO and PackageItems for SECTION_CONTENT. */
	public AzIndex buildIndex(List<?> items, ContentSection section) {
		TreeMap<String, List<Object>> groups = new TreeMap<String, List<Object>>();
		for (Object item : items) {
			// An item of the other type fails the cast.
			String title = section == ContentSection.FEATURE_INFO ? ((ContentItem) item).title : ((PackageItem) item).title;
			// A null or empty title also goes under "#"; "#" sorts before A to Z, and accented
			// letters such as É sort after Z.
			String letter = title != null && title.length() > 0 && Character.isLetter(title.charAt(0))
					? title.substring(0, 1).toUpperCase(Locale.US) : "#";
			if (!groups.containsKey(letter)) {
				groups.put(letter, new ArrayList<Object>());
			}
			groups.get(letter).add(item);
		}
		return new AzIndex(groups.keySet().toArray(new String[0]), new ArrayList<List<?>>(groups.values()));
	}
}
