/** Stand-in for the social-sharing SDK's share state: the dialog on screen and the flag of a share in progress. */
package com.taldelin.tablet.share;

import android.app.Dialog;

public class ShareManager {
	public static Dialog activeDialog;
	public static boolean shareInProgress;
}
