/*
 * Creates the engine once per process and leaves an existing one in place.
 */
package com.taldelin.videoplayer.engine;

import android.app.Activity;

import com.lanlaza.nexplayerengine.NexPlayer;

/**
 * Creates the process-wide player engine on the first play; later plays reuse it.
 */
public class PlayerInit {
	public static void init(Activity activity) {
		if (!PlayerHolder.hasPlayer()) {
			// Built on the application context, which outlives the activity.
			PlayerHolder.player = new NexPlayer(activity.getApplicationContext());
		}
	}
}
