/*
 * Gathers what muxing one segment needs: whether it is audio only, the video and audio start
 * timestamps, the segment index, and the decrypted chunks with codec private data for each track.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;

public class MuxSegmentRequest {

	private boolean _audioOnly;
	private byte[] _audioPrivateData;
	private long _audioStartTimestamp;

	private Object[] _decryptedAudioChunks;
	private Object[] _decryptedVideoChunks;
	private int _index;

	private byte[] _videoPrivateData;
	private long _videoStartTimestamp;

	/**
	 * Stores the arrays as given, without copying, so later changes by the caller show through
	 * here.
	 */
	public void setMuxSegmentRequest(boolean audioOnly, long videoStartTimestamp, long audioStartTimestamp, int index, DataChunk[] decryptedVideoChunks, byte[] videoPrivateData, DataChunk[] decryptedAudioChunks, byte[] audioPrivateData) {
		// Each call overwrites all eight fields, so one request object can be filled again for the
		// next segment.
		_audioOnly = audioOnly;
		_videoStartTimestamp = videoStartTimestamp;
		_audioStartTimestamp = audioStartTimestamp;
		_index = index;
		_decryptedAudioChunks = decryptedAudioChunks;
		_videoPrivateData = videoPrivateData;
		_decryptedVideoChunks = decryptedVideoChunks;
		_audioPrivateData = audioPrivateData;
	}
}
