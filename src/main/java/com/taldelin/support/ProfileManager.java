/*
 * Resets the signed-in profile held by UserSession, through one lazily created shared instance;
 * clear() changes the session's Profile object in place, so every holder of it sees the reset.
 */
package com.taldelin.support;

import com.taldelin.data.UserSession;

/**
 * The signed-in profile of the session.
 */
public class ProfileManager {
	private static ProfileManager instance;

	public static synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	/** Forgets the profile's name and kids setting. */
	public void clear() {
		UserSession.Profile profile = UserSession.getInstance().getProfile();
		profile.name = null;
		profile.kidsProfile = false;
	}
}
