/*
 * A tap opens the search page with FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing search page is
 * brought forward and receives onNewIntent. No keyword extra is sent, so that page keeps its
 * current search.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taldelin.R;
import com.taldelin.activities.SearchActivity;

/**
 * Menu search item: opens the search page.
 */
public class SearchActionView extends AbstractActionView {

	public SearchActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(R.string.menu_label_search);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getContext(), SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);
	}
}
