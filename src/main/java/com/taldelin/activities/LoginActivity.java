/*
 * Picks its mode once in onCreate from the loginType extra. Exactly "signOutUser" shows a bare
 * progress bar while AccountNavigator signs out; any other value, or none, shows the sign-in
 * panel. Because finish is overridden, every exit, including the one after sign-out, reports the
 * sign-in state at that moment.
 */
package com.taldelin.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import com.taldelin.R;
import com.taldelin.data.UserSession;
import com.taldelin.login.AccountNavigator;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.AffiliateInfo;
import com.taldelin.views.SignInView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in and sign-out. For loginType "loginUser" it shows the sign-in panel (SignInView) with
 * the chosen TV provider's page, or the provider list first; for "signOutUser" it runs the
 * sign-out. The result is RESULT_OK when the user is signed in on leaving.
 */
public class LoginActivity extends FragmentActivity {
	/**
	 * Null in sign-out mode, so showProviderSelection works only in sign-in mode.
	 */
	private SignInView signInView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("signOutUser".equals(getIntent().getStringExtra("loginType"))) {
			ProgressBar progress = new ProgressBar(this);
			setContentView(progress);
			AccountNavigator.signOut(this, progress, null);
		} else {
			signInView = new SignInView(this);
			setContentView(signInView);
			if (AppSettings.getInstance().isProviderChosen()) {
				signInView.refreshAffiliateState();
			} else {
				showProviderSelection();
			}
		}
	}

	/** The list of TV providers; the one picked becomes the session's and its page loads. */
	public void showProviderSelection() {
		// names is built in the list's order, so the dialog's index which picks the matching
		// AffiliateInfo. That order is whatever order the map's values come in.
		final List<AffiliateInfo> affiliates = new ArrayList<AffiliateInfo>(UserSession.getInstance().getAffiliateMap().values());
		String[] names = new String[affiliates.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = affiliates.get(i).provider;
		}
		new AlertDialog.Builder(this).setTitle(R.string.choose_provider_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only when an item is picked. Dismissing the dialog leaves the
						// provider unchosen and the panel as it was.
						UserSession.getInstance().setAffiliate(affiliates.get(which));
						signInView.refreshAffiliateState();
					}
				}).show();
	}

	@Override
	public void finish() {
		setResult(AppSettings.getInstance().isLoggedIn() ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}
}
