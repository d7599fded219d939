/*
 * Fetches the account record as type 38 and splits the JSON in two: its "values" object and
 * "currentFilter" go to the AccountInfo2 singleton, and the whole object is mapped by field name
 * into the AccountInfo returned in a ProfileResponse.
 */
package com.taldelin.api;

import com.taldelin.R;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.model.AccountInfo2;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's account record (38); its account-wide values go to AccountInfo2.
 */
public class UserProfileRequest extends HttpTask {
	public UserProfileRequest() {
		super(38, R.string.path_account);
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		// optJSONObject and optString with a null default pass null for absent keys, so set is
		// still called when they are missing.
		AccountInfo2.getInstance().set(json.optJSONObject("values"), json.optString("currentFilter", null));
		return new ProfileResponse(fromJson(json, AccountInfo.class));
	}
}
