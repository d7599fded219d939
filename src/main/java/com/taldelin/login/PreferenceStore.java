/*
 * Every accessor uses the same private preference file of the application; strings default to an
 * empty string, booleans to the caller's default, and numbers are stored as strings and parsed on
 * read. The static methods take a context or use the application's, and the instance methods only
 * wrap them for callers holding the singleton.
 */
package com.taldelin.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldelin.HBOApplication;

/**
 * The one preference file of the app: every key any screen writes or reads lives here.
 */
public class PreferenceStore {
	public static final String FILE_NAME = "taldelin_prefs";
	private static PreferenceStore instance;

	public static synchronized PreferenceStore getInstance() {
		if (instance == null) {
			instance = new PreferenceStore();
		}
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		// Any context reaches the same file, since the file is looked up through the application
		// context.
		return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** The value stored under key, "" when there is none. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	/** Stores values[i] under keys[i]; a null value removes its key. */
	public static void putStrings(Context context, String[] keys, String[] values) {
		SharedPreferences.Editor editor = prefs(context).edit();
		for (int i = 0; i < keys.length; i++) {
			// Example: keys {a, b} with values {"1", null} stores a and removes b in one commit;
			// values must be at least as long as keys.
			if (values[i] == null) {
				editor.remove(keys[i]);
			} else {
				editor.putString(keys[i], values[i]);
			}
		}
		editor.commit();
	}

	/** The stored string read as a number, 0 when it is absent or not a number. */
	public static Integer getInteger(Context context, String key) {
		try {
			// Example: " 42 " parses to 42, while an empty value or "abc" gives 0.
			return Integer.valueOf(getString(context, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return prefs(HBOApplication.getAppContext()).getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value) {
		prefs(HBOApplication.getAppContext()).edit().putBoolean(key, value).commit();
	}

	public int getInt(String key) {
		return getInteger(HBOApplication.getAppContext(), key);
	}

	public void putInts(String[] keys, Integer[] values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// A null Integer becomes a null string, which putStrings turns into removing the key.
			strings[i] = values[i] == null ? null : values[i].toString();
		}
		putStrings(HBOApplication.getAppContext(), keys, strings);
	}
}
