/*
 * Process-wide slot for the player engine, null until PlayerInit fills it.
 */
package com.taldelin.videoplayer.engine;

import com.lanlaza.nexplayerengine.NexPlayer;

/**
 * Holds the one player engine of the process; PlayerInit creates it.
 */
public class PlayerHolder {
	/**
	 * Package-private so that PlayerInit can set it.
	 */
	static NexPlayer player;

	public static NexPlayer getPlayer() {
		return player;
	}

	public static boolean hasPlayer() {
		return player != null;
	}
}
