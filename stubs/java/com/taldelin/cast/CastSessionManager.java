/*
 * One shared instance; every query, including isCastingContent for any key, returns false.
 */
package com.taldelin.cast;

/**
 * Stand-in for the cast SDK's session: no cast device is ever found, so no session connects.
 */
public class CastSessionManager {
	private static final CastSessionManager INSTANCE = new CastSessionManager();

	public static CastSessionManager getInstance() {
		return INSTANCE;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isDialogShowing() {
		return false;
	}

	public boolean isCasting() {
		return false;
	}

	public boolean isCastingContent(String tkey) {
		return false;
	}
}
