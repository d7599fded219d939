/*
 * A row of two share buttons whose clicks all go to onClick. onClick refuses while any share
 * dialog is showing or a share is flagged in progress, then opens the Twitter or the Facebook
 * dialog. The in-progress flag and the active dialog are static fields of ShareManager, shared
 * with every other share screen, and reset() clears both.
 */
package com.taldelin.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.taldelin.R;
import com.taldelin.support.deeplink.ShareInfo;
import com.taldelin.tablet.share.ShareManager;
import com.taldelin.tablet.views.FacebookShareDialog;
import com.taldelin.tablet.views.ShareDialog;

/**
 * Share buttons for the page's share info: Twitter opens ShareDialog, Facebook opens
 * FacebookShareDialog. Made in code it needs init(); inflated from a layout it builds itself.
 */
public class SocialSharingView extends LinearLayout implements View.OnClickListener {
	private ShareInfo shareInfo;

	/**
	 * Does not inflate anything; the buttons exist only after init() is called.
	 */
	public SocialSharingView(Context context) {
		super(context);
	}

	public SocialSharingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout-inflation path builds its children and wires its clicks here.
		init();
	}

	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.social_sharing_view, this);
		findViewById(R.id.facebookShare).setOnClickListener(this);
		findViewById(R.id.twitterShare).setOnClickListener(this);
	}

	/** Ends any share flow left open, so the buttons answer again. */
	public void reset() {
		ShareManager.activeDialog = null;
		ShareManager.shareInProgress = false;
	}

	public void setShareInfo(ShareInfo shareInfo) {
		this.shareInfo = shareInfo;
	}

	@Override
	public void onClick(View view) {
		// Only one share flow runs at a time, as on the product panel.
		if ((ShareManager.activeDialog != null && ShareManager.activeDialog.isShowing()) || ShareManager.shareInProgress
				|| (ShareDialog.activeDialog != null && ShareDialog.activeDialog.isShowing())) {
			return;
		}
		// Any clicked view other than twitterShare takes the Facebook path.
		if (view.getId() == R.id.twitterShare) {
			// This path does not set shareInProgress; repeat taps are held back only by the
			// ShareDialog.activeDialog check.
			new ShareDialog().show((Activity) getContext(), null, null);
		} else {
			// Set before the dialog opens, so a second tap is refused even before the dialog is
			// showing; it stays set until reset() or other share code clears it.
			ShareManager.shareInProgress = true;
			new FacebookShareDialog(shareInfo).show(true, null, (Activity) getContext());
		}
	}
}
