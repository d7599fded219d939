/*
 * Offers two levels of reset: the in-memory AppState alone, or the in-memory AppState together
 * with the persisted navigation keys.
 */
package com.taldelin.util;

import android.content.Context;

import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppState;

/**
 * Resets the navigation state, in memory and as stored.
 */
public class AppStateHelper {

	/** Resets the in-memory navigation state. */
	public static void reset() {
		AppState.getInstance().reset();
	}

	/** Resets the navigation state and removes the stored copy. */
	public static void reset(Context context) {
		reset();
		clearSavedState(context);
	}

	/** Removes the stored category, tab and collection, so a restart does not restore them. */
	public static void clearSavedState(Context context) {
		// Writes an all-null array as long as SAVED_KEYS, one entry for each stored key.
		PreferenceStore.putStrings(context, AppState.SAVED_KEYS, new String[AppState.SAVED_KEYS.length]);
	}
}
