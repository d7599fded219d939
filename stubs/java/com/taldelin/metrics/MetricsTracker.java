/*
 * Every method goes through the synchronized record, which appends to both static lists in the
 * same call, so an event's bundle sits at the same index as its name. Nothing in this class clears
 * the lists; callers must clear them.
 */
package com.taldelin.metrics;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics vendor's tracker (the metrics sink): it logs each event it is given
 * and keeps the event names and bundles, in order, for tests to read. Nothing is sent anywhere.
 */
public class MetricsTracker {
	private static final String TAG = "MetricsTracker";
	public static final List<String> events = new ArrayList<String>();
	public static final List<Bundle> bundles = new ArrayList<Bundle>();

	private static synchronized void record(String event, Bundle bundle) {
		Log.i(TAG, event + " " + bundle);
		events.add(event);
		bundles.add(bundle);
	}

	public static void logAction(Bundle bundle) {
		record("logAction", bundle);
	}

	public static void logPage(Bundle bundle) {
		record("logPage", bundle);
	}

	public static void logSubPage(Bundle bundle) {
		record("logSubPage", bundle);
	}

	public static void logTwitterFollow(Bundle bundle) {
		record("logTwitterFollow", bundle);
	}

	public static void sendMetrics(Bundle bundle) {
		record("sendMetrics", bundle);
	}

	public static void trackSeriesPass(Bundle bundle) {
		record("trackSeriesPass", bundle);
	}

	public static void trackAddToWatchlist(Bundle bundle) {
		record("trackAddToWatchlist", bundle);
	}

	public static void trackVideoProgress(Bundle bundle) {
		record("trackVideoProgress", bundle);
	}

	public static void trackTvClosedCaption(Bundle bundle) {
		record("trackTvClosedCaption", bundle);
	}

	public static void trackClosedCaption(Bundle bundle) {
		record("trackClosedCaption", bundle);
	}

	public static void trackVideoView(Bundle bundle) {
		record("trackVideoView", bundle);
	}

	public static void trackPeriodic(Bundle bundle) {
		record("trackPeriodic", bundle);
	}

	public static void trackIdle(Bundle bundle) {
		record("trackIdle", bundle);
	}

	public static void trackPlaybackError(Bundle bundle) {
		record("trackPlaybackError", bundle);
	}

	public static void trackError(Bundle bundle) {
		record("trackError", bundle);
	}

	public static void trackPageLoad(Bundle bundle) {
		record("trackPageLoad", bundle);
	}

	public static void trackAssetView(Bundle bundle) {
		record("trackAssetView", bundle);
	}

	public static void trackDeviceActivation(Bundle bundle) {
		record("trackDeviceActivation", bundle);
	}
}
