/*
 * Each setter stores its argument unchanged and makes no checks.
 */
package com.taldelin.cast;

/**
 * Stand-in for the cast SDK's media payload: the item handed to a cast device, a plain bean.
 */
public class MetricsPayload {
	private String contentId;
	private String title;
	private String imageUrl;
	private String assetId;
	private String tkey;
	private boolean captionsEnabled;
	private boolean preview;
	private Object deviceType;
	private String authToken;
	private String sessionToken;
	private String userId;
	private int startPosition;

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public void setTkey(String tkey) {
		this.tkey = tkey;
	}

	public void setCaptionsEnabled(boolean captionsEnabled) {
		this.captionsEnabled = captionsEnabled;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public void setDeviceType(Object deviceType) {
		this.deviceType = deviceType;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
}
