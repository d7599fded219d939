/*
 * One process-wide flag, read and written directly without an instance.
 */
package com.taldelin.tablet.playback;

/**
 * Whether a player is active on the tablet product card; closing the card or the watchlist
 * clears it.
 */
public class PlayerState {
	public static boolean isActive;
}
