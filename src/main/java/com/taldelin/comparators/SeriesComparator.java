/*
 * Ascending by season number only; items with equal seasons compare as equal, so a stable sort
 * keeps their order.
 */
package com.taldelin.comparators;

import com.taldelin.support.model.ContentItem;

import java.util.Comparator;

/**
 * Orders the seasons of a series by season number.
 */
public class SeriesComparator implements Comparator<ContentItem> {
	@Override
	public int compare(ContentItem a, ContentItem b) {
		return Integer.compare(a.seasonNumber, b.seasonNumber);
	}
}
