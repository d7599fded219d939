/*
 * Singleton with two window helpers and a connection check: setupWindow runs prepareWindow and
 * then configureWindow, and isConnected defers to NetworkUtils.
 */
package com.taldelin.core;

import android.view.Window;
import android.view.WindowManager;

import com.taldelin.login.NetworkUtils;

/**
 * Window set-up of the launch screen and the product card, and the connection check.
 */
public class ConnectionState {
	private static ConnectionState instance;

	public static synchronized ConnectionState getInstance() {
		if (instance == null) {
			instance = new ConnectionState();
		}
		return instance;
	}

	/** The launch screen: no title and full screen; call before setContentView. */
	public void setupWindow(Window window) {
		prepareWindow(window);
		configureWindow(window);
	}

	/** Removes the title bar; call before setContentView. */
	public void prepareWindow(Window window) {
		// requestFeature throws once content has been added, which is why this must run before
		// setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
	}

	/** Hides the status bar. */
	public void configureWindow(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public boolean isConnected() {
		return NetworkUtils.isConnected();
	}
}
