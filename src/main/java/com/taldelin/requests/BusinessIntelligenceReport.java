/*
 * Gathers one playback event through its setters and sends all seven values as one form body.
 * getBody reads the fields only when the body is built, so every setter must run before the
 * request is submitted. Unset numbers stay 0 and unset keys stay null.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;

/**
 * Reports a playback event (61): state 1 resumed, 2 watched past the threshold, 3 paused, with
 * the play id, the seconds watched, the position and the title's keys.
 */
public class BusinessIntelligenceReport extends HttpTask {
	private int state;
	private String playId;
	private long elapsed;
	private long position;
	private String tKey;
	private String offeringTKey;
	private String mediaTKey;

	public BusinessIntelligenceReport() {
		super(61, R.string.path_bi_event);
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setPlayId(String playId) {
		this.playId = playId;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public void setTKey(String tKey) {
		this.tKey = tKey;
	}

	public void setOfferingTKey(String offeringTKey) {
		this.offeringTKey = offeringTKey;
	}

	public void setMediaTKey(String mediaTKey) {
		this.mediaTKey = mediaTKey;
	}

	@Override
	protected String getBody() {
		// Two names come from HttpParams (VIDEO_TKEY carries tKey, TKEY carries offeringTKey) and
		// the rest are literal. Numbers become decimal strings; for example, elapsed 30 is sent as
		// "30".
		return form("state", String.valueOf(state), "playId", playId, "elapsed", String.valueOf(elapsed), "position",
				String.valueOf(position), HttpParams.VIDEO_TKEY, tKey, HttpParams.TKEY, offeringTKey, "mediaTkey",
				mediaTKey);
	}
}
