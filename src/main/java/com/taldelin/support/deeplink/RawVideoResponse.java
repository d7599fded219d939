/*
 * Plain holder for the answer to a video request, with public fields and no logic; either the
 * stream fields or the error fields describe the outcome.
 */
package com.taldelin.support.deeplink;

/**
 * The server's answer to a video request (44): the stream and where to start it, or an error code,
 * title and message.
 */
public class RawVideoResponse {
	public long startPositionSeconds;
	public String tKey;
	public String videoType;
	public String prerollUrl;
	public String errorCode;
	public String errorTitle;
	public String errorMessage;
	public String ticket;
	public String thumbnail;
	public String streamId;
	public String streamUrl;
}
