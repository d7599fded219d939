/*
 * Keeps the single Application object in a static field set by onCreate, so static helpers can
 * reach the application Context and the app-wide LocalBroadcastManager. Every accessor here needs
 * onCreate to have run first.
 */
package com.taldelin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The application: keeps its one instance so that helpers without a Context can reach it.
 */
public class HBOApplication extends Application {
	private static HBOApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is null until this line, so getInstance, getAppContext, getBroadcastManager and
		// sendLocalBroadcast must only be used after it.
		instance = this;
	}

	public static HBOApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/** The broadcast manager the action bar and the product card register on. */
	public static LocalBroadcastManager getBroadcastManager() {
		return LocalBroadcastManager.getInstance(instance);
	}

	public void sendLocalBroadcast(Intent intent) {
		getBroadcastManager().sendBroadcast(intent);
	}
}
