/*
 * Wraps the RawVideoResponse mapped from a video answer; fields the JSON lacked keep their
 * defaults.
 */
package com.taldelin.api.response;

import com.taldelin.support.deeplink.RawVideoResponse;

/**
 * Answer 44: the stream of a video, or why it cannot play.
 */
public class VideoHttpResponse extends ServiceResponse {
	private final RawVideoResponse videoResponse;

	public VideoHttpResponse(RawVideoResponse videoResponse) {
		this.videoResponse = videoResponse;
	}

	public RawVideoResponse getVideoResponse() {
		return videoResponse;
	}
}
