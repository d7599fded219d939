/*
 * Receives the HDMI audio plug broadcast that its public filter matches and passes it to one
 * Callback: plug state 1 calls onHdmiConnected, and any other value calls onHdmiDisconnected.
 */
package com.taldelin.support.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tells the player when an HDMI output is plugged in or out.
 */
public class NetworkListener extends BroadcastReceiver {

	public interface Callback {
		void onHdmiConnected();

		void onHdmiDisconnected();
	}

	public final IntentFilter filter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before setCallback are dropped, not queued.
		if (callback == null) {
			return;
		}
		// A missing state extra reads as 0, so it counts as unplugged.
		if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
			callback.onHdmiConnected();
		} else {
			callback.onHdmiDisconnected();
		}
	}
}
