/*
 * Both the label and the tap read the sign-in state when they run. The tap sends LoginActivity a
 * loginType extra, "signOutUser" when signed in and "loginUser" otherwise, and LoginActivity uses
 * it to choose between running the sign-out and showing the sign-in panel.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.support.AppSettings;

/**
 * Menu sign-in item: signs in when signed out and signs out when signed in, through the login
 * page.
 */
public class SignInActionView extends AbstractActionView {

	public SignInActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(AppSettings.getInstance().isLoggedIn() ? R.string.menu_item_sign_out : R.string.menu_item_sign_in);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getContext(), LoginActivity.class);
		intent.putExtra("loginType", AppSettings.getInstance().isLoggedIn() ? "signOutUser" : "loginUser");
		getContext().startActivity(intent);
	}
}
