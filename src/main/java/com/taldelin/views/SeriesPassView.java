/*
 * createView inflates the list, binds an ArrayAdapter to passes, publishes that adapter in
 * SeriesPassHolder and submits a request. The request's parse step collects each entry's title
 * into loaded. The listener callbacks then copy loaded into passes, or empty passes on error, and
 * refresh through the holder's adapter. Until an answer arrives the list is empty, so its empty
 * view shows.
 */
package com.taldelin.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.requests.SeriesPassRequest;
import com.taldelin.support.SeriesPassHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The series-pass page of the settings: the series the user holds a pass for, as the server
 * lists them (29). Its adapter is kept in SeriesPassHolder.
 */
public class SeriesPassView implements ResponseListener {
    private final Context context;
    /**
     * The list the adapter displays; it changes only in onResponse and onError.
     */
    private final List<String> passes = new ArrayList<String>();
    /**
     * Filled during parsing and kept apart from passes, so the adapter's data changes only when a
     * callback runs.
     */
    private final List<String> loaded = new ArrayList<String>();

    public SeriesPassView(Context context) {
        this.context = context;
    }

    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.series_pass_view, null);
        ListView list = (ListView) view.findViewById(R.id.series_pass_list);
        list.setEmptyView(view.findViewById(R.id.series_pass_empty));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.settings_row, passes);
        list.setAdapter(adapter);
        SeriesPassHolder.getInstance().adapter = adapter;

        SeriesPassRequest request = new SeriesPassRequest() {
            @Override
            protected ServiceResponse parse(String body) throws Exception {
                // Expects a top-level object holding a seriesPasses array of objects that each
                // have a title. For example, {"seriesPasses":[{"title":"A"},{"title":"B"}]} adds A
                // then B. A missing key throws JSONException out of parse.
                JSONArray keys = new JSONObject(body).getJSONArray("seriesPasses");
                for (int i = 0; i < keys.length(); i++) {
                    loaded.add(keys.getJSONObject(i).getString("title"));
                }
                // Titles are collected first; the response object itself still comes from the base
                // parse.
                return super.parse(body);
            }
        };
        request.setCallback(this);
        ServiceManager.getInstance().submit(request);
        return view;
    }

    @Override
    public void onResponse(ServiceResponse response) {
        passes.clear();
        passes.addAll(loaded);
        // Refreshes through the holder rather than a local reference, so it reaches whichever
        // adapter was published last.
        SeriesPassHolder.getInstance().adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(ServiceResponse response) {
        passes.clear();
        SeriesPassHolder.getInstance().adapter.notifyDataSetChanged();
    }
}
