/*
 * Holds the one shared state of the settings screen: the list pane fills in context, settingsItems
 * and the views, and the detail pane reads them back through getInstance(). Selecting an entry,
 * directly or through openSetting() from another page's link, replaces the fragment in the
 * settings_detail container with a new SettingsDetailFragment. That fragment gets the position and
 * the whole entry array as arguments. context must be set to the hosting FragmentActivity before
 * any method that inflates views, reads strings or reaches the fragment manager. The sign-in text
 * comes from AppSettings and UserSession.
 */
package com.taldelin.support;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.data.UserSession;
import com.taldelin.support.views.KidsPinSetup;
import com.taldelin.support.views.ParentalControlSetUp;
import com.taldelin.support.views.SettingsDetailFragment;

/**
 * State of the settings screen shared by its list and detail panes: the entries, the views the
 * panes update, and the switching of the detail pane.
 */
public class AppContext {
	private static AppContext instance;

	/** The settings activity (a FragmentActivity hosting both panes). */
	public Context context;
	public String[] settingsItems;
	public TextView titleView;
	public TextView signInIndicator;
	/** Progress shown while the footer's sign-out runs. */
	public View signOutProgress;
	public String firstFragmentTag;
	public boolean trackSelectedSetting = true;
	public final TouchBlocker touchBlocker = new TouchBlocker();

	public static AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	public String getUserName() {
		// Signed-out users get "" without any lookup of the account info, and a null account name
		// also becomes "", so callers never receive null.
		if (!AppSettings.getInstance().isLoggedIn()) {
			return "";
		}
		String name = UserSession.getInstance().getAccountInfo().getUserName();
		return name == null ? "" : name;
	}

	public CharSequence getSignInStatusText() {
		if (AppSettings.getInstance().isLoggedIn()) {
			return context.getString(R.string.signed_in_as, getUserName());
		}
		return context.getString(R.string.not_signed_in);
	}

	public View getAccessPinView() {
		return new KidsPinSetup().createView(context);
	}

	public View getParentalControlView() {
		return new ParentalControlSetUp().createView(context, context.getString(R.string.settings_parental_control));
	}

	public FragmentManager getFragmentManager() {
		// The cast throws ClassCastException unless context is a FragmentActivity.
		return ((FragmentActivity) context).getSupportFragmentManager();
	}

	/** The index of the entry with this label, -1 when it is not listed. */
	public int getSettingPosition(String label) {
		// The null check sits in the loop condition, so before settingsItems is set the method
		// falls straight through to -1. Matching ignores case, and with duplicates the first index
		// wins: {"Help", "help"} searched for "HELP" gives 0.
		for (int i = 0; settingsItems != null && i < settingsItems.length; i++) {
			if (settingsItems[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	/** Opens an entry from a link in another page; pageId names the page it shows. */
	public void openSetting(int position, String pageId) {
		// -1 is what getSettingPosition() returns for an unlisted label, so an unknown link
		// changes neither the page id nor the pane.
		if (position != -1) {
			// The page id goes into ContentState before the transaction, so it is already in place
			// when the new detail fragment is created.
			ContentState.getInstance().pageId = pageId;
			selectItem(position);
		}
	}

	/** Shows the entry at position in the detail pane. */
	public void selectItem(int position) {
		SettingsDetailFragment fragment = new SettingsDetailFragment();
		Bundle args = new Bundle();
		args.putInt("POSITION", position);
		args.putStringArray("SETTINGS_CONTENT", settingsItems);
		fragment.setArguments(args);
		// replace() removes whatever detail fragment was showing, and commit() schedules the
		// change rather than running it at once.
		getFragmentManager().beginTransaction().replace(R.id.settings_detail, fragment).commit();
	}

	/**
	 * Called for the server entries (settings_server, settings_chromecast_server), which are not
	 * listed: the code gives them no options, so there is nothing to open.
	 */
	public void openServerOptions(Context context, View view, String label) {
	}

	/** Consumed touches of the detail pane while a blocking operation runs. */
	public static class TouchBlocker {
		public boolean blocking;

		public boolean isBlocking() {
			return blocking;
		}
	}
}
