package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.AgentSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;

import java.util.Iterator;

/**
 * Thread that cleans out old segments
 */
public final class CacheCleaner extends StoppableThread {

	/**
	 * The cache itself
	 */
	private SegmentCache cache;

	/**
	 * Multiplier applied to the cache capacity to get the range of indexes kept ahead of the current segment
	 */
	private int windowSize;

	public CacheCleaner(int windowSize, SegmentCache cache) {
		this.cache = cache;
		this.windowSize = windowSize;
	}

	@Override
	public final void run() {
		AgentSettings.info("CacheCleaner", "Cache cleaner starting");
		while (keepRunning) {
			try {
				// Passes run 1.5 s apart; an InterruptedException from this sleep only leads back
				// to the keepRunning check.
				Thread.sleep(1500l);

				Iterator it = cache.keys().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();

					SegmentIndex.SegmentKey parsed = SegmentIndex.parseKey(key);
					// The current key is read again for every entry, so a change during a pass
					// applies to the entries still left.
					SegmentIndex.SegmentKey curr = cache.getCurrent();

					boolean clean = false;
					if (parsed.bitRate != curr.bitRate) {
						clean = true;
					} else if (parsed.index < curr.index) {
						clean = true;
					} else if (parsed.index > curr.index + cache.capacity() * windowSize) {
						clean = true;
					}

					if (clean) {
						TSSegmentInfo info = cache.get(parsed);
						// A key with no segment behind it is left in the cache.
						if (info != null) {
							info.free();
							cache.remove(key);
						}
					}

					// Segments of another bitrate go on without the interrupt check
					if (parsed.bitRate != curr.bitRate) {
						continue;
					}

					// Last -- check timing
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				// Nothing, the loop re-checks keepRunning
			} catch (Throwable e) {
				AgentSettings.error("CacheCleaner", "Error while cleaning cache: " + e.getMessage(), e);
			}
		}

		AgentSettings.info("CacheCleaner", "Cache cleaner finished");
	}
}
