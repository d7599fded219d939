/*
 * Requests the server bookmark for the session's current item, picking the Spanish or English
 * offering key. It stores the returned seconds in AppSettings and signals the UI handler only when
 * the value is positive. Each start cancels the previous request.
 */
package com.taldelin.videoplayer.playback;

import android.os.Handler;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.ContentItem;

import org.json.JSONObject;

/**
 * Fetches the server's bookmark of the current item into AppSettings; when there is one, the UI
 * handler gets message 2 (which starts playback from it).
 */
public class BookmarkSyncer {
	private final Handler uiHandler;
	private HttpTask task;

	public BookmarkSyncer(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	public void start() {
		ContentItem item = UserSession.getInstance().getCurrentItem();
		// Without a current item, nothing is sent and any earlier request is left running.
		if (item == null) {
			return;
		}
		stop();
		// A bilingual item whose audio language equals the Spanish ISO string uses its Spanish
		// key; every other item uses the English key.
		boolean spanish = item.bilingual
				&& HBOApplication.getAppContext().getString(R.string.c_spanish_iso).equals(item.audioLanguage);
		final String offeringKey = spanish ? item.spanishOfferingTKey : item.englishOfferingTKey;
		task = new HttpTask(59, R.string.path_bookmark) {
			{
				// The instance initializer runs after HttpTask's constructor, so params already
				// exists here.
				params.put(HttpParams.TKEY, offeringKey);
			}

			@Override
			protected ServiceResponse parse(String body) throws Exception {
				// A body without an integer position makes getInt throw, so nothing is stored.
				AppSettings.getInstance().setBookmarkSeconds(new JSONObject(body).getInt("position"));
				return new ServiceResponse();
			}
		};
		task.setCallback(new ResponseListener() {
			@Override
			public void onResponse(ServiceResponse response) {
				if (AppSettings.getInstance().getBookmarkSeconds() > 0) {
					uiHandler.sendEmptyMessage(2);
				}
			}

			// Errors are dropped, so no message goes to the UI handler.
			@Override
			public void onError(ServiceResponse response) {
			}
		});
		ServiceManager.getInstance().submit(task);
	}

	public void stop() {
		if (task != null) {
			task.cancel();
		}
	}
}
