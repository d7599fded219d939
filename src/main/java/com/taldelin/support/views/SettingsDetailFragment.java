/*
 * Builds the detail view for one settings section, chosen by matching settings[position] from the
 * fragment arguments, case-insensitively, against string resources. Each branch records the
 * section in AppState.currentSettingsSection, which OptionsMenu reads to decide whether to
 * intercept navigation. Each branch then logs page metrics and returns a view: an inflated layout,
 * a view shared through AppContext, or one built by a helper view class. The preferences branch
 * binds the stored booleans "3G" and "3GMessage", and on phones onResume reloads them. onStop
 * clears the section unless the settings say to keep it. Links inside the browser-based pages
 * return through onLinkClicked, which reopens help, privacy or terms through AppContext.
 */
package com.taldelin.support.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.fragments.CreateUserFragment;
import com.taldelin.login.FontManager;
import com.taldelin.login.NetworkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ContentState;
import com.taldelin.support.ParentalDialogs;
import com.taldelin.support.SeriesPassHolder;
import com.taldelin.views.HelpView;
import com.taldelin.views.SeriesPassView;
import com.taldelin.views.VersionView;

public class SettingsDetailFragment extends Fragment implements View.OnTouchListener, SettingsBrowserView.LinkListener{
      @SuppressWarnings("unused")
    private static final String TAG = "SettingsDetailFragment";
    /**
     * Index into settings; it selects the one entry this fragment displays.
     */
    private int position;
    /**
     * The warning checkbox, assigned only in the preferences branch. onResume on phones uses it.
     */
    private CheckBox threeGCheckBox;
    /**
     * Assigned only on phones in the preferences branch.
     */
    private TextView threeGText;
    private String settings[];

