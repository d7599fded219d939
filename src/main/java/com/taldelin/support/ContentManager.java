/*
 * Two content flags in a singleton created by init(); instance stays null until init() runs, so
 * callers must initialise it first.
 */
package com.taldelin.support;

import android.content.Context;

/**
 * The content state after sign-in: whether content is ready and whether it must be loaded again.
 */
public class ContentManager {
	public static ContentManager instance;

	public boolean ready;
	public boolean refreshNeeded;

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new ContentManager();
		}
	}

	/** Marks the content as stale: every page reloads what it shows. */
	public void reload() {
		// Sets this object's own flag and also raises AppState's page refresh flags.
		refreshNeeded = true;
		AppState.getInstance().refresh();
	}
}
