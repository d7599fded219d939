/*
 * Process-wide LRU store of bitmaps, measured in kilobytes. The limit is maxMemory/1024/8 KB and
 * each entry counts its byte count/1024, so the least recently used bitmaps are evicted once the
 * total passes an eighth of the heap.
 */
package com.taldelin.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The in-memory bitmap cache, keyed by image URL or placeholder name, sized to an eighth of the
 * heap.
 */
public class ImageCache {
	private static ImageCache instance;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Example: a 512x512 ARGB_8888 bitmap is 1,048,576 bytes and counts as 1024.
			return bitmap.getByteCount() / 1024;
		}
	};

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/** The cached bitmap, or null when there is none for the key. */
	public Bitmap get(String key) {
		// Null keys are answered here because LruCache rejects null keys.
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
