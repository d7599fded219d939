/*
 * The event itself is never looked at.
 */
package com.taldelin.cast;

import android.view.KeyEvent;

/**
 * Stand-in for the cast SDK's volume-key handling: with no cast device, a key stays as handled
 * as the caller says it is.
 */
public class KeyEventHandler {
	public static boolean handleVolumeKey(KeyEvent event, boolean handled) {
		return handled;
	}
}
