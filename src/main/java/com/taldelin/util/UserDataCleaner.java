/*
 * Signs the user out locally by writing nulls to the stored user keys, clearing the session and
 * resetting AppSettings, then saving the settings.
 */
package com.taldelin.util;

import com.taldelin.HBOApplication;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;

/**
 * Wipes the signed-in user's data: stored token, keys, PIN and ratings, and the session.
 */
public class UserDataCleaner {
	private static final String[] USER_KEYS = { "token", "expirationTime", "userTkey", "masterTkey", "masterPin",
			"SubMovies", "SubTVShows", "PrimaryMovies", "PrimaryTVShows", "selectedAffliateCode", "hasSubAccounts" };

	public void clear() {
		PreferenceStore.putStrings(HBOApplication.getAppContext(), USER_KEYS, new String[USER_KEYS.length]);
		UserSession.getInstance().clearSession();
		AppSettings.getInstance().clear();
		// Set after clear and before save, so the saved settings carry no PIN requirement.
		AppSettings.getInstance().setPinRequired(false);
		AppSettings.getInstance().save();
	}
}
