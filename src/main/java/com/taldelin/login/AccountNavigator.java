/*
 * Static account entry points: start hands off to AppNavigator, openAccountPage opens the settings
 * activity, and signOut packs the views into LoginParams for LoginUtils, with a callback that
 * updates the screen once the sign-out has finished.
 */
package com.taldelin.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppContext;
import com.taldelin.support.deeplink.LoginParams;
import com.taldelin.support.listeners.NavigationCallback;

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
		// NEW_TASK lets this be called with a non-activity context, such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Runs LoginUtils' sign-out call; progress and button are shown and re-enabled by it. */
	public static void signOut(Context context, View progress, Button button) {
		// LoginUtils shows and re-enables the views carried by these params; the callback below
		// then casts the context it receives to FragmentActivity, so that context must be one.
		LoginParams params = new LoginParams();
		params.context = context;
		params.progressView = progress;
		params.button = button;
		new LoginUtils(new NavigationCallback() {
			/**
			 * Signed out: the action bar reloads as after a sign-in, the settings header shows the
			 * signed-out state, and the signed-out dialog takes the overlay's place; its OK closes
			 * the screen.
			 */
			@Override
			public void navigate(final Context context, int page) {
				HBOApplication.getBroadcastManager().sendBroadcast(new Intent("com.taldelin.intent.reloadActionBar"));
				// The header comes from AppContext and may be null; then only the overlay and
				// dialog steps run.
				TextView header = AppContext.getInstance().titleView;
				if (header != null) {
					header.setText(AppContext.getInstance().getSignInStatusText());
					((View) header.getParent()).findViewById(R.id.signOutLogo).setVisibility(View.GONE);
				}
				PhoneNavigator.dismissOverlay();
				// The listener keeps the context so that the dialog's confirm can finish that
				// activity.
				new ActionRunner((FragmentActivity) context, new ActionListener() {
					@Override
					public void onActionConfirmed(int id, View view) {
						((Activity) context).finish();
					}
				}).run(22);
			}
		}, new PhoneNavigator()).login(params);
	}
}
