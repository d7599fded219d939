/*
 * Serializable state of one category list, so it can be stored and restored together with its
 * navigation element, request settings and items. Cached lists sit beside the current ones for
 * both content items and package items.
 */
package com.taldelin.support.model;

import com.taldelin.support.deeplink.NavElement;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a phone category list is loading or showing: its navigation element, how to request it and
 * the items received.
 */
public class ListState implements Serializable {
	public NavElement navElement;
	public int requestId;
	public boolean noTextGrid;
	public boolean packageDetail;
	public boolean adminRequest;
	public boolean restored;
	public int requestType;
	public int packageIndex;
	public String categoryPath;
	public ArrayList<ContentItem> contentItems;
	public ArrayList<ContentItem> cachedContentItems;
	public ArrayList<PackageItem> packageItems;
	public ArrayList<PackageItem> cachedPackageItems;
}
