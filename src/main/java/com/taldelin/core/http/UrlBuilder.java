/*
 * Joins the base URL and a path and then appends the query; when secure is set it uses the secure
 * base preference or changes a leading http: to https:.
 */
package com.taldelin.core.http;

import com.taldelin.HBOApplication;
import com.taldelin.login.PreferenceStore;

import java.util.HashMap;

/**
 * Builds a page URL from the base URL, a path and a query. A secure URL uses https, or the
 * preference "secure_base_url" when that is set.
 */
public class UrlBuilder {
	private boolean secure;

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String build(String path, HashMap<String, String> query) {
		String base = HttpRequester.getBaseUrl();
		if (secure) {
			String secureBase = PreferenceStore.getString(HBOApplication.getAppContext(), "secure_base_url");
			// The anchored pattern changes only a leading "http:", so a base already on https is
			// left unchanged.
			base = secureBase.length() > 0 ? secureBase : base.replaceFirst("^http:", "https:");
		}
		return new HttpRequester().buildRequestUrl(base + path, query);
	}
}
