/*
 * Plain holder built by callers and read by HttpTask.send: the URL and method are fixed at
 * construction, while the app id, token and body may be set later. A null token makes send fall
 * back to the stored sign-in token.
 */
package com.taldelin.core.http;

/**
 * Describes one HTTP call: its url, its method code (1 get, 5 post, 7 put) and what it sends.
 */
public class HttpRequest {
	private final String url;
	private final int method;
	private String appId;
	private String token;
	private String body;

	public HttpRequest(String url, int method) {
		this.url = url;
		this.method = method;
	}

	public void setParams(String appId, String token, String body) {
		this.appId = appId;
		this.token = token;
		this.body = body;
	}

	/**
	 * Sets only the body and leaves the app id and token as they were.
	 */
	public void setParams(String body) {
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public int getMethod() {
		return method;
	}

	public String getAppId() {
		return appId;
	}

	public String getToken() {
		return token;
	}

	public String getBody() {
		return body;
	}
}
