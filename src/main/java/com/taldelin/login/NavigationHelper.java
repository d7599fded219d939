/*
 * Runs ConfigLoader.load on an AsyncTask thread; UpdateTask is an inner class, so creating one
 * needs an enclosing NavigationHelper.
 */
package com.taldelin.login;

import android.content.Context;
import android.os.AsyncTask;

import com.taldelin.support.ConfigLoader;

/**
 * Refreshes the navigation configuration (the category menu) after the account changed.
 */
public class NavigationHelper {

	/** Reloads the navigation config off the main thread. */
	public class UpdateTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... contexts) {
			new ConfigLoader().load();
			return null;
		}
	}
}
