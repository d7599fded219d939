/*
 * Every check reads the active network from the application's ConnectivityManager, and a missing
 * manager or network counts as disconnected.
 */
package com.taldelin.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldelin.HBOApplication;

/**
 * Connectivity checks on the device's active network.
 */
public class NetworkUtils {

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) HBOApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		// A network can be active and not yet connected, so both conditions are required.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// True only for a connected Wi-Fi network; mobile and other types give false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "WIFI", "MOBILE" and so on for the connected network, "NONE" without one. */
	public static String getNetworkType() {
		NetworkInfo info = activeNetwork();
		// The name comes from NetworkInfo, so its wording is the platform's.
		return info != null && info.isConnected() ? info.getTypeName() : "NONE";
	}
}
