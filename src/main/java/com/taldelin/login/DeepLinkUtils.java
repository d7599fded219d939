package com.taldelin.login;

import android.app.Activity;
import android.content.Intent;

import com.taldelin.HBOApplication;

import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.AccountManager;

/**
 * The kids lock and the checks that depend on it. While the lock is closed the app stays in the
 * kids area: pages that fail fall back to the kids page, back does not leave a page, and deep
 * links are not followed. The lock state is kept in the preferences.
 */
public class DeepLinkUtils {
	private static final String KEY_KIDS_LOCK = "kidsLockClosed";
	/** The state the user asked the lock to turn to; every open screen's toggle task sets it. */
	private static boolean requestedClosed;

	public static boolean isKidsLockClosed() {
		return PreferenceStore.getBoolean(KEY_KIDS_LOCK, false);
	}

	/** The lock is offered when the menu has a kids category, and always while it is closed. */
	public static boolean isKidsLockItemVisible() {
		AccountManager manager = AccountManager.getInstance();
		return isKidsLockClosed() || (AppSettings.getInstance().isKidsProfileEnabled() && manager != null
				&& manager.getNavElement("KID") != null);
	}

	/** True while a kids-locked session holds the user in the kids area. */
	public static boolean isDeepLinkPending() {
		return isKidsLockClosed();
	}

	public static boolean isKidsProfile() {
		return UserSession.getInstance().getProfile().isKidsProfile();
	}

	/** Deep links are not followed while the kids lock is closed. */
	public static boolean isDisabled() {
		return isKidsLockClosed();
	}

	/** Asks every open screen to turn the lock over: each screen's toggle task then sets the one new state. */
	public static void requestToggle() {
		requestedClosed = !isKidsLockClosed();
		HBOApplication.getBroadcastManager().sendBroadcast(new Intent("com.taldelin.intent.toggleKidsLock"));
	}

	/** Turns the kids lock to the state the user asked for, then tells the subclass. */
	public abstract static class KidsLockToggleTask {
		protected final Activity activity;

		public KidsLockToggleTask(Activity activity) {
			this.activity = activity;
		}

		protected abstract void onToggled();

		public void toggle() {
			PreferenceStore.putBoolean(KEY_KIDS_LOCK, requestedClosed);
			onToggled();
		}
	}
}
