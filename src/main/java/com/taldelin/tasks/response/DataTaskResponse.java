/*
 * Parses one page body into final lists of titles or sections, plus optional share data, using
 * HttpTask's JSON mappers. sectionType stays public and mutable so that ContentTask can tag the
 * response after parsing.
 */
package com.taldelin.tasks.response;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.ShareInfo;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;

import org.json.JSONObject;

import java.util.List;

/**
 * Answers 22 to 25: the titles (features) or sections of a page, whichever the server sent (null
 * for the other), and whether the page may be shared.
 */
public class DataTaskResponse extends ServiceResponse {
	private final List<ContentItem> features;
	private final List<PackageItem> sections;
	private final ShareInfo shareInfo;
	/** Which of the two lists an A to Z page reads. */
	public AppState.ContentSection sectionType;

	public DataTaskResponse(JSONObject json) {
		// has() decides between null and a list, so an absent key leaves the list null, which is
		// distinct from whatever listFromJson returns for a present array.
		features = json.has("features") ? HttpTask.listFromJson(json.optJSONArray("features"), ContentItem.class) : null;
		sections = json.has("sections") ? HttpTask.listFromJson(json.optJSONArray("sections"), PackageItem.class) : null;
		// optJSONObject gives null when shareInfo is missing or is not an object, and then no
		// ShareInfo is built.
		JSONObject share = json.optJSONObject("shareInfo");
		shareInfo = share == null ? null : HttpTask.fromJson(share, ShareInfo.class);
	}

	public List<ContentItem> getFeatures() {
		return features;
	}

	public List<PackageItem> getSections() {
		return sections;
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}
}
