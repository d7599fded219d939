/*
 * Flags the app state for a reload, then broadcasts the action-bar reload intent within the app.
 */
package com.taldelin.support;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.taldelin.HBOApplication;

/**
 * Reloads the content after a parental-controls change: the home page reloads on its next resume
 * and the action bar rebuilds its menu.
 */
public class Refresher {

	/** source is the Context to broadcast from; null uses the application. */
	public void refresh(Object source) {
		// Anything that is not a Context, null included, falls back to the application context;
		// LocalBroadcastManager only reaches receivers registered in this process.
		Context context = source instanceof Context ? (Context) source : HBOApplication.getAppContext();
		AppState.getInstance().pendingReload = true;
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.taldelin.intent.reloadActionBar"));
	}
}
