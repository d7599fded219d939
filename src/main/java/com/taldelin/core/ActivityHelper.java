/*
 * Sets an activity's title from a product's metadata line and leaves the current title when the
 * line is null or empty.
 */
package com.taldelin.core;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Applies a loaded product to the activity showing it.
 */
public class ActivityHelper {

	/** Titles the activity (accessibility, recent apps) with the product's metadata line. */
	public static void configure(Activity activity, String metadata) {
		if (!TextUtils.isEmpty(metadata)) {
			activity.setTitle(metadata);
		}
	}
}
