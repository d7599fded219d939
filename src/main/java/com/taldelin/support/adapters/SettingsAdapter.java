/*
 * Shows an array of labels as settings rows, inflating settings_row as a TextView and reusing
 * recycled rows.
 */
package com.taldelin.support.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.login.FontManager;

/**
 * Rows of the settings list, one label per entry.
 */
public class SettingsAdapter extends BaseAdapter {
	private final Context context;
	private final String[] items;

	public SettingsAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null array shows an empty list.
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Each row's id is simply its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView, since both recycled and inflated views are
		// cast to it.
		TextView label = (TextView) convertView;
		if (label == null) {
			label = (TextView) LayoutInflater.from(context).inflate(R.layout.settings_row, parent, false);
			// The typeface is set only when a row is inflated; recycled rows keep it, so only the
			// text changes on reuse.
			label.setTypeface(FontManager.getRegularTypeface());
		}
		label.setText(items[position]);
		return label;
	}
}
