/*
 * Fixed-label item whose tap opens settings with CLEAR_TOP and SINGLE_TOP. If a settings page is
 * already in the task, the activities above it close and that instance receives the intent instead
 * of a new one being created.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taldelin.R;
import com.taldelin.activities.SettingsFragmentActivity;

/**
 * Menu settings item: opens the settings page.
 */
public class SettingsActionView extends AbstractActionView {

	public SettingsActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(R.string.menu_label_settings);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getContext(), SettingsFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(intent);
	}
}
