/*
 * Exercises the pieces the launcher uses to decide whether a stored sign-in still holds.
 * PreferenceStore writes the token and expiry under fixed keys, isValid reads them back through
 * whichever Context it is given, and the parsed expiry is compared with DateParser.currentTime.
 * Each test writes the values it needs before asserting, and the last test clears UserSession
 * before it starts.
 */
package com.taldelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pieces of the launch's stored-session rule: the token and its expiry are read from the one
 * preference file and the expiry is compared with the real current time.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSessionTest {
	/**
	 * One hour in milliseconds, added to the current time so that a stored expiry lies well in the
	 * future.
	 */
	private static final long HOUR = 3600000L;

	/** The launcher's test: both values present and the expiry after the current time. */
	private static boolean isValid(Context context) {
		String token = PreferenceStore.getString(context, "token");
		String expiration = PreferenceStore.getString(context, "expirationTime");
		// An empty string means the value is missing. signOutBlanksTheSession expects getString to
		// give "" for a key that was never written, and signing out stores "" under both keys.
		if (token.length() == 0 || expiration.length() == 0) {
			return false;
		}
		try {
			// The comparison is strict, so an expiry equal to the current time already counts as
			// expired. parseExpiration must turn an ISO date into epoch milliseconds; for example,
			// 2000-01-01T00:00:00Z becomes 946684800000. A NumberFormatException from either call
			// makes the session invalid instead of propagating.
			return DateParser.currentTime() < Long.parseLong(DateParser.parseExpiration(expiration));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void store(Context context, String token, String expiration) {
		PreferenceStore.putStrings(context, new String[] { "token", "expirationTime" }, new String[] { token, expiration });
	}

	@Test
	public void tokenStoredFromOneContextIsReadFromAnother() {
		// An activity context writes and the application context reads, so both must reach the
		// same preference file.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		store(activity, "t1", String.valueOf(System.currentTimeMillis() + HOUR));
		assertEquals("t1", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "token"));
		assertTrue(isValid(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void signOutBlanksTheSession() {
		Context context = RuntimeEnvironment.getApplication();
		store(context, "t1", String.valueOf(System.currentTimeMillis() + HOUR));
		store(context, "", "");
		assertFalse(isValid(context));
		assertEquals("", PreferenceStore.getString(context, "neverWritten"));
	}

	@Test
	public void expiryIsComparedWithTheRealTime() {
		Context context = RuntimeEnvironment.getApplication();
		// currentTime must stay within a second of the system clock, so expiries built from
		// System.currentTimeMillis are judged against the same time.
		assertTrue(Math.abs(DateParser.currentTime() - System.currentTimeMillis()) < 1000);
		store(context, "t1", String.valueOf(System.currentTimeMillis() - 1000));
		assertFalse(isValid(context));
		store(context, "t1", "2000-01-01T00:00:00Z");
		assertFalse(isValid(context));
		// A numeric offset such as +0000 must parse as well as the Z suffix.
		store(context, "t1", "3000-01-01T00:00:00+0000");
		assertTrue(isValid(context));
		assertEquals("946684800000", DateParser.parseExpiration("2000-01-01T00:00:00Z"));
	}

	@Test
	public void unreadableExpiryIsInvalid() {
		store(RuntimeEnvironment.getApplication(), "t1", "soon");
		assertFalse(isValid(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void instanceAndStaticCallsReadEachOthersNumbers() {
		Context context = RuntimeEnvironment.getApplication();
		// The instance calls and the static helpers must share one store. An int written through
		// the instance reads back as an Integer, and the string "2" written statically reads back
		// as the int 2.
		PreferenceStore.getInstance().putInts(new String[] { "server_offset_hours" }, new Integer[] { 5 });
		assertEquals(Integer.valueOf(5), PreferenceStore.getInteger(context, "server_offset_hours"));
		PreferenceStore.putStrings(context, new String[] { "server_offset_days" }, new String[] { "2" });
		assertEquals(2, PreferenceStore.getInstance().getInt("server_offset_days"));
	}

	@Test
	public void subscriptionIsInactiveUntilTheServerSaysSo() {
		// A fresh session, whatever an earlier test in this process left.
		UserSession.getInstance().clearSession();
		// Being signed in does not by itself make the subscription active, and after
		// setActive(true) the next clearSession must reset it.
		AppSettings.getInstance().setLoggedIn(true);
		assertFalse(UserSession.getInstance().getSubscription().hasActiveSubscription());
		UserSession.getInstance().getSubscription().setActive(true);
		UserSession.getInstance().clearSession();
		assertFalse(UserSession.getInstance().getSubscription().hasActiveSubscription());
	}
}
