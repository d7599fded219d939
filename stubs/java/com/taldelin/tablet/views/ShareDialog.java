/** Stand-in for the social-sharing SDK's Twitter share dialog: it shows nothing and posts nothing. */
package com.taldelin.tablet.views;

import android.app.Activity;
import android.app.Dialog;

public class ShareDialog {
	public static Dialog activeDialog;

	/**
	 * Its three arguments go unused.
	 */
	public void show(Activity activity, Object text, Object url) {
	}
}
