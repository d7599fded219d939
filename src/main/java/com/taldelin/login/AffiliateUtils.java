/*
 * Reads the provider field of the session's current affiliate and turns a missing name into an
 * empty string, so callers can show it directly.
 */
package com.taldelin.login;

import com.taldelin.data.UserSession;

/**
 * Names the TV provider the user picked.
 */
public class AffiliateUtils {

	/** The chosen provider's name, "" before one is chosen. */
	public static String getProviderName() {
		String provider = UserSession.getInstance().getAffiliate().provider;
		return provider == null ? "" : provider;
	}
}
