/*
 * A mutable holder for one grid cell.
 */
package com.taldelin.tablet.model;

import android.graphics.Rect;

import com.taldelin.support.model.ContentItem;

/**
 * One cell of the watchlist grid: its bounds in the list, its position and the item it shows.
 */
public class WatchListSlot {
	public Rect bounds;
	public int position;
	public ContentItem item;

	public WatchListSlot() {
	}

	public WatchListSlot(WatchListSlot slot) {
		// The copy shares the same Rect object, so changing it through either slot changes both.
		bounds = slot.bounds;
		position = slot.position;
		item = slot.item;
	}
}
