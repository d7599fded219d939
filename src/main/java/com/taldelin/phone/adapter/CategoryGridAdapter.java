/*
 * Adapts a list of ContentItem to cells for a list or grid. getView inflates a cell only once,
 * sets its font and tags its image with a new ImageTag id. On every call it sets the title and
 * passes the image view, its progress bar and the URL from imageUrl to the inherited bindImage.
 * Subclasses change the layout through the protected constructor and the image source through
 * imageUrl.
 */
package com.taldelin.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.login.FontManager;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.ContentItem;

import java.util.ArrayList;

/**
 * Grid cells of a phone category page: the item's image (loaded lazily) over its title.
 */
public class CategoryGridAdapter extends CardAdapterBase {
	private final Context context;
	private final ArrayList<ContentItem> items;
	private final int layoutId;
	/**
	 * Gives each inflated cell its own ImageTag id, starting at 1. A recycled view keeps the id it
	 * was given when inflated.
	 */
	private int nextId = 1;

	public CategoryGridAdapter(Context context, ArrayList<ContentItem> items) {
		this(context, items, R.layout.phone_grid_item);
	}

	protected CategoryGridAdapter(Context context, ArrayList<ContentItem> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no cells instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a newly inflated view gets the typeface and tag. A recycled convertView already
		// carries both.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
			((TextView) view.findViewById(R.id.title)).setTypeface(FontManager.getTypeface());
			view.findViewById(R.id.image).setTag(new ImageTag(nextId++, -1));
		}
		ContentItem item = items.get(position);
		((TextView) view.findViewById(R.id.title)).setText(item.title);
		// This runs for every position, recycled views included, so the image always follows the
		// current item.
		bindImage((ImageView) view.findViewById(R.id.image), (ProgressBar) view.findViewById(R.id.ProgressBar01),
				imageUrl(item), position);
		return view;
	}

	protected String imageUrl(ContentItem item) {
		return item.imageUrl;
	}
}
