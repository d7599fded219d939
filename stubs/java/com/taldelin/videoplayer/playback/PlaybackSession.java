package com.taldelin.videoplayer.playback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.net.URI;

/**
 * Stand-in for the DRM licence engine behind a playback session. It holds no licence and grants
 * none: a protected stream (any adaptive stream: Smooth, HLS or DASH manifest) makes the session
 * ask for a licence, and every acquisition or renewal is refused with the engine's
 * "Intent.NO_LICENSE" broadcast, so that the app's own no-licence handling runs. Only content
 * that carries no protection, a plain progressive file (URL path ending in ".mp4"), is handed on
 * as a content URI. Callbacks arrive on the main looper.
 */
public class PlaybackSession {
	private static final String TAG = "PlaybackSession";

	private final Activity activity;
	private final String streamUrl;
	private final Handler handler;
	private volatile PlaybackListener listener;
	private String tkey;

	public PlaybackSession(Activity activity, String streamUrl) {
		this.activity = activity;
		this.streamUrl = streamUrl;
		handler = new Handler(activity.getMainLooper());
	}

	public void setTkey(String tkey) {
		this.tkey = tkey;
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void start() {
		// The outcome is posted, so a listener set before the post runs still gets it; with none
		// set, nothing is reported.
		handler.post(() -> {
			PlaybackListener current = listener;
			if (current == null) {
				return;
			}
			if (streamUrl == null || streamUrl.isEmpty()) {
				current.onInitFailed();
			} else if (isUnprotected()) {
				current.onContentUri(URI.create(streamUrl));
			} else {
				current.onLicenseRequired();
			}
		});
	}

	public void acquireLicense() {
		refuseLicense();
	}

	public void renewLicense() {
		refuseLicense();
	}

	/** Nothing is being decrypted, so there is nothing to hold or clear. */
	public void suspend() {
	}

	public void reset() {
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
	}

	private boolean isUnprotected() {
		String path = Uri.parse(streamUrl).getPath();
		// For base/streams/PK.mp4?duration=120 the path is /streams/PK.mp4, so the query never
		// hides the suffix.
		return path != null && path.toLowerCase().endsWith(".mp4");
	}

	private void refuseLicense() {
		Log.w(TAG, "no licence for " + tkey);
		activity.sendBroadcast(new Intent("Intent.NO_LICENSE").setPackage(activity.getPackageName()));
	}
}
