/*
 * Stores the closed-caption switch as a boolean preference, which PlayerView reads on each check.
 */
package com.taldelin.videoplayer.captioncontrols;

import com.taldelin.login.PreferenceStore;

/**
 * The viewer's closed-caption choice, kept in the preferences across plays.
 */
public class CaptionControls {
	private static final String KEY_CAPTIONS = "closedCaptions";

	public static boolean areCaptionsEnabled() {
		// Off until the viewer first turns captions on.
		return PreferenceStore.getBoolean(KEY_CAPTIONS, false);
	}

	public static void setCaptionsEnabled(boolean enabled) {
		PreferenceStore.putBoolean(KEY_CAPTIONS, enabled);
	}
}
