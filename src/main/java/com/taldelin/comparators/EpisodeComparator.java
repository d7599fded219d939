/*
 * Ascending by season and, within a season, by episode, so season 1 episode 10 sorts before season
 * 2 episode 1.
 */
package com.taldelin.comparators;

import com.taldelin.support.model.ContentItem;

import java.util.Comparator;

/**
 * Orders episodes by season number, then episode number.
 */
public class EpisodeComparator implements Comparator<ContentItem> {
	@Override
	public int compare(ContentItem a, ContentItem b) {
		int bySeason = Integer.compare(a.seasonNumber, b.seasonNumber);
		return bySeason != 0 ? bySeason : Integer.compare(a.episodeNumber, b.episodeNumber);
	}
}
