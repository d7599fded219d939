/*
 * Each method records one fixed name in a static list that only its callers clear.
 */
package com.taldelin.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics vendor's playback-failure events: it logs each event and keeps the
 * event names, in order, for tests to read.
 */
public class AnalyticsTracker {
	private static final String TAG = "AnalyticsTracker";
	public static final List<String> events = new ArrayList<String>();

	private static synchronized void record(String event) {
		Log.i(TAG, event);
		events.add(event);
	}

	public static void trackVideoUnavailable() {
		record("videoUnavailable");
	}

	public static void trackMissingTkey() {
		record("missingTkey");
	}

	public static void trackInitFailed() {
		record("initFailed");
	}

	public static void trackLicenseInstallFailed() {
		record("licenseInstallFailed");
	}

	public static void trackUntrustedTime() {
		record("untrustedTime");
	}

	public static void trackNoLicense() {
		record("noLicense");
	}
}