    @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          final Bundle args = getArguments();
          // Arguments are required; position defaults to 0 when absent.
          position = args.getInt("POSITION", 0);
          settings = args.getStringArray("SETTINGS_CONTENT");
    }

    @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // With no container there is nothing to attach to, so the fragment supplies no view.
        if (container == null) {
            return null;
        }

        // The section is cleared first, so any path that sets none leaves it null. These paths are
        // sign-in/out, help while offline, and an unmatched entry.
        AppState.getInstance().currentSettingsSection = null;
        // Titles are tested in order and the first match wins; an entry matching none returns
        // null.
        if (settings[position].equalsIgnoreCase(getString(R.string.settings_signin_signout))) {
            final View view = inflater.inflate(R.layout.sign_in_sign_out, container, false);
            final TextView userName = (TextView)view.findViewById(R.id.title);
            final String name = AppContext.getInstance().getUserName();
            userName.setText(name, TextView.BufferType.SPANNABLE);

            final TextView signOutLogo = (TextView)view.findViewById(R.id.signOutLogo);
            AppState.getInstance().selectedSettingTitle = settings[position];
            if (AppSettings.getInstance().isLoggedIn()) {
                signOutLogo.setVisibility(View.VISIBLE);
            } else {
                signOutLogo.setVisibility(View.INVISIBLE);
            }

            signOutLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (NetworkUtils.isConnected()) {
                        openSignOut();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.an_internet_connection_is_needed), Toast.LENGTH_SHORT).show();
                    }
                    // The metrics action is logged whether or not the sign-out screen opened.
                    PageMetrics.trackAction(getString(R.string.m_settings_signin_button), getString(R.string.m_settings));
                }
            });

            AppState.getInstance().currentSettingsSection = null;
            // A null subtype logs the plain settings page name.
            this.trackPage(null);


            return view;

        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_go_profile))) {

            // Before showing the profile editor, any live PIN setup and parental-control setup are
            // reset.
            if (KidsPinSetup.getInstance() != null) {
                KidsPinSetup.getInstance().reset();
            }
            if (ParentalControlSetUp.getInstance() != null) {
                ParentalControlSetUp.getInstance().reset();
            }

            final View fragmentView = inflater.inflate(R.layout.update_user, container, false);
            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            final CreateUserFragment updateUserFragment = new CreateUserFragment();
            final Bundle b = new Bundle();
            b.putInt("pageName", 14);
            updateUserFragment.setArguments(b);
            updateUserFragment.setProfileListener(((SettingsFragmentActivity)getActivity()).profileListener);

            // The editor is a child fragment added to the inflated view's fragmentcontainer.
            // commit schedules the transaction, so the child appears after this method returns.
            fragmentTransaction.add(fragmentView.findViewById(R.id.fragmentcontainer).getId(), updateUserFragment).commit();
            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.GoProfile;
            trackPage(getString(R.string.m_settings_go_profile));

            return fragmentView;

        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_access_pin))) {
            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.AccessPin;
            this.trackPage(getString(R.string.m_settings_access_pin));
            // The access-PIN and parental-control views are supplied by AppContext rather than
            // inflated here.
            return AppContext.getInstance().getAccessPinView();
        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_parental_control))) {
            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.ParentalControl;
            this.trackPage(getString(R.string.m_settings_parental_control));
            return AppContext.getInstance().getParentalControlView();
        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_series_pass))) {
            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.SeriesPass;
            this.trackPage(getString(R.string.m_settings_series_pass));
            return new SeriesPassView(getActivity()).createView();
        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_preferences))) {
            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.Preferences;
            this.trackPage(getString(R.string.m_settings_preferences));
            final View view = inflater.inflate(R.layout.preferences, container, false);

            final LinearLayout viewGroup = (LinearLayout)view.findViewById(R.id.root_layout);
            // Giving the root a listener makes it clickable, so touches on its blank area are
            // consumed here instead of reaching views underneath.
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {}
            });

            // Both preferences default to true when they have never been stored.
            boolean streamOnThreeG = PreferenceStore.getBoolean("3G", true);
            threeGCheckBox = (CheckBox)viewGroup.findViewById(R.id.warn_three_g);
            final boolean shouldWarn = PreferenceStore.getBoolean("3GMessage", true);
            threeGCheckBox.setChecked(shouldWarn);

            threeGCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                    // A disabled box (Wi-Fi only on phones) is unchecked for show only.
                    if (compoundButton.isEnabled()) {
                        PreferenceStore.putBoolean("3GMessage", isChecked);
                    }
                }
            });

            // Off phones, a second checkbox writes "3G" and mirrors its value onto the warning
            // box. That triggers the warning listener, which also stores the value. For example,
            // unchecking it stores "3G" false, unchecks the warning box, and stores "3GMessage"
            // false. The local variable shadows the field, hence SettingsDetailFragment.this.
            if (!AppSettings.getInstance().isPhone()) {

                final CheckBox threeGCheckBox = (CheckBox)viewGroup.findViewById(R.id.allow_three_g);
                threeGCheckBox.setChecked(streamOnThreeG);

                threeGCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                        PreferenceStore.putBoolean("3G", isChecked);
                        SettingsDetailFragment.this.threeGCheckBox.setChecked(isChecked);
                    }
                });
            } else {

                // On phones the row shows a text label instead of a checkbox. It reads wifi_only
                // when "3G" is false and three_g otherwise.
                threeGText = (TextView)viewGroup.findViewById(R.id.preference_option);
                threeGText.setTypeface(FontManager.getDefaultTypeface());
                threeGText.setText(getResources().getString(R.string.three_g));
                if (!streamOnThreeG) {
                    threeGText.setText(getResources().getString(R.string.wifi_only));
                }

                final RelativeLayout relativeLayout = (RelativeLayout)viewGroup.findViewById(R.id.RelativeLayout02);
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The picker receives 1 when "3G" is true and 0 when it is false.
                        int fromWhere = 1;
                        if (!PreferenceStore.getBoolean("3G", true)) {
                            fromWhere = 0;
                        }
                        PhoneNavigator.openOptionPicker(getActivity(), fromWhere, null, "Video Playback");
                    }
                });
            }

            // Fills the container in both directions.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        } else if (settings[position].equalsIgnoreCase(getString(R.string.settings_help))) {

            // While offline, help shows a toast and returns null, leaving the section null.
            if (!NetworkUtils.isConnected()) {
                Toast.makeText(HBOApplication.getAppContext().getApplicationContext(), getString(R.string.an_internet_connection_is_needed), Toast.LENGTH_SHORT).show();
                return null;
            }

            AppState.getInstance().currentSettingsSection = AppState.SettingsSection.Help;
            this.trackPage(getString(R.string.m_settings_help));
            // Uses the same id 18 that onLinkClicked passes when help is opened from a link.
            ContentState.getInstance().pageId  = String.valueOf(18);
            // Resets the help page to its first index.
            ContentState.getInstance().pageIndex = 0;
            return new HelpView(getActivity()).createView();
		} else if (settings[position].equalsIgnoreCase(getString(R.string.settings_privacy_policy))) {
			
			AppState.getInstance().currentSettingsSection = AppState.SettingsSection.PrivacyPolicy;
			this.trackPage(getString(R.string.m_settings_privacy_policy));
			final SettingsBrowserView webFragment = new SettingsBrowserView();
			// Links in the page are routed back to onLinkClicked.
			webFragment.setLinkListener(this);
			// Browser pages use 20 for privacy, 22 for terms and 21 for legal. onLinkClicked
			// passes the same 20 and 22 when it reopens privacy and terms.
			return webFragment.createView(getActivity(), 20, settings[position]);
		} else if (settings[position].equalsIgnoreCase(getString(R.string.settings_server_offset))) { 
        // This branch sets the section but logs no page metrics.
        AppState.getInstance().currentSettingsSection = AppState.SettingsSection.ServerOffset;
		return new ServerOffsetView().createView(inflater, container, getActivity());
		} else if (settings[position].equalsIgnoreCase(getString(R.string.settings_terms_of_use))) {
			
			AppState.getInstance().currentSettingsSection = AppState.SettingsSection.TermsofUse;
			this.trackPage(getString(R.string.m_settings_terms_of_use));
			
			final SettingsBrowserView webFragment = new SettingsBrowserView();
			webFragment.setLinkListener(this);
			return webFragment.createView(getActivity(), 22, settings[position]);
		} else if (settings[position].equalsIgnoreCase(getString(R.string.settings_legal))) {
			
			AppState.getInstance().currentSettingsSection = AppState.SettingsSection.LegalNotices;
			this.trackPage(getString(R.string.m_settings_legal_notice));
			final SettingsBrowserView webFragment = new SettingsBrowserView();
			webFragment.setLinkListener(this);
			return webFragment.createView(getActivity(), 21, settings[position]);
		} else if (settings[position].equalsIgnoreCase(getString(R.string.settings_version))) { 
        AppState.getInstance().currentSettingsSection = AppState.SettingsSection.Version;
		final View view = new VersionView(getActivity());
		this.trackPage(getString(R.string.m_settings_version));
			return view;
		} else {
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Closes a showing parental dialog on a configuration change, but only while the
		// parental-control section is current.
		if (AppState.getInstance().currentSettingsSection == AppState.SettingsSection.ParentalControl) {
			
			if (ParentalDialogs.getInstance().dialog != null && ParentalDialogs.getInstance().dialog.isShowing()) {
				ParentalDialogs.getInstance().dialog.dismiss();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Once the section is cleared, OptionsMenu stops checking it for unsaved changes.
		if (!AppSettings.getInstance().isSettingsSectionRetained()) {
			AppState.getInstance().currentSettingsSection = null;
		}
	}

	@Override
	public void onResume() {
		
		// The picker may have changed "3G", so the phone preferences row is reread. Wi-Fi only
		// disables and then unchecks the warning, which keeps its stored value. This relies on the
		// preferences branch having created threeGText and threeGCheckBox.
		if (AppSettings.getInstance().isPhone() && settings[position].equalsIgnoreCase(getString(R.string.settings_preferences))) {
			boolean streamOnThreeG = PreferenceStore.getBoolean("3G", true);

			threeGText.setText(getResources().getString(R.string.three_g));
			final boolean shouldWarn = PreferenceStore.getBoolean("3GMessage", true);
			threeGCheckBox.setChecked(shouldWarn);
			// The box is re-enabled on each resume, so switching back to 3G lets it show and save
			// the warning again.
			threeGCheckBox.setEnabled(true);
			if (!streamOnThreeG) {
				threeGText.setText(getResources().getString(R.string.wifi_only));
				// Disabling must come before unchecking. In the reverse order, the still-enabled
				// box's listener would store false into "3GMessage".
				threeGCheckBox.setEnabled(false);
				threeGCheckBox.setChecked(false);

			}
		}

		if (AppSettings.getInstance().isPhone() && settings[position].equalsIgnoreCase(getString(R.string.settings_series_pass))) {
		    // On phones, the series-pass list is refreshed on every resume; SeriesPassHolder's
		    // adapter must exist by then.
		    SeriesPassHolder.getInstance().adapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch while the shared touch blocker is active.
		return AppContext.getInstance().touchBlocker.isBlocking();
	}
	
	/**
	 * Reports a settings page view to metrics.
	 */
	private void trackPage(final String subtype) {
		// For example, subtype "X" produces page name "<settings>|X" plus a subtype entry; a null
		// subtype sends only the page type and the bare settings name.
		final Bundle pageMetricsInfo = new Bundle();
		pageMetricsInfo.putString("Metrics_PageType", getString(R.string.m_settings));
		if (subtype != null) {
			pageMetricsInfo.putString("Metrics_PageSubType", subtype);
			pageMetricsInfo.putString("Metrics_PageName", new StringBuilder(getString(R.string.m_settings)).append("|").append(subtype).toString());
		} else {
			pageMetricsInfo.putString("Metrics_PageName", getString(R.string.m_settings));
		}
		MetricsTracker.logPage(pageMetricsInfo);

	}
	
	private void openSignOut() {
		// Opens the login activity with loginType "signOutUser".
		final Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("loginType", "signOutUser");
		getActivity().startActivity(intent);
	}
	
	@Override
	public void onLinkClicked(String text, int fragmentId) {
		// The fragment id is recorded as firstFragmentTag only when getBackStackEntryCount() reports zero or fewer.
		if(AppContext.getInstance().getFragmentManager() != null){
			if(AppContext.getInstance().getFragmentManager().getBackStackEntryCount() <= 0){
				AppContext.getInstance().firstFragmentTag = String.valueOf(fragmentId);
			}
		}
		// The link text is tested with contains in the order privacy, help, terms, and the first
		// match wins. Text matching none only affects firstFragmentTag. Each match passes the
		// position AppContext reports for that section title, together with the section's page id.
		if (text.contains(getString(R.string.c_privacy))) {
			int position = AppContext.getInstance().getSettingPosition(getString(R.string.settings_privacy_policy));
			AppContext.getInstance().openSetting(position, String.valueOf(20));
		} else if (text.contains(getString(R.string.c_help))) {
			int position = AppContext.getInstance().getSettingPosition(getString(R.string.settings_help));
			AppContext.getInstance().openSetting(position, String.valueOf(18));
		}
		else if (text.contains(getString(R.string.c_terms))) {
			int position = AppContext.getInstance().getSettingPosition(getString(R.string.settings_terms_of_use));
			AppContext.getInstance().openSetting(position, String.valueOf(22));
		}
	}
	
}
