/*
 * Holds the server-configured navigation tree in a replaceable singleton and answers lookups on
 * it. Category titles are matched by find(), codes by getNavElement(), and state codes by
 * resolveCategory() and findSubCategory(); every match ignores letter case. setMenuItems() swaps
 * in a whole new instance, so callers that kept an old instance still see the old tree.
 */
package com.taldelin.support.deeplink;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation tree of the app as the server configures it (loaded by ConfigLoader): the
 * top-level categories and their tabs, looked up by title, code or state code. getInstance() is
 * null until the configuration has been loaded.
 */
public class AccountManager {
	private static AccountManager instance;
	/**
	 * The top-level categories; each element's children are its tabs.
	 */
	private final ArrayList<NavElement> menuItems;

	private AccountManager(ArrayList<NavElement> menuItems) {
		this.menuItems = menuItems;
	}

	public static AccountManager getInstance() {
		return instance;
	}

	/** Makes the given tree the app's navigation. */
	public static void setMenuItems(ArrayList<NavElement> menuItems) {
		instance = new AccountManager(menuItems);
	}

	public ArrayList<NavElement> getMenuItems() {
		return menuItems;
	}

	/** The element with this title, searched category by category and then in their tabs. */
	public NavElement findElement(String title) {
		return find(menuItems, title, true);
	}

	/** The tab titled sub of the category with this title or code. */
	public NavElement findElement(String category, String sub) {
		// The category is tried first as a title, then as a code; for example, "kid" finds the
		// category coded KID when no category has that title. The tab is then found by title among
		// the category's direct children only.
		NavElement parent = find(menuItems, category, false);
		if (parent == null) {
			parent = getNavElement(category);
		}
		return parent == null ? null : find(parent.children, sub, false);
	}

	/** The title of the category with this code. */
	public String getDisplayName(String code) {
		NavElement element = getNavElement(code);
		return element == null ? null : element.title;
	}

	public NavElement getNavElement(String code) {
		for (NavElement element : menuItems) {
			// A null code never matches, since equalsIgnoreCase(null) is false.
			if (element.code != null && element.code.equalsIgnoreCase(code)) {
				return element;
			}
		}
		return null;
	}

	/** The title of the default tab (or else the first) of the category with this title. */
	public String getDefaultSubCategory(String category) {
		NavElement parent = find(menuItems, category, false);
		// Returns null when the category is unknown or has no tabs. Otherwise the first tab marked
		// default wins, or else the first tab.
		if (parent == null || parent.children == null || parent.children.isEmpty()) {
			return null;
		}
		for (NavElement child : parent.children) {
			if (child.isDefault) {
				return child.title;
			}
		}
		return parent.children.get(0).title;
	}

	/** The title of the category with this state code. */
	public String resolveCategory(String stateCode) {
		for (NavElement element : menuItems) {
			if (element.stateCode != null && element.stateCode.equalsIgnoreCase(stateCode)) {
				return element.title;
			}
		}
		return null;
	}

	/** The title of the tab of category with this state code. */
	public String findSubCategory(NavElement category, String stateCode) {
		if (category != null && category.children != null) {
			for (NavElement child : category.children) {
				if (child.stateCode != null && child.stateCode.equalsIgnoreCase(stateCode)) {
					return child.title;
				}
			}
		}
		return null;
	}

	private static NavElement find(List<NavElement> elements, String title, boolean deep) {
		// The first loop checks this level by title. Only when nothing matches there, and deep is
		// set, does the second loop look one level down; deep is false in that call, so tabs of
		// tabs are never searched. For example, findElement("Series") returns a category titled
		// Series before any tab with that name.
		if (elements == null || title == null) {
			return null;
		}
		for (NavElement element : elements) {
			if (title.equalsIgnoreCase(element.title)) {
				return element;
			}
		}
		for (NavElement element : elements) {
			NavElement found = deep ? find(element.children, title, false) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
