/*
 * Lets subclasses show card images that stay correct through view recycling and scrolling.
 * bindImage() marks the view's ImageTag with the item index, then uses a cached bitmap if there is
 * one. Otherwise it shows the placeholder and calls fetchImage(). Between pauseLoading() and
 * resumeLoading(), fetchImage() parks each load by image id instead of running it. Each load's
 * handler drops results whose tag index has changed since the load began.
 */
package com.taldelin.support.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.support.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the card and list adapters: loads card images lazily into ImageCache through
 * ImageLoader, holds the loads back while the list scrolls, and shows a loaded image only if its
 * view still shows the item it was loaded for.
 */
public abstract class CardAdapterBase extends BaseAdapter {
	/** Loads asked for while paused, by image id; a newer one for the same image replaces the older. */
	private final Map<Integer, Runnable> pendingLoads = new LinkedHashMap<Integer, Runnable>();
	/**
	 * Set by pauseLoading() and cleared by resumeLoading(); it is read only when a load is
	 * requested.
	 */
	private boolean paused;

	/** Tag of a card image: its fixed id and the index of the item it shows now. */
	public static class ImageTag {
		public final int id;
		public int index;

		public ImageTag(int id, int index) {
			this.id = id;
			this.index = index;
		}
	}

	protected void fetchImage(final ImageView image, final String url, final ImageTag tag, final ProgressBar progress) {
		// For a null or empty URL, the default card is shown and nothing is loaded.
		if (url == null || url.length() == 0) {
			image.setImageBitmap(getDefaultBitmap());
			progress.setVisibility(View.GONE);
			return;
		}
		final int index = tag.index;
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void dispatchMessage(Message message) {
				// Example: a load starts for index 5, then the view is recycled and bindImage sets
				// its index to 12; the result for 5 is discarded instead of overwriting item 12's
				// image.
				if (tag.index == index) {
					super.dispatchMessage(message);
				}
			}
		};
		Runnable load = new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().load(url, image, handler, progress);
			}
		};
		if (paused) {
			// Putting an id that is already queued replaces its runnable, but the LinkedHashMap
			// keeps the id's original position in the order.
			pendingLoads.put(tag.id, load);
		} else {
			load.run();
		}
	}

	/** Shows the item's cached image, or the placeholder while the image is fetched; the tag now shows index. */
	protected void bindImage(ImageView image, ProgressBar progress, String url, int index) {
		// The view must already carry an ImageTag, or this cast fails.
		ImageTag tag = (ImageTag) image.getTag();
		tag.index = index;
		// A null URL goes straight to the default card; any other URL is looked up in ImageCache
		// with the URL itself as the key.
		Bitmap bitmap = url == null ? getDefaultBitmap() : ImageCache.getInstance().get(url);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
			progress.setVisibility(View.GONE);
		} else {
			image.setImageBitmap(getPlaceholderBitmap());
			progress.setVisibility(View.VISIBLE);
			fetchImage(image, url, tag, progress);
		}
	}

	protected Bitmap getPlaceholderBitmap() {
		return cachedBitmap("placeholder_card", R.drawable.placeholder_card);
	}

	/** Shown for an item without an image. */
	protected Bitmap getDefaultBitmap() {
		return cachedBitmap("default_card", R.drawable.default_card);
	}

	public void resumeLoading() {
		paused = false;
		// Runs a copy of the queued loads in insertion order, then empties the queue; paused is
		// cleared first, so nothing is queued again while they run.
		for (Runnable load : new ArrayList<Runnable>(pendingLoads.values())) {
			load.run();
		}
		pendingLoads.clear();
	}

	public void pauseLoading() {
		paused = true;
	}

	private static Bitmap cachedBitmap(String key, int resId) {
		// Decodes the drawable once and keeps it in ImageCache under a fixed key; it is decoded
		// again whenever the cache no longer holds it.
		Bitmap bitmap = ImageCache.getInstance().get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(HBOApplication.getAppContext().getResources(), resId);
			ImageCache.getInstance().put(key, bitmap);
		}
		return bitmap;
	}
}
