/*
 * Shows the episodes of one season in a list. onCreateView inflates the page, attaches an empty
 * EpisodeAdapter to the list, takes the season key from the TKEY query parameter of the URL
 * argument, and submits a SeriesRequest with this fragment as its callback. The service manager
 * then calls onResponse or onError, and both first hide the progress bar. Both callbacks use the
 * adapter and progress bar fields set in onCreateView, so the view must exist before any answer
 * arrives.
 */
package com.taldelin.phone;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.phone.views.NetworkErrorPopup;
import com.taldelin.requests.SeriesRequest;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.adapters.EpisodeAdapter;
import com.taldelin.tasks.response.DataTaskResponse;

import java.util.List;

/**
 * A category tab showing one season: the episodes of the season the tab's URL names
 * (argument singleSeasonURL, product type BUNDLE), loaded with the series request (25).
 */
public class SeriesDetailPage extends Fragment implements ResponseListener {
	private EpisodeAdapter adapter;
	private View progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.series_detail_page, container, false);
		progressBar = view.findViewById(R.id.ProgressBar01);
		adapter = new EpisodeAdapter(getActivity(), null);
		((ListView) view.findViewById(R.id.list)).setAdapter(adapter);

		Bundle args = getArguments();
		// getQueryParameter returns null when the URL has no such parameter, and the request then
		// goes out with a null key.
		String seasonKey = Uri.parse(args.getString("singleSeasonURL")).getQueryParameter(HttpParams.TKEY);
		SeriesRequest request = new SeriesRequest(seasonKey, args.getString("product_type"));
		request.setCallback(this);
		ServiceManager.getInstance().submit(request);
		return view;
	}

	@Override
	public void onResponse(ServiceResponse response) {
		progressBar.setVisibility(View.GONE);
		// The cast holds because SeriesRequest.parse always builds a DataTaskResponse. Only the
		// first returned item's episodes are shown. A null or empty list leaves the adapter
		// unchanged, and the progress bar is already hidden.
		List<ContentItem> seasons = ((DataTaskResponse) response).getFeatures();
		if (seasons != null && !seasons.isEmpty()) {
			adapter.setEpisodes(seasons.get(0).episodes);
		}
	}

	@Override
	public void onError(ServiceResponse response) {
		progressBar.setVisibility(View.GONE);
		// This check comes after hiding the bar. A detached fragment has no activity to host a
		// popup or toast, so the error is dropped.
		if (getActivity() == null) {
			return;
		}
		// Error type 1 opens alert 3 through NetworkErrorPopup. Every other type shows the short
		// server-communication toast.
		if (response.getErrorType() == 1) {
			new NetworkErrorPopup().show(getActivity(), 3);
		} else {
			Toast.makeText(getActivity(), R.string.server_communicating_error, Toast.LENGTH_SHORT).show();
		}
	}
}
