/*
 * Each loadUrl cancels the previous task and builds a new one that parses the body into a
 * DataTaskResponse; on success it stores the response's features in the user data's entries before
 * telling the listener. The URL is kept so that refresh can repeat the last load.
 */
package com.taldelin.tablet.watchlist;

import android.os.Bundle;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Loads the home page (the URL of the "HO" navigation element) into the user data's entries and
 * tells its listener how the load went.
 */
public class PageLoader {
	private PageLoadListener listener;
	private String url;
	private HttpTask task;

	/** How a load went; reported on the main thread, except onLoadStarted. */
	public interface PageLoadListener {
		void onLoadComplete();

		void onLoadFailed();

		void onLoadStarted(Bundle info);
	}

	public void setListener(PageLoadListener listener) {
		this.listener = listener;
	}

	/** Starts loading the page; false when there is no URL to load. */
	public boolean loadUrl(String url) {
		// The URL is kept even when empty, so a later refresh repeats the empty URL and returns
		// without loading rather than falling back to the home page.
		this.url = url;
		if (url == null || url.length() == 0) {
			return false;
		}
		stop();
		task = new HttpTask(24) {
			@Override
			protected ServiceResponse parse(String body) throws Exception {
				return new DataTaskResponse(new JSONObject(body));
			}
		};
		task.setUrl(url);
		task.setCallback(new ResponseListener() {
			@Override
			public void onResponse(ServiceResponse response) {
				// The entries are replaced before the listener runs, so onLoadComplete can read
				// them.
				UserSession.getInstance().getUserData().entries = ((DataTaskResponse) response).getFeatures();
				if (listener != null) {
					listener.onLoadComplete();
				}
			}

			@Override
			public void onError(ServiceResponse response) {
				if (listener != null) {
					listener.onLoadFailed();
				}
			}
		});
		if (listener != null) {
			// Called synchronously, before the request is submitted, with an empty Bundle.
			listener.onLoadStarted(new Bundle());
		}
		ServiceManager.getInstance().submit(task);
		return true;
	}

	/** Loads the page again, the home page when none was loaded yet. */
	public void refresh() {
		NavElement home = AccountManager.getInstance() == null ? null : AccountManager.getInstance().getNavElement("HO");
		// The home URL is used only while no URL has been given at all.
		loadUrl(url != null || home == null ? url : home.url);
	}

	/** Drops the load in progress. */
	public void stop() {
		if (task != null) {
			task.cancel();
		}
	}
}
