/*
 * sessionActive is one static flag: createSession sets it and closeSession clears it, whatever the
 * arguments.
 */
package com.taldelin.metrics;

import android.util.Log;

import com.lanlaza.nexplayerengine.NexPlayer;
import com.taldelin.support.deeplink.VideoResponse;

/**
 * Stand-in for the Conviva analytics vendor: it logs what it is given and keeps whether a
 * session is open.
 */
public class ConvivaTracker {
	private static final String TAG = "ConvivaTracker";
	private static boolean sessionActive;

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void createSession(Object context, String streamUrl, String title, VideoResponse response) {
		sessionActive = true;
		Log.i(TAG, "session: " + title + " " + streamUrl);
	}

	public static void attachPlayer(NexPlayer player) {
		Log.i(TAG, "player attached in state " + player.getState());
	}

	public static void closeSession() {
		sessionActive = false;
		Log.i(TAG, "session closed");
	}
}
