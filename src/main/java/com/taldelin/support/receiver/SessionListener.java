/*
 * Receives the noisy-audio and screen-off broadcasts named in its public filter, which the
 * constructor fills, and turns them into calls on one Callback; register it with that filter after
 * setCallback so no broadcast is lost.
 */
package com.taldelin.support.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Asks the player to pause when the audio is about to become noisy (headphones unplugged) and to
 * stop when the screen goes off.
 */
public class SessionListener extends BroadcastReceiver {

	public interface Callback {
		void onPauseRequested();

		void onStopRequested();
	}

	public final IntentFilter filter = new IntentFilter();
	private Callback callback;

	public SessionListener() {
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a callback the broadcast is ignored.
		if (callback == null) {
			return;
		}
		// Any other action that reaches this receiver triggers neither call.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			callback.onPauseRequested();
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			callback.onStopRequested();
		}
	}
}
