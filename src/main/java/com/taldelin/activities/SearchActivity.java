/*
 * Each search trims the box's text. An empty result lists nothing at once; any other text is sent
 * as a SearchRequest whose answer replaces the list. The results field and the list adapter are
 * always replaced together, so a tapped row's position indexes its ContentItem. A search runs on
 * create, on a new intent carrying a keyword, and on any editor action from the box.
 */
package com.taldelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.requests.SearchRequest;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.tasks.response.DataTaskResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Search page: a search box holding the keyword the page was opened with, and the list of
 * catalogue titles that match it. A tapped match opens its product card, as a grid tile does.
 */
public class SearchActivity extends HBOActionBarActivity implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {
	private EditText searchField;
	private ListView resultList;
	private TextView emptyText;
	/**
	 * showResults keeps this in step with the adapter; it is empty until the first list arrives.
	 */
	private List<ContentItem> results = new ArrayList<ContentItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_page);
		searchField = (EditText) findViewById(R.id.searchField);
		resultList = (ListView) findViewById(R.id.searchResults);
		emptyText = (TextView) findViewById(R.id.searchEmpty);
		resultList.setEmptyView(emptyText);
		resultList.setOnItemClickListener(this);
		searchField.setOnEditorActionListener(this);
		// A missing extra leaves the box empty, so the search below lists nothing.
		searchField.setText(getIntent().getStringExtra("searchKeyword"));
		search();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The search key brings the page back without a keyword, which keeps the one shown.
		if (intent.hasExtra("searchKeyword")) {
			searchField.setText(intent.getStringExtra("searchKeyword"));
			search();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Any editor action, such as the keyboard's search or done key, runs the search and is
		// consumed.
		search();
		return true;
	}

	/** Asks the server for the matches of the keyword in the search box; no keyword has none. */
	private void search() {
		String keyword = searchField.getText().toString().trim();
		// Example: "  " trims to "" and lists nothing without a request, while " tree " is sent as
		// "tree".
		if (keyword.length() == 0) {
			showResults(new ArrayList<ContentItem>());
		} else {
			SearchRequest request = new SearchRequest(keyword);
			request.setCallback(new ResponseListener() {
				@Override
				public void onResponse(ServiceResponse response) {
					// The response's features become the list; a failed request leaves the
					// previous list showing.
					showResults(((DataTaskResponse) response).getFeatures());
				}

				@Override
				public void onError(ServiceResponse response) {
				}
			});
			ServiceManager.getInstance().submit(request);
		}
	}

	/** Lists the matches for the keyword in the search box. */
	public void showResults(List<ContentItem> matches) {
		results = matches;
		List<String> titles = new ArrayList<String>();
		for (ContentItem item : matches) {
			titles.add(item.title);
		}
		resultList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		String keyword = searchField.getText().toString().trim();
		// With a keyword, the empty view shows search_no_results filled with it; with none, it
		// stays blank.
		emptyText.setText(keyword.length() > 0 ? getString(R.string.search_no_results, keyword) : "");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductInfoCardActivity.class);
		// The tapped row's ContentItem goes to the product card under
		// com.taldelin.data.featureInfo. REORDER_TO_FRONT reuses a card that is already open in
		// the task.
		intent.putExtra("com.taldelin.data.featureInfo", results.get(position));
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
