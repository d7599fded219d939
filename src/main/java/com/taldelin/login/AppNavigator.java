/*
 * Both entry points set AppState's current state to home; start also launches the home activity,
 * so an existing home instance is reused and the screens above it are closed.
 */
package com.taldelin.login;

import android.content.Context;
import android.content.Intent;

import com.taldelin.support.AppState;
import com.taldelin.tablet.HomeScreenActivity;

/**
 * Sends the app home: marks home as the page the next main-page load opens, or opens the home
 * screen itself.
 */
public class AppNavigator {
	/** Home's page id in the page router (PhoneNavigator). */
	private static final int HOME_PAGE = 2;

	/** Resets the navigation target to home; the screen on top stays until it closes. */
	public static void init(Context context) {
		AppState.getInstance().currentState = HOME_PAGE;
	}

	/** Called from the post-login work off the main thread, so it only sets the target. */
	public static void navigateHome(Context context) {
		init(context);
	}

	/** Opens the home screen above everything else of the task. */
	public static void start(Context context) {
		init(context);
		Intent intent = new Intent(context, HomeScreenActivity.class);
		// setFlags replaces any flags already on the intent; NEW_TASK allows a non-activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
}
