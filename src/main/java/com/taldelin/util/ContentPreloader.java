/*
 * Starts a ConfigLoader load when the account manager has no menu items yet, or unconditionally
 * when force is set.
 */
package com.taldelin.util;

import android.content.Context;

import com.taldelin.support.ConfigLoader;
import com.taldelin.support.deeplink.AccountManager;

/**
 * Loads the navigation configuration ahead of the pages that need it.
 */
public class ContentPreloader {

	/** Loads the configuration when it is missing, or always when force is set. */
	public void preload(Context context, boolean force) {
		AccountManager manager = AccountManager.getInstance();
		// The order matters: a null manager is checked before its menu items are read, and a null
		// list is checked before isEmpty.
		if (force || manager == null || manager.getMenuItems() == null || manager.getMenuItems().isEmpty()) {
			new ConfigLoader().load();
		}
	}
}
