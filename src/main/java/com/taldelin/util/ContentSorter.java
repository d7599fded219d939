/*
 * Provides in-place title sorts for ContentItem and PackageItem lists, all built on
 * normalizeTitle; the group variants add a prefix so that letter titles come before the rest. Each
 * method sorts the list it is given and returns that same list.
 */
package com.taldelin.util;

import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts content by title for the A–Z lists: a leading "The", "A" or "An" is ignored, and titles
 * that do not start with a letter are grouped under "#" after Z.
 */
public class ContentSorter {

	/** The title as sorted: upper case, without a leading article; "#" when empty. */
	public static String normalizeTitle(String title) {
		// The article is removed only when a space follows it, so "The Wire" becomes "WIRE" while
		// "Annie" and a lone "A" stay as they are; null and blank titles end up as "#".
		String text = title == null ? "" : title.trim().toUpperCase(Locale.US).replaceFirst("^(THE|AN|A) ", "");
		return text.length() == 0 ? "#" : text;
	}

	private static String groupKey(String title) {
		String text = normalizeTitle(title);
		char first = text.charAt(0);
		// The prefix is 0 for titles starting with A to Z and 1 for the rest: "Zodiac" keys as
		// "0ZODIAC" and "24" as "124", so Zodiac sorts first.
		return (first >= 'A' && first <= 'Z' ? "0" : "1") + text;
	}

	public static ArrayList<ContentItem> sortContentItems(ArrayList<ContentItem> items) {
		Collections.sort(items, new Comparator<ContentItem>() {
			@Override
			public int compare(ContentItem a, ContentItem b) {
				// Plain order puts "#" and digits before A because their character codes are
				// lower; Collections.sort is stable, so equal keys keep their order.
				return normalizeTitle(a.title).compareTo(normalizeTitle(b.title));
			}
		});
		return items;
	}

	/** Letters A to Z first, then the "#" group. */
	public static ArrayList<ContentItem> groupContentItems(ArrayList<ContentItem> items) {
		Collections.sort(items, new Comparator<ContentItem>() {
			@Override
			public int compare(ContentItem a, ContentItem b) {
				return groupKey(a.title).compareTo(groupKey(b.title));
			}
		});
		return items;
	}

	public static ArrayList<PackageItem> sortPackageItems(ArrayList<PackageItem> items) {
		Collections.sort(items, new Comparator<PackageItem>() {
			@Override
			public int compare(PackageItem a, PackageItem b) {
				return normalizeTitle(a.title).compareTo(normalizeTitle(b.title));
			}
		});
		return items;
	}

	/** Letters A to Z first, then the "#" group. */
	public static ArrayList<PackageItem> groupPackageItems(ArrayList<PackageItem> items) {
		Collections.sort(items, new Comparator<PackageItem>() {
			@Override
			public int compare(PackageItem a, PackageItem b) {
				return groupKey(a.title).compareTo(groupKey(b.title));
			}
		});
		return items;
	}
}
