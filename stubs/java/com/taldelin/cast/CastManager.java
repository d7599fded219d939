/*
 * One shared instance answers every query with false.
 */
package com.taldelin.cast;

/**
 * Stand-in for the cast SDK's device discovery: no cast device is ever found.
 */
public class CastManager {
	private static final CastManager INSTANCE = new CastManager();

	public static CastManager getInstance() {
		return INSTANCE;
	}

	public boolean isDeviceAvailable() {
		return false;
	}

	public boolean isCasting() {
		return false;
	}
}
