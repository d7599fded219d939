/*
 * Serializable, mutable node of the navigation tree, linked to its tabs through children, which
 * may be null.
 */
package com.taldelin.support.deeplink;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of the navigation tree the server configures: a category (code HO, KID, LN, FC, ...)
 * or a tab of one, with the URL of its content, how to show it and its children.
 */
public class NavElement implements Serializable {
	public String title;
	public String code;
	public String stateCode;
	public String url;
	/**
	 * These strings start empty rather than null, so they can be compared without a null check
	 * unless null is assigned.
	 */
	public String type = "";
	public String displayMode = "";
	public String viewType = "";
	public String returnDataType = "";
	public String tabName;
	public String sortKey = "";
	public List<NavElement> children;
	public boolean alphabetical;
	public boolean isDefault;
	public boolean isLast;
	public int selectedIndex;
	/** The tab to open first, -1 for none. */
	public int defaultTab = -1;
	public int requestId;
}
