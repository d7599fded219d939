package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.AgentSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheFeeder extends StoppableThread {
	/**
	 * Current segment to be filled into the cache
	 */
	private SegmentIndex.SegmentKey current;

	private SegmentCache cache;
	private SmoothStreamingSegmentator downloader;
	private AtomicBoolean interruptRequested = new AtomicBoolean(Boolean.FALSE);
	private final AtomicBoolean signal = new AtomicBoolean(false);

	public CacheFeeder(SmoothStreamingSegmentator downloader, SegmentCache cache) {
		this.downloader = downloader;
		this.cache = cache;
	}

	public final void wakeUp() {
		synchronized (signal) {
			signal.set(true);
			signal.notifyAll();
		}
	}

	/**
	 * Returns at once, clearing the flag, if wakeUp came since the last call; otherwise waits
	 * once. A cancel() during the wait clears its flag and waits on; any other interrupt or a
	 * spurious wakeup returns, so callers must re-check state.
	 */
	private void awaitWork() {
		synchronized (signal) {
			if (!signal.getAndSet(false)) {
				try {
					signal.wait();
				} catch (InterruptedException e) {
					// Cancelled while idle: keep waiting until we get requested to do more work
					if (interruptRequested.getAndSet(false)) {
						awaitWork();
					}
				}

			}
		}
	}

	/*
	 * Downloads each segment, muxes it and enqueues it into the cache
	 */

	@Override
	public final void run() {
		current = cache.getCurrent();

		// No manifest work starts until the cache has a current key.
		while (current == null) {
			awaitWork();
			current = cache.getCurrent();
		}

		AgentSettings.info("CacheFeeder", "Download thread starting: " + keepRunning);

		Manifest manifest = downloader.getManifest();
		Manifest.StreamIndex index = manifest.isLive() ? manifest.getStreamIndex(null) : manifest.getDefaultStreamIndex();

		// A non-seekable stream counts segments from the stream's start index; a seekable one
		// passes 0.
		int segmentStartingTS = !manifest.isSeekable() ? index.getStartIndex() : 0;

		while (keepRunning) {
			try {
				current = cache.getCurrent();
				(new Object[1])[0] = current.getKey();

				while (keepRunning) {
					checkInterrupted();

					if (cache.size() < cache.capacity()) {

						// Key of the next target to put into cache
						SegmentIndex.SegmentKey targetKey = SegmentIndex.createKey(current.bitRate, current.url, current.index, current.duration, segmentStartingTS);

						if (!cache.contains(targetKey)) {
							// A false result means another fetch already holds this key.
							if (cache.beginFetch(targetKey.getKey())) {
								boolean cached = false;
								try {
									// will block while the segment is downloading
									SmoothStreamingSegmentator.DownloadedSegment targetSegment = downloader.downloadSegment(targetKey);
									checkInterrupted();

									(new Object[1])[0] = targetSegment.toString();
									long muxStart = System.currentTimeMillis();
									TSSegmentInfo tsSegmentInfo = downloader.muxSegment(targetSegment);

									if (tsSegmentInfo != null) {
										AgentSettings.info("CacheFeeder", "Segment downloaded and muxed: " + targetSegment.key + " (" + (System.currentTimeMillis() - muxStart) + " ms)");

										downloader.qosTracker.track(tsSegmentInfo._mediaFragment);

										try {
											checkInterrupted();

											cache.put(targetKey, tsSegmentInfo);
											cached = true;
											AgentSettings.info("CacheFeeder", "Segment %s put into cache", targetKey.getKey());
										} catch (InterruptedException e) {
											// We're going away anyway, so just release the segment
											AgentSettings.info("CacheFeeder", "Interrupted before putting segment %s into cache", targetKey.getKey());
											// The cache never took this segment, so it has to be
											// freed here.
											tsSegmentInfo.free();
										}
									} else {
										AgentSettings.error("CacheFeeder", "Got null from segment download/mux", new Object[0]);
										break;
									}
								} finally {
									// A fetch that put no segment gives its key back; a cached one stays
									// until the cleaner frees it.
									if (!cached) {
										cache.remove(targetKey.getKey());
									}
								}
							} else {
								AgentSettings.error("CacheFeeder", "Next target %s is already in progress, should only happen in extreme circumstances", targetKey.getKey());
							}
						} else {
							AgentSettings.info("CacheFeeder", "Segment %s already cached, proceeding", targetKey.getKey());
						}

						SegmentIndex.SegmentKey nextKey = null;

						SegmentIndex.SegmentKey currentSegment = current;
						Manifest.StreamIndex idx = manifest.isLive() ? manifest.getStreamIndex(null) : manifest.getDefaultStreamIndex();
						// The next index is index + duration. For example, index 20000000 with
						// duration 20000000 gives 40000000.
						int targetContinuity = currentSegment.index + currentSegment.duration;
						List<Manifest.Fragment> chunkList = idx.getChunks();
						if (Manifest.containsChunk(chunkList, targetContinuity)) {
							Manifest.Fragment chnk = Manifest.getChunk(chunkList, targetContinuity);
							// A seekable stream moves on only once the chunk after the next one is
							// also listed. A non-seekable one moves on as soon as the next chunk
							// exists.
							if (!manifest.isSeekable() || Manifest.containsChunk(chunkList, targetContinuity + currentSegment.duration)) {
								SegmentIndex.SegmentKey key = new SegmentIndex.SegmentKey();
								key.bitRate = currentSegment.bitRate;
								key.duration = currentSegment.duration;
								key.index = targetContinuity;
								key.url = chnk.url;

								nextKey = key;
							}
						}

						if (nextKey != null) {
							current = nextKey;
						} else {
							// With no next chunk yet, it waits for wakeUp, then the outer loop
							// re-reads current from the cache.
							awaitWork();
							break;
						}
					} else {
						// acceptable -- we're full here
						awaitWork();
						break;
					}
				}
			} catch (InterruptedException e) {
				// Only cancel() sets interruptRequested, and this clears it. An interrupt from
				// onBitrateChanged restarts from the cache's current key without waiting.
				Thread.interrupted(); // Clear a pending interrupt
				if (interruptRequested.getAndSet(false)) {
					// Cancelled: wait until we get requested to do more work
					awaitWork();
				}
			} catch (Exception e) {
				AgentSettings.error("CacheFeeder", "Exception occurred while filling cache: " + e.getMessage() + " (keepRunning: " + (keepRunning ? "true)" : "false)"), e);
			}
		}

		AgentSettings.info("CacheFeeder", "Download thread exited");
	}

	public final void cancel() {
		interruptRequested.set(Boolean.TRUE);
		interrupt();
	}

	public final void onBitrateChanged(int newBitrate) {
		if (current != null) {
			// The segment pending to be put into cache does not match the new bitrate
			if (current.bitRate != newBitrate) {
				AgentSettings.info("CacheFeeder", "Bitrate is not yet handled, will interrupt myself");
				// The interrupt drops the pending segment; the run loop then resumes from the
				// cache's current key.
				interrupt();
			}
		}
	}
}
