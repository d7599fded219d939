/*
 * Builds the settings menu list from the names in AppContext's settingsItems, with an optional
 * header that shows sign-in status and a sign-out link, and an optional footer with a sign-in or
 * sign-out button. A row tap turns the list position back into an index into settingsItems and
 * ignores rows that need a sign-in or a cast device that is not available. Otherwise it opens
 * server options, shows the external playback URL dialog, or asks AppContext to select the item,
 * confirming first when the open page reports unsaved changes.
 */
package com.taldelin.support.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.cast.CastManager;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.ThemeHelper;
import com.taldelin.logging.Logger;
import com.taldelin.login.AccountNavigator;
import com.taldelin.login.NetworkUtils;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.activities.ParentalControlsMaintenanceView;
import com.taldelin.support.adapters.SettingsAdapter;

import java.io.File;

public class SettingsTitleFragment extends ListFragment
{
	private static final String			TAG	= "SettingsTitleFragment";

	/**
	 * Set only by createFooterView, so it exists only when the sign-in footer is enabled; onResume
	 * checks that same setting before using it.
	 */
	private Button						signInButton;
	
	/**
	 * Receives the result of the dialog started by showPlaybackUrlDialog; action 31 is the only id
	 * acted on, and a dismissed or cancelled dialog leaves the stored URL unchanged.
	 */
	private ActionListener dialogListener = new ActionListener()
	{
		@Override
		public void onActionDismissed(int actionId)
		{
		}

		@Override
		public void onActionConfirmed(int actionId, View actionView)
		{
			switch (actionId)
			{
			case 31:
				// The confirmed view holds the dialog's text field, whose text is saved as the
				// playback URL as typed, empty or not.
				if (actionView != null)
				{
					EditText edittext = (EditText) actionView.findViewById(R.id.text);
					String url = edittext.getText().toString();
					AppSettings.getInstance().setExternalPlaybackUrl(url);
				}
				break;
			default:
				Logger.debug("SettingsTitleFragment", "default reached in AlertListener: " + actionId);
			}
		}

		@Override
		public void onActionCancelled(int actionId)
		{
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The list view is new each time the activity is created, restored or not, so the header,
		// footer and adapter are added every time.
		if (AppSettings.getInstance().isHeaderEnabled())
		{
			// A header shifts every row down by one position, which onListItemClick undoes.
			this.getListView().addHeaderView(createHeaderView());
		}

		if (ThemeHelper.getInstance().isDarkTheme())
		{
			this.getListView().setBackgroundColor(Color.BLACK);
		}

		if (AppSettings.getInstance().isSignInFooterEnabled())
		{
			this.getListView().addFooterView(createFooterView());
		}
		this.getListView().setHorizontalScrollBarEnabled(false);
		this.getListView().setVerticalScrollBarEnabled(false);
		this.getListView().setSelector(android.R.color.transparent);
		this.getListView().setCacheColorHint(Color.argb(0, 0, 0, 0));
		// The adapter shows the same settingsItems array that onListItemClick indexes, so row
		// order and array order match.
		setListAdapter(new SettingsAdapter(getActivity(), AppContext.getInstance().settingsItems));
	}

	@Override
	public void onResume()
	{
		// Turns the button back on after the footer's sign-in handler disabled it before opening
		// sign-in.
		if (AppSettings.getInstance().isSignInFooterEnabled())
		{
			signInButton.setEnabled(true);
		}

		super.onResume();
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id)
	{
		// Turns the list position into an array index: with a header, tapping the header gives 0,
		// which becomes -1 and is skipped, while tapping the first setting gives 1, which becomes
		// index 0.
		if (this.getListView().getHeaderViewsCount() > 0)
		{
			position--;
		}
		if (position != -1 && AppContext.getInstance().settingsItems != null)
		{
			String position_name = AppContext.getInstance().settingsItems[position];
			
			// The cast server row does nothing while no cast device is available.
			if ( position_name.equals(getString(R.string.settings_chromecast_server) ) && ! CastManager.getInstance().isDeviceAvailable() )
				return;

			// Every row except the plain server row is recorded here, before the sign-in check
			// below, so a row that is then blocked is still recorded.
			if (AppContext.getInstance().trackSelectedSetting && !position_name.equals(getString(R.string.settings_server)))
			{
				AppState.getInstance().selectedSetting = position_name;
			}

			if (position_name.equals(getString(R.string.settings_server)) || position_name.equals(getString(R.string.settings_chromecast_server)) )
			{
				AppContext.getInstance().openServerOptions(getActivity(), view, position_name);
			}
			else if (!AppSettings.getInstance().isLoggedIn()
					&& (position_name.equals(getString(R.string.settings_go_profile)) || position_name.equals(getString(R.string.settings_access_pin)) || position_name.equals(getString(R.string.settings_parental_control)) || position_name.equals(getString(R.string.settings_series_pass))))
			{
				// Profile, access PIN, parental control and series pass rows do nothing while
				// signed out.
				return;
			}
			else
			{
				// The playback URL row opens a dialog instead of a page, so it never goes through
				// the unsaved-changes check.
				if (position_name.equals(getString(R.string.external_Playback_url)))
				{
					showPlaybackUrlDialog();
					return;
				}

				// With unsaved changes, selectItem runs only if the user answers Yes in
				// confirmLeavePage.
				if (hasUnsavedChanges())
				{
					confirmLeavePage(position);
				}
				else
				{
					AppContext.getInstance().selectItem(position);
				}
			}
		}
	}

	private View createHeaderView()
	{
		View main;
		main = LayoutInflater.from(getActivity()).inflate(R.layout.settings_support, null);

		TextView signOutLogo = (TextView) main.findViewById(R.id.signOutLogo);
		ImageView bottom_line = (ImageView) main.findViewById(R.id.bottom_line);

		bottom_line.setVisibility(View.GONE);
		// The sign-out link's visibility is fixed when the header is built, so it follows the
		// sign-in state as of the last onActivityCreated.
		if (AppSettings.getInstance().isLoggedIn())
		{
			signOutLogo.setVisibility(View.VISIBLE);
		}
		else
		{
			signOutLogo.setVisibility(View.GONE);
		}

		signOutLogo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a connection, sign-out is not started and a short toast is shown.
				if (NetworkUtils.isConnected())
					startSignOut();
				else
					Toast.makeText(getActivity(), getActivity().getString(R.string.an_internet_connection_is_needed), Toast.LENGTH_SHORT).show();
			}
		});

		// The title view is kept on AppContext, replacing any view stored by an earlier header,
		// and is given the current sign-in status text.
		AppContext.getInstance().titleView = (TextView) main.findViewById(R.id.title);
		AppContext.getInstance().titleView.setTextSize(12);
		AppContext.getInstance().titleView.setTextColor(Color.WHITE);
		AppContext.getInstance().titleView.setText(AppContext.getInstance().getSignInStatusText(), TextView.BufferType.SPANNABLE);
		return main;
	}

	private View createFooterView()
	{
		View main;
		main = LayoutInflater.from(getActivity()).inflate(R.layout.settings_footer, null);
		AppContext.getInstance().signInIndicator = (TextView) main.findViewById(R.id.signin_indicator);

		signInButton = (Button) main.findViewById(R.id.signin_btn);
		main.setVisibility(View.VISIBLE);

		// The label defaults to sign in and is replaced with sign out below when logged in.
		signInButton.setText(getString(R.string.menu_item_sign_in));

		if (AppSettings.getInstance().isLoggedIn())
		{
			signInButton.setText(getString(R.string.menu_item_sign_out));

			ImageView affiliateLogo = (ImageView) main.findViewById(R.id.affiliatelogo);
			// The path joins the external storage root, the app's package cache folder and
			// Data/AffiliateLogo; the logo is shown only when that file exists, otherwise the
			// image view keeps its layout default.
			String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + String.format("/Android/data/%s/cache/", AppSettings.getInstance().getAppPackageName()) + "/Data" + "/AffiliateLogo";
			File affiliateLogoImage = new File(filename);
			if (affiliateLogoImage.exists())
			{
				Bitmap bmImg = BitmapFactory.decodeFile(filename);
				affiliateLogo.setImageBitmap(bmImg);
			}
		}

		AppContext.getInstance().signInIndicator.setText(AppContext.getInstance().getSignInStatusText(), TextView.BufferType.SPANNABLE);
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppSettings.getInstance().isLoggedIn())
				{
					// Signed in and online, sign-out goes through AccountNavigator, which is
					// handed the button; offline, a toast is shown and the button is set enabled
					// so the tap can be retried.
					if (NetworkUtils.isConnected())
						AccountNavigator.signOut(getActivity(), AppContext.getInstance().signOutProgress, signInButton);
					else
					{
						Toast.makeText(getActivity(), getActivity().getString(R.string.an_internet_connection_is_needed), Toast.LENGTH_SHORT).show();
						signInButton.setEnabled(true);
					}
				}
				else
				{
					// Disabled so repeated taps cannot open sign-in twice. It is re-enabled when
					// this fragment next passes through onResume().
					signInButton.setEnabled(false);
					PageMetrics.trackAction(HBOApplication.getInstance().getString(R.string.m_settings_signin_button), HBOApplication.getInstance().getString(R.string.m_sign_up));
					PhoneNavigator.openSignIn(getActivity(), null, null);
				}
			}
		});
		return main;
	}

	// True when the settings page currently shown has changes that were not saved.
	private boolean hasUnsavedChanges()
	{
		// No current section, or any section other than the three below, counts as saved.
		boolean unsaved = false;
		AppState.SettingsSection pageType = AppState.getInstance().currentSettingsSection;

		if (pageType != null)
			switch (pageType)
			{
				case GoProfile:
					// This case casts the host activity, so in this section the fragment must be
					// hosted by a SettingsFragmentActivity.
					unsaved = (((SettingsFragmentActivity) getActivity()).hasUnsavedProfileChanges());
					break;
				case AccessPin:
					// A null setup instance means that page is not present, which counts as no
					// unsaved changes.
					unsaved = ((KidsPinSetup.getInstance() != null) && (KidsPinSetup.getInstance().hasUnsavedChanges()));
					break;
				case ParentalControl:
					// Parental control counts as unsaved if either its maintenance view or its
					// setup page reports changes.
					unsaved = ((ParentalControlsMaintenanceView.hasUnsavedChanges()) || ((ParentalControlSetUp.getInstance() != null) && (ParentalControlSetUp.getInstance().hasUnsavedChanges())));
					break;
				default:
					break;
			}

		return unsaved;
	}

	private void confirmLeavePage(final int position)
	{
		// Built on AppContext's context; Yes selects the index worked out in onListItemClick, and
		// Cancel only closes the dialog so the current page stays.
		new AlertDialog.Builder(AppContext.getInstance().context).setMessage(AppContext.getInstance().context.getString(R.string.your_changes_has_not_been_saved_do_want_to_leave_this_page)).setPositiveButton(AppContext.getInstance().context.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				AppContext.getInstance().selectItem(position);
			}
		}).setNegativeButton(AppContext.getInstance().context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	private void startSignOut()
	{
		// The header link signs out by starting LoginActivity with loginType set to signOutUser,
		// unlike the footer button, which calls AccountNavigator.
		Intent myIntent = new Intent(getActivity(), LoginActivity.class);
		myIntent.putExtra("loginType", "signOutUser");
		getActivity().startActivity(myIntent);
	}

	private void showPlaybackUrlDialog()
	{
		// Runs action 31; the user's answer comes back to dialogListener, which saves the entered
		// URL.
		ActionRunner dialogRunner = new ActionRunner(getActivity(),dialogListener);
		dialogRunner.run(31);
	}
}
