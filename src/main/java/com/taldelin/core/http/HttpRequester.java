/*
 * Computes URLs: the base URL is read from preferences on every call, so a changed setting applies
 * to the next request, and buildRequestUrl appends parameters to any URL.
 */
package com.taldelin.core.http;

import android.net.Uri;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.login.PreferenceStore;

import java.util.Map;

/**
 * Builds request URLs. The base URL is a setting: the preference "base_url" when set, otherwise
 * the default in R.string.base_url.
 */
public class HttpRequester {
	public static String getBaseUrl() {
		String url = PreferenceStore.getString(HBOApplication.getAppContext(), "base_url");
		return url.length() > 0 ? url : HBOApplication.getAppContext().getString(R.string.base_url);
	}

	/** The url with params appended as an encoded query; null params leave it as it is. */
	public String buildRequestUrl(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// Uri.Builder percent-encodes the values and keeps the map's iteration order; for example
		// "x/video" with {a=1, b=x y} gives "x/video?a=1&b=x%20y".
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.appendQueryParameter(param.getKey(), param.getValue());
		}
		return builder.build().toString();
	}
}
