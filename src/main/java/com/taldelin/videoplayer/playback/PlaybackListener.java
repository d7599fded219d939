/*
 * Five callbacks with no return values; only onContentUri carries data, the URI the session wants
 * opened.
 */
package com.taldelin.videoplayer.playback;

import java.net.URI;

/**
 * What a playback session reports: the content to open, a licence it needs, or a failure.
 */
public interface PlaybackListener {
	void onInitFailed();

	void onLicenseRequired();

	void onLicenseExpired();

	void onLicenseMissing();

	void onContentUri(URI uri);
}
