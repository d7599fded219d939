/*
 * Holds one downloaded media chunk: its bitrate, URL, index, type, QoS fragment and timestamp,
 * plus a DataChunk guarded by a lock. getData, setData and release all take that lock, so a
 * release running on one thread cannot interleave with a read or swap of the data on another.
 * release hands the memory back one of two ways and then drops both the data and the fragment.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.AgentSettings;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.memory.BufferPool;
import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MediaChunk {

	/**
	 * Bitrate which this chunk belongs to.
	 */
	public int bitRate;

	public Chunkinator.ChunkType type;

	/**
	 * URL of this chunk
	 */
	public URL url;

	public int index;

	public QOSInfo.MediaFragment fragment;

	public long timestamp;

	private DataChunk data;

	private Lock lock = new ReentrantLock();

	/**
	 * Chooses how release gives memory back: true frees the native reference through the bridge,
	 * false recycles the Java byte array into the shared BufferPool.
	 */
	public boolean ownsNativeData = true;

	public final DataChunk getData() {
		lock.lock();

		try {
			return data;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final String toString() {
		return "Chunk{" + "_URL=" + url + ", _index=" + index + ", _bitRate=" + bitRate + ", _type=" + type + ", _data=" + data + '}';
	}

	public final void release() {
		lock.lock();

		try {
			// A chunk already released has null data, so a second release returns here and frees
			// nothing twice.
			if (data == null) {
				return;
			}

			if (ownsNativeData) {
				DRMAgentNativeBridge.free(data._dataReference);
				// Zeroing the reference and size means any other holder of this DataChunk sees no
				// native memory rather than a freed address.
				data._dataReference = 0l;
				data._dataSize = 0;
			} else {
				if (data._data != null) {
					BufferPool.getInstance().recycle(data._data);
					data._data = null;
				}
			}

			data = null;
			fragment = null;
		} finally {
			lock.unlock();
		}
	}

	public final void setData(DataChunk dataChunk) {
		AgentSettings.checkNotNull("dataChunk", dataChunk);
		lock.lock();

		try {
			data = dataChunk;
		} finally {
			lock.unlock();
		}
	}
}
