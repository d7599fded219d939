/*
 * Builds a type 44 GET whose query carries the video key and the format, and maps the JSON answer
 * by field name into a RawVideoResponse wrapped in a VideoHttpResponse.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.VideoHttpResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.support.deeplink.RawVideoResponse;

import org.json.JSONObject;

/**
 * Asks for the stream of a video (44) of a type (full, free or preview, sent as its format).
 */
public class VideoRequest extends HttpTask {
	public VideoRequest(String tKey, String videoType) {
		super(44, R.string.path_video);
		// params is a LinkedHashMap, so the key comes before the format in the query string.
		params.put(HttpParams.VIDEO_TKEY, tKey);
		params.put(HttpParams.FORMAT, videoType);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new VideoHttpResponse(fromJson(new JSONObject(body), RawVideoResponse.class));
	}
}
