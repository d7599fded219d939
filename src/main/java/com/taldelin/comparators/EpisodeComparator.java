package com.taldelin.comparators;

import com.taldelin.support.model.ContentItem;

import java.util.Comparator;

/**
 * Orders episodes by episode number.
 */
public class EpisodeComparator implements Comparator<ContentItem> {
	@Override
	public int compare(ContentItem a, ContentItem b) {
		return Integer.compare(a.episodeNumber, b.episodeNumber);
	}
}
