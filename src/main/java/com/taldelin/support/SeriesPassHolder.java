/*
 * Keeps one lazily created, shared slot for the series-pass list's adapter; the field stays null
 * until some code assigns it.
 */
package com.taldelin.support;

import android.widget.BaseAdapter;

/**
 * Holds the adapter of the series-pass list so the settings screen can refresh it.
 */
public class SeriesPassHolder {
	private static SeriesPassHolder instance;

	public BaseAdapter adapter;

	public static synchronized SeriesPassHolder getInstance() {
		if (instance == null) {
			instance = new SeriesPassHolder();
		}
		return instance;
	}
}
