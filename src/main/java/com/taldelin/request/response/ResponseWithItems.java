/*
 * Turns one JSON reply into two lists through HttpTask.listFromJson: content items from the
 * features array and package items from the sections array.
 */
package com.taldelin.request.response;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Answers 23 and 24 of the phone lists: the titles and the sections of a category.
 */
public class ResponseWithItems extends ServiceResponse {
	private final ArrayList<ContentItem> contentItems;
	private final ArrayList<PackageItem> packageItems;

	public ResponseWithItems(JSONObject json) {
		// optJSONArray yields null when a key is absent or not an array, and listFromJson then
		// receives that null.
		contentItems = HttpTask.listFromJson(json.optJSONArray("features"), ContentItem.class);
		packageItems = HttpTask.listFromJson(json.optJSONArray("sections"), PackageItem.class);
	}

	public ArrayList<ContentItem> getContentItems() {
		return contentItems;
	}

	public ArrayList<PackageItem> getPackageItems() {
		return packageItems;
	}
}
