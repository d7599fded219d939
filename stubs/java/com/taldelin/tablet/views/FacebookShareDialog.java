/**
 * Stand-in for the social-sharing SDK's Facebook share dialog: it shows nothing, posts nothing and
 * ends the share at once.
 */
package com.taldelin.tablet.views;

import android.app.Activity;

import com.taldelin.support.deeplink.ShareInfo;
import com.taldelin.tablet.share.ShareManager;

public class FacebookShareDialog {
	/** The dialog of the share on screen; none ever is. */
	public static FacebookShareDialog current;

	public FacebookShareDialog(ShareInfo shareInfo) {
	}

	/**
	 * All three arguments go unused.
	 */
	public void show(boolean withPreview, Object session, Activity activity) {
		ShareManager.shareInProgress = false;
	}

	public void setListener(Object listener) {
	}

	public void setStartTime(long startTime) {
	}
}
