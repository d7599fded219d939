/*
 * Fills the shared AppContext for this screen with this activity, the sign-out progress view and
 * the entry labels. On first creation it then adds the title list and selects an entry.
 * profileListener records whether the profile form has unsaved edits, which
 * hasUnsavedProfileChanges reports.
 */
package com.taldelin.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taldelin.R;
import com.taldelin.fragments.CreateUserFragment;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppState;
import com.taldelin.support.views.SettingsTitleFragment;

/**
 * The settings screen: the list of entries (SettingsTitleFragment) beside the chosen entry's page
 * (SettingsDetailFragment, switched through AppContext.selectItem).
 */
public class SettingsFragmentActivity extends FragmentActivity {
	/**
	 * False until the profile form reports a change, and set to whatever the form reports last.
	 */
	private boolean profileEdited;

	/** Told by the profile form whether it holds unsaved edits. */
	public final CreateUserFragment.ProfileListener profileListener = new CreateUserFragment.ProfileListener() {
		@Override
		public void onProfileChanged(boolean unsaved) {
			profileEdited = unsaved;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_fragment_activity);
		AppState.getInstance().currentPage = AppState.PageType.SettingsPage;

		AppContext settings = AppContext.getInstance();
		// AppContext is one shared object, so these fields belong to whichever settings screen was
		// created last.
		settings.context = this;
		settings.signOutProgress = findViewById(R.id.settings_progress);
		settings.settingsItems = new String[] { getString(R.string.settings_signin_signout),
				getString(R.string.settings_go_profile), getString(R.string.settings_access_pin),
				getString(R.string.settings_parental_control), getString(R.string.settings_series_pass),
				getString(R.string.settings_preferences), getString(R.string.settings_help),
				getString(R.string.settings_privacy_policy), getString(R.string.settings_terms_of_use),
				getString(R.string.settings_legal), getString(R.string.settings_server_offset),
				getString(R.string.external_Playback_url), getString(R.string.settings_version) };

		// Only on first creation; after a recreation the fragment manager restores the title list
		// itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.settings_title, new SettingsTitleFragment()).commit();
			// The entry chosen last time is shown again, the first one otherwise.
			int position = settings.getSettingPosition(AppState.getInstance().selectedSetting);
			// Any negative position falls back to 0, the first label in settingsItems.
			settings.selectItem(position < 0 ? 0 : position);
		}
	}

	public boolean hasUnsavedProfileChanges() {
		return profileEdited;
	}
}
