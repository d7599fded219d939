/*
 * Fetches a product from a given URL and, once it is parsed, stores it both as the session's
 * current item and as AppContainer's product info before telling the caller. The parsed product
 * travels from parse to the response listener through the volatile product field, because parse
 * returns only an empty ServiceResponse. Each load cancels the one before it.
 */
package com.taldelin.tablet.watchlist;

import android.os.Bundle;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.AppContainer;
import com.taldelin.data.UserSession;
import com.taldelin.support.deeplink.ContentItem;

import org.json.JSONObject;

/**
 * Loads a product (R.string.path_product_info) and makes it the current item of the session and
 * the product info of AppContainer.
 */
public class ProductInfoLoader {
	private HttpTask task;
	private volatile ContentItem product;

	/** How a load went, on the main thread: onError without a network, onFailure on a failed call. */
	public interface LoadCallback {
		void onError();

		void onSuccess();

		void onFailure(int errorType, Bundle extras);
	}

	public void load(String url, final LoadCallback callback) {
		// Cancels a still-running earlier load before its task reference is replaced.
		cancel();
		task = new HttpTask(43) {
			@Override
			protected ServiceResponse parse(String body) throws Exception {
				product = fromJson(new JSONObject(body), ContentItem.class);
				return new ServiceResponse();
			}
		};
		task.setUrl(url);
		task.setCallback(new ResponseListener() {
			@Override
			public void onResponse(ServiceResponse response) {
				// Both stores are filled before onSuccess, so the callback can read either of
				// them.
				UserSession.getInstance().setCurrentItem(product);
				AppContainer.getInstance().getData().productInfo = product;
				callback.onSuccess();
			}

			@Override
			public void onError(ServiceResponse response) {
				// Type 1 goes to onError; every other type goes to onFailure, with the server
				// message under the errorMessage key.
				if (response.getErrorType() == 1) {
					callback.onError();
				} else {
					Bundle extras = new Bundle();
					extras.putString("errorMessage", response.getErrorMessage());
					callback.onFailure(response.getErrorType(), extras);
				}
			}
		});
		ServiceManager.getInstance().submit(task);
	}

	public void cancel() {
		if (task != null) {
			task.cancel();
		}
	}
}
