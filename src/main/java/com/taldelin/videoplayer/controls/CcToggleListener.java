/*
 * PlayerView calls this as captions are switched on or off.
 */
package com.taldelin.videoplayer.controls;

/**
 * Told when the viewer turns closed captions on or off.
 */
public interface CcToggleListener {
	void onCcToggle(boolean enabled);
}
