/*
 * Static holder of two tokens: the sign-in token, read from preferences on every call, and the
 * session token kept in memory. The session token is volatile so that a value set by a parser on a
 * worker thread is seen on other threads. reset clears the session and cancels pending tasks
 * through ServiceManager.
 */
package com.taldelin.core.http;

import com.taldelin.HBOApplication;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.login.PreferenceStore;

/**
 * The HTTP session of the app: the sign-in token (stored under the preference "token") and the
 * session token the server hands out, plus cancelling what is still pending.
 */
public class HttpClient {
	private static volatile String sessionToken;

	/** The stored sign-in token, null when the user has none. */
	public static String getAuthToken() {
		String token = PreferenceStore.getString(HBOApplication.getAppContext(), "token");
		// An empty stored token is reported as null, so send adds no Authorization header.
		return token.length() == 0 ? null : token;
	}

	public static String getSessionToken() {
		return sessionToken;
	}

	public static void setSessionToken(String token) {
		sessionToken = token;
	}

	/** Forgets the session and drops every pending request. */
	public static void reset() {
		sessionToken = null;
		cancelAll();
	}

	/** Pending requests deliver nothing to their listeners any more. */
	public static void cancelAll() {
		ServiceManager.getInstance().cancelAll();
	}
}
