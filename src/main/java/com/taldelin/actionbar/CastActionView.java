/*
 * The label follows the cast session's connection state as read when refresh runs, and changes
 * only when refresh is called again.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.view.View;

import com.taldelin.R;
import com.taldelin.cast.CastSessionManager;

/**
 * Menu cast item: shows whether a cast session is connected. It is on screen only while a cast
 * device is available.
 */
public class CastActionView extends AbstractActionView {

	public CastActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(CastSessionManager.getInstance().isConnected() ? R.string.menu_label_casting : R.string.menu_label_cast);
	}

	@Override
	public void onClick(View view) {
	}
}
