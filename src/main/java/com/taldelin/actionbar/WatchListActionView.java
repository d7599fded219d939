/*
 * The label is menu_label_watchlist_count filled with the watchlist count read at refresh time.
 * update reads it again, and a tap opens the watchlist page.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taldelin.R;
import com.taldelin.tablet.WatchListPage;
import com.taldelin.tablet.fetch.WatchListManager;

/**
 * Menu watchlist item: shows how many titles the watchlist holds and opens the watchlist page.
 */
public class WatchListActionView extends AbstractActionView {

	public WatchListActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(getContext().getString(R.string.menu_label_watchlist_count, WatchListManager.getInstance().getCount()));
	}

	/**
	 * The public way to read the count again; the label does not follow the watchlist on its own.
	 */
	public void update() {
		refresh();
	}

	@Override
	public void onClick(View view) {
		getContext().startActivity(new Intent(getContext(), WatchListPage.class));
	}
}
