/*
 * Sends series-pass requests through ServiceManager and turns their answers into session and
 * button updates. start() reloads the whole list, while addToSeries and removeFromSeries both go
 * through update(). The two differ only in the request id, the operation sent, and the label and
 * icon set on success. The button is disabled and the progress bar shown from submission until
 * either callback runs, and both callbacks restore them on every outcome.
 */
package com.taldelin.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.requests.SeriesPassRequest;
import com.taldelin.requests.responses.AddResponse;
import com.taldelin.support.model.ContentItem;

import org.json.JSONObject;

/**
 * The user's series passes on the server: reloads them, and adds or removes the pass of a series
 * from its page's footer button (26 add, 27 remove), updating the session and the button.
 */
public class SeriesPassManager {
	/** Reloads the user's series passes; a ResponseListener given gets the answer. */
	public void start(Object listener) {
		SeriesPassRequest request = new SeriesPassRequest();
		// Any other object, null included, submits the request with no callback attached.
		if (listener instanceof ResponseListener) {
			request.setCallback((ResponseListener) listener);
		}
		ServiceManager.getInstance().submit(request);
	}

	public void addToSeries(ContentItem season, RelativeLayout button, ProgressBar progressBar) {
		update(season.tKey, true, button, progressBar);
	}

	public void removeFromSeries(String tKey, RelativeLayout button, ProgressBar progressBar) {
		update(tKey, false, button, progressBar);
	}

	private void update(final String tKey, final boolean add, final RelativeLayout button,
			final ProgressBar progressBar) {
		progressBar.setVisibility(View.VISIBLE);
		// Blocks repeat taps while the request is in flight; both onResponse and onError make the
		// button clickable again.
		button.setClickable(false);
		HttpTask request = new HttpTask(add ? 26 : 27, R.string.path_series_pass) {
			@Override
			protected String getBody() {
				// The form carries the operation and the series key; for example, an add for key K
				// sends OP_ADD together with TKEY set to K.
				return form(HttpParams.OP_TYPE, add ? HttpParams.OP_ADD : HttpParams.OP_DELETE, HttpParams.TKEY, tKey);
			}

			@Override
			protected ServiceResponse parse(String body) throws Exception {
				return new AddResponse(new JSONObject(body));
			}
		};
		request.setCallback(new ResponseListener() {
			@Override
			public void onResponse(ServiceResponse response) {
				progressBar.setVisibility(View.GONE);
				button.setClickable(true);
				// Only a status of "OK", in any letter case, counts as success. The session then
				// records the new state and the button flips to the opposite action, so after an
				// add it offers delete with the minus icon.
				if ("OK".equalsIgnoreCase(((AddResponse) response).getStatus())) {
					UserSession.getInstance().setSeriesPassed(tKey, add);
					((TextView) button.findViewById(R.id.series_pass_add_remove))
							.setText(add ? R.string.series_detail_footer_delete : R.string.series_detail_footer_add);
					((ImageView) button.findViewById(R.id.series_pass_icon)).setImageResource(
							add ? R.drawable.ic_minus_remove_series_pass : R.drawable.ic_plus_add_series_pass);
				} else {
					// Any other status shows the server's own error message.
					Toast.makeText(HBOApplication.getAppContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(ServiceResponse response) {
				progressBar.setVisibility(View.GONE);
				button.setClickable(true);
				// Error type 1 picks the no-network message; every other error type shows the
				// general server-communication message.
				Toast.makeText(HBOApplication.getAppContext(), response.getErrorType() == 1 ? R.string.no_network_message
						: R.string.server_communicating_error, Toast.LENGTH_SHORT).show();
			}
		});
		ServiceManager.getInstance().submit(request);
	}
}
