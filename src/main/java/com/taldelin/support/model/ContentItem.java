/*
 * Serializable record with public fields and no logic; a season nests its episodes as a list of
 * this same type.
 */
package com.taldelin.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * A title as lists show it: a grid card, a watchlist entry, a season (with its episodes) or an
 * episode. Read from the server's JSON by field name.
 */
public class ContentItem implements Serializable {
	public String tKey;
	public String offeringKey;
	public String contentId;
	public String title;
	public String altTitle;
	public String subtitle;
	public String seriesTitle;
	public String seasonName;
	public String seasonTitle;
	public String imageUrl;
	public String imageKey;
	public String thumbnailUrl;
	public String packageImageUrl;
	public String videoTKey;
	public String assetId;
	public String rating;
	public String category;
	public String itemType;
	/**
	 * Both numbers default to 0 until set.
	 */
	public int seasonNumber;
	public int episodeNumber;
	/** How much of it was watched, 0 to 1. */
	public double progress;
	public boolean hasPreview;
	public boolean locked;
	public boolean seriesPassAvailable;
	public List<ContentItem> episodes;
	public String packageInfo;
	public String bundleInfo;
}
