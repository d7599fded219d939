/*
 * A plain serializable holder filled from page data; AzAdapter sends a whole PackageItem to
 * DetailPageActivity as an Intent extra, so every field it carries has to stay serializable.
 */
package com.taldelin.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * A section of a page: a series (type CATEGORY), a season (BUNDLE), a collection (PACKAGE) or a
 * single title (ASSET, in featureInfo), with the titles it holds.
 */
public class PackageItem implements Serializable {
	public String tKey;
	public String title;
	public String type;
	public String category;
	public String contentId;
	public String imageUrl;
	public String imageXlUrl;
	public String parentTitle;
	public ContentItem featureInfo;
	public List<ContentItem> contentItems;
	public boolean locked;
	public String bundleInfo;
}
