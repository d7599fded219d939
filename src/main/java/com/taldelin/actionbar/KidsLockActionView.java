/*
 * The label reads the kids-lock state each time refresh runs. A tap passes the tapped view to
 * DeepLinkUtils.requestToggle, and the label shows the new state only after a later refresh.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.view.View;

import com.taldelin.R;
import com.taldelin.login.DeepLinkUtils;

/**
 * Menu kids-lock item: shows whether the kids lock is closed; a tap asks the action bar to toggle
 * it.
 */
public class KidsLockActionView extends AbstractActionView {

	public KidsLockActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(DeepLinkUtils.isKidsLockClosed() ? R.string.menu_label_kids_lock_on : R.string.menu_label_kids_lock_off);
	}

	@Override
	public void onClick(View view) {
		DeepLinkUtils.requestToggle(view);
	}
}
