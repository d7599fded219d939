/*
 * An HTTP task that adds no parameters of its own. It parses the JSON reply into a
 * ResponseWithItems, with the features as content items and the sections as package items.
 */
package com.taldelin.request;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.request.response.ResponseWithItems;

import org.json.JSONObject;

/**
 * Loads every collection and series of the catalogue (24), for browsing by product.
 */
public class PackageRequest extends HttpTask {
	public PackageRequest(boolean admin) {
		super(24, R.string.path_packages);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new ResponseWithItems(new JSONObject(body));
	}
}
