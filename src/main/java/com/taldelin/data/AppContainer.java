/*
 * Lazily creates one shared holder; screens read and write productInfo directly through getData.
 */
package com.taldelin.data;

import com.taldelin.support.deeplink.ContentItem;

/**
 * Holds the product the product loader fetched last, for the screens that show or play it.
 */
public class AppContainer {
	private static AppContainer instance;
	private Data data = new Data();

	/** The loaded product data. */
	public static class Data {
		public ContentItem productInfo;
	}

	public static synchronized AppContainer getInstance() {
		if (instance == null) {
			instance = new AppContainer();
		}
		return instance;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Replaces the holder instead of nulling its field, so a Data reference taken earlier still
	 * holds the old product.
	 */
	public void clear() {
		data = new Data();
	}
}
