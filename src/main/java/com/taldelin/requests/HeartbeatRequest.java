/*
 * Sends an empty body to the heartbeat path and adds no parsing of its own.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.core.http.task.HttpTask;

/**
 * Tells the server the user is still watching (64).
 */
public class HeartbeatRequest extends HttpTask {
	public HeartbeatRequest() {
		super(64, R.string.path_heartbeat);
	}

	@Override
	protected String getBody() {
		return "";
	}
}
