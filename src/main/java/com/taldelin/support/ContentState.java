package com.taldelin.support;

/**
 * The help page the settings screen opens, and the position on it.
 */
public class ContentState {
	private static ContentState instance;

	public String pageId;
	public int pageIndex;

	public static synchronized ContentState getInstance() {
		if (instance == null) {
			instance = new ContentState();
		}
		return instance;
	}
}
