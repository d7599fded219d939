/*
 * Fetches the navigation configuration with a blocking HttpTask and, while parsing, fills three
 * shared stores: AccountManager's menu tree, AccountInfo2's account-wide values and the session's
 * affiliate map keyed by provider code. load() chooses the thread and loadAll() does the work. The
 * listener gets onStart before the request and onFinish after it, with onLoaded between them only
 * on success.
 */
package com.taldelin.support;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.data.UserSession;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.AffiliateInfo;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.model.AccountInfo2;

import org.json.JSONObject;

/**
 * Loads the navigation configuration from the server into AccountManager's tree, its account-wide
 * values into AccountInfo2, and the TV providers it lists into the session's affiliate map.
 */
public class ConfigLoader {
	private LoadListener listener;

	/** Progress of a load, reported on the loading thread. */
	public interface LoadListener {
		void onLoaded();

		void onProgress(int max, Bundle progress);

		void onStart();

		void onFinish();
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the configuration: when called on the main thread, on the app's serial background
	 * queue, so that tasks queued after it (the launch's session check) find the navigation loaded;
	 * else at once.
	 */
	public void load() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					loadAll();
				}
			});
		} else {
			loadAll();
		}
	}

	/** Loads the configuration on the calling thread (never the main one). */
	public void loadAll() {
		if (listener != null) {
			listener.onStart();
		}
		ServiceResponse response = new HttpTask(42, R.string.path_navigation) {
			@Override
			protected ServiceResponse parse(String body) throws Exception {
				JSONObject config = new JSONObject(body);
				// getJSONArray throws when "navigation" is absent and fails the parse, while
				// "values" and "affiliates" are read with opt* calls that do not throw.
				AccountManager.setMenuItems(listFromJson(config.getJSONArray("navigation"), NavElement.class));
				AccountInfo2.getInstance().set(config.optJSONObject("values"), AccountInfo2.getInstance().getCurrentFilter());
				for (AffiliateInfo affiliate : listFromJson(config.optJSONArray("affiliates"), AffiliateInfo.class)) {
					// put() replaces an affiliate that has the same code, so a reload updates
					// those entries and keeps any that the new list leaves out.
					UserSession.getInstance().getAffiliateMap().put(affiliate.code, affiliate);
				}
				return new ServiceResponse();
			}
		}.execute();
		if (listener != null) {
			// An error type of 0 counts as success; any other value skips onLoaded but still sends
			// onFinish.
			if (response.getErrorType() == 0) {
				listener.onLoaded();
			}
			listener.onFinish();
		}
	}
}
