/*
 * Runs downloads on a pool of three threads. fetch() checks ImageCache, downloads the image on a
 * miss and stores the result, then posts the caller's display Runnable to a handler, which reads
 * the bitmap back from the cache. A generation counter is read when a fetch starts and compared
 * when it ends. This lets clear() stop the display of everything queued before it without stopping
 * the downloads themselves.
 */
package com.taldelin.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.core.http.HttpRequester;
import com.taldelin.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread into ImageCache and shows them in their views.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static ImageLoader instance;

	/**
	 * At most three downloads run at once; further requests wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Bumped by clear(), so downloads started before it do not reach their views. */
	private volatile int generation;

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * Loads the image into the tile's imageView, also keeping it in the caller's map, and hides the
	 * tile's childProgressBar.
	 */
	public void load(final HashMap<String, Bitmap> bitmaps, final String url, final RelativeLayout tile, final int position) {
		fetch(url, new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageCache.getInstance().get(url);
				if (bitmap != null) {
					bitmaps.put(url, bitmap);
					((ImageView) tile.findViewById(R.id.imageView)).setImageBitmap(bitmap);
				} else {
					Logger.warn(TAG, "no image for tile " + position);
				}
				// The progress bar is hidden whether or not an image arrived, so a failed download
				// leaves an empty tile rather than a spinner.
				tile.findViewById(R.id.childProgressBar).setVisibility(View.GONE);
			}
		}, mainHandler);
	}

	/** Loads the image into the view on the given handler's thread and hides the progress bar. */
	public void load(final String url, final ImageView view, Handler handler, final ProgressBar progress) {
		fetch(url, new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageCache.getInstance().get(url);
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
				progress.setVisibility(View.GONE);
			}
		}, handler);
	}

	/** Forgets the downloads in flight: their results are still cached but no longer shown. */
	public void clear() {
		generation++;
	}

	private void fetch(final String url, final Runnable show, final Handler handler) {
		// Captured on the calling thread. If clear() runs before the download ends, the two values
		// differ and show is never posted; for example, started is 4 and generation is now 5.
		final int started = generation;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A cached URL skips the network, a null URL goes straight to the display step,
				// and the null result of a failed download is handed to the cache as is.
				if (url != null && ImageCache.getInstance().get(url) == null) {
					ImageCache.getInstance().put(url, download(url));
				}
				if (started == generation) {
					handler.post(show);
				}
			}
		});
	}

	/** The decoded image, or null when it cannot be fetched. Relative URLs are on the app's server. */
	private static Bitmap download(String url) {
		// Anything not starting with "http" (a test that also covers https) is treated as a path
		// on the base URL, so "/img/a.png" becomes the base URL followed by "/img/a.png".
		String address = url.startsWith("http") ? url : HttpRequester.getBaseUrl() + url;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				InputStream in = connection.getInputStream();
				// decodeStream returns null for data it cannot decode, which the display step
				// handles like a missing image.
				return BitmapFactory.decodeStream(in);
			} finally {
				// disconnect() runs even when reading or decoding throws.
				connection.disconnect();
			}
		} catch (IOException e) {
			Logger.warn(TAG, "image not loaded: " + address + " " + e);
			return null;
		}
	}
}
