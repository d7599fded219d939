/*
 * Reuses the grid adapter's binding with the list row layout and changes only which image URL is
 * loaded.
 */
package com.taldelin.phone.adapter;

import android.content.Context;

import com.taldelin.R;
import com.taldelin.support.model.ContentItem;

import java.util.ArrayList;

/**
 * Rows of a phone A–Z list: the item's thumbnail beside its title, in the list's (sorted) order.
 */
public class CategoryAZAdapter extends CategoryGridAdapter {

	public CategoryAZAdapter(Context context, ArrayList<ContentItem> items) {
		super(context, items, R.layout.phone_list_item);
	}

	@Override
	protected String imageUrl(ContentItem item) {
		// When an item has no thumbnail this falls back to imageUrl, so the row still shows a
		// picture.
		return item.thumbnailUrl != null ? item.thumbnailUrl : item.imageUrl;
	}
}
