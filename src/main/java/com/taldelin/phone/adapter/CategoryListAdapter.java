/*
 * Adapts PackageItem lists to the phone_package_item layout. Each newly inflated row gets the
 * font, a title visibility taken from noTextGrid and an ImageTag with a new id. Each bind sets the
 * title text and passes the chosen image URL to bindImage. Both flags are fixed at construction,
 * so all rows of one adapter render the same way.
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
import com.taldelin.support.model.PackageItem;

import java.util.ArrayList;

/**
 * Rows of a phone package or collection list: the package image with its title, or the image
 * alone for a no-text grid. Landing and admin packages use the wide image when they have one.
 */
public class CategoryListAdapter extends CardAdapterBase {
	private final Context context;
	private final ArrayList<PackageItem> items;
	private final boolean noTextGrid;
	private final boolean landingOrAdmin;
	/**
	 * Gives each inflated row its own ImageTag id, increasing by one per inflation.
	 */
	private int nextId = 1;

	public CategoryListAdapter(Context context, ArrayList<PackageItem> items, boolean noTextGrid, boolean landingOrAdmin) {
		this.context = context;
		this.items = items;
		this.noTextGrid = noTextGrid;
		this.landingOrAdmin = landingOrAdmin;
	}

	@Override
	public int getCount() {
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
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.phone_package_item, parent, false);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setTypeface(FontManager.getTypeface());
			// Visibility is set only at inflation. This is enough because noTextGrid never
			// changes, so recycled rows keep the right setting.
			title.setVisibility(noTextGrid ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.image).setTag(new ImageTag(nextId++, -1));
		}
		PackageItem item = items.get(position);
		((TextView) view.findViewById(R.id.title)).setText(item.title);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.ProgressBar01);
		// The wide image is used only when the flag is on and the item has one. For example,
		// landingOrAdmin true with imageXlUrl null falls back to imageUrl.
		String url = (landingOrAdmin && item.imageXlUrl != null) ? item.imageXlUrl : item.imageUrl;
		bindImage(image, progress, url, position);
		return view;
	}
}
