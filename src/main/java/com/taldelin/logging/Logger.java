/*
 * Thin wrappers over android.util.Log at four levels; String.valueOf turns a null message into the
 * text "null" before it is logged.
 */
package com.taldelin.logging;

import android.util.Log;

/**
 * The app's log: one tag per class, written to the platform log.
 */
public class Logger {
	public static void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
