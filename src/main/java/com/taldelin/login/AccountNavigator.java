package com.taldelin.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.deeplink.LoginParams;

/**
 * Account entry points: the landing after sign-in or registration, the account page, and the
 * sign-out.
 */
public class AccountNavigator {
	/** The account landing: home. */
	public static void start(Context context) {
		AppNavigator.start(context);
	}

	/** The account page is the settings screen, whose first entry shows the signed-in account. */
	public static void openAccountPage(Context context) {
		Intent intent = new Intent(context, SettingsFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Runs LoginUtils' sign-out call; progress and button are shown and re-enabled by it. */
	public static void signOut(Context context, View progress, Button button) {
		LoginParams params = new LoginParams();
		params.context = context;
		params.progressView = progress;
		params.button = button;
		new LoginUtils(null, new PhoneNavigator()).login(params);
	}
}
