/*
 * Removes the files a signed-out user left in the downloader's data directory, and drops session
 * caches. start() decides on the calling thread whether there is work and reports onSkipped or
 * onStarted there. It then deletes the files on a background thread and reports onCompleted on the
 * main thread. clean() empties ImageCache and AppContainer directly.
 */
package com.taldelin.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.taldelin.cache.ImageCache;
import com.taldelin.data.AppContainer;
import com.taldelin.login.ImageDownloader;

import java.io.File;

/**
 * Cleans up what a session leaves behind. At launch it removes the files downloaded for a user who
 * is no longer signed in (the provider logo); clean() drops the session's cached images and
 * product.
 */
public class SessionCleaner {

	/** Progress of the launch clean-up, reported on the main thread. */
	public interface Listener {
		void onSkipped();

		void onStarted();

		void onCompleted();

		void onResponse(int responseType, Bundle payLoad);
	}

	private final Listener listener;

	public SessionCleaner(Listener listener) {
		this.listener = listener;
	}

	public SessionCleaner() {
		this(null);
	}

	/** Reports onSkipped when there is nothing to remove; otherwise removes it off the main thread. */
	public void start() {
		final File[] files = ImageDownloader.getDataDir().listFiles();
		// Skips when a user is signed in, when the directory cannot be listed (listFiles gives
		// null), or when it holds no files.
		if (AppSettings.getInstance().isLoggedIn() || files == null || files.length == 0) {
			listener.onSkipped();
			return;
		}
		listener.onStarted();
		final Handler handler = new Handler(Looper.getMainLooper());
		// The file list is taken before the thread starts, so files added later are left alone;
		// completion is posted through the main-looper handler so the listener can touch views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					file.delete();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted();
					}
				});
			}
		}).start();
	}

	/** Drops the cached images and product of the session. */
	public void clean() {
		ImageCache.getInstance().clear();
		AppContainer.getInstance().clear();
	}
}
