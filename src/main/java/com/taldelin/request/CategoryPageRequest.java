/*
 * An HTTP task whose only parameter of its own is the category path. It parses the JSON reply into
 * a ResponseWithItems, which gives the features as content items and the sections as package
 * items.
 */
package com.taldelin.request;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.request.response.ResponseWithItems;

import org.json.JSONObject;

/**
 * Loads the titles of a category (23), named by its category path (category code followed by
 * the state code, e.g. "FCFC.FE").
 */
public class CategoryPageRequest extends HttpTask {
	public CategoryPageRequest(String categoryPath, boolean noTextGrid, boolean admin, boolean browse,
			boolean asset, boolean landing) {
		super(23, R.string.path_category);
		// The path is sent exactly as given, so it must already join the category and state codes.
		params.put(HttpParams.CATEGORY, categoryPath);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new ResponseWithItems(new JSONObject(body));
	}
}
