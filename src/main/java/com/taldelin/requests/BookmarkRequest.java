/*
 * The setters fill the offering key, position and duration, and getBody reads them only when the
 * body is built, so all three must be set before sending. Unset numbers stay 0 and an unset key
 * stays null.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;

/**
 * Stores where the user stopped watching an offering (60), in seconds.
 */
public class BookmarkRequest extends HttpTask {
	private long position;
	private long duration;
	private String offeringTKey;

	public BookmarkRequest() {
		super(60, R.string.path_bookmark);
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public void setOfferingTKey(String offeringTKey) {
		this.offeringTKey = offeringTKey;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	protected String getBody() {
		// The numbers become decimal strings; for example, position 125 is sent as "125".
		return form(HttpParams.TKEY, offeringTKey, "position", String.valueOf(position), "duration",
				String.valueOf(duration));
	}
}
