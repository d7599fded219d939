/*
 * Places the settings browser view for page 34, under the privacy-policy title, into
 * reaccept_page. Only the accept button records acceptance; leaving any other way records nothing.
 */
package com.taldelin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.taldelin.R;
import com.taldelin.support.AppSettings;
import com.taldelin.support.views.SettingsBrowserView;

/**
 * Shown after sign-in when the privacy policy changed: the policy and terms pages (34 with 20
 * appended) and an accept button that records the acceptance.
 */
public class ReAcceptPrivacyPolicyAndTerms extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reaccept_privacy);
		View page = new SettingsBrowserView().createView(this, 34, getString(R.string.settings_privacy_policy));
		((FrameLayout) findViewById(R.id.reaccept_page)).addView(page);
		findViewById(R.id.reaccept_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is set before finishing, so whatever runs next already sees the policy
				// as accepted.
				AppSettings.getInstance().setPrivacyAccepted(true);
				finish();
			}
		});
	}
}
