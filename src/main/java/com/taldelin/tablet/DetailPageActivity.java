/*
 * Shows a detail page of episodes, either from a package passed in the intent or from a series the
 * server returns for a series key. onCreate and onNewIntent call loadContent, which either shows
 * the passed items at once or submits a series request. The response reaches onResponse, then
 * prepareSeries, then buildPage, which adds season tabs, the series pass footer and the episode
 * adapter. When the user is logged in, buildPage waits for a second series pass response. Page
 * state lives both in fields and in the shared AppState singleton, whose tabName, reloadRequested
 * and subcategory drive tab restore, reloads in onResume and metrics names.
 */
package com.taldelin.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SearchActivity;
import com.taldelin.comparators.EpisodeComparator;
import com.taldelin.comparators.SeriesComparator;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.ThemeHelper;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.cache.ImageCache;
import com.taldelin.data.UserSession;
import com.taldelin.logging.Logger;
import com.taldelin.requests.SeriesRequest;
import com.taldelin.requests.SeriesPassRequest;
import com.taldelin.tasks.response.DataTaskResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.FontManager;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.Analytics;
import com.taldelin.support.SeriesPassManager;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.deeplink.RequestParams;
import com.taldelin.support.model.PackageItem;
import com.taldelin.support.deeplink.ShareInfo;
import com.taldelin.tablet.adapters.EpisodeAdapter;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.views.SocialSharingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as scroll listener to pause and resume the adapter's loading, and as the single
 * ResponseListener for both the series request (type 25) and the series pass request (type 29),
 * which onResponse tells apart by type.
 */
@SuppressLint("NewApi")
public class DetailPageActivity extends HBOActionBarActivity implements AbsListView.OnScrollListener, ResponseListener {

	private static final String TAG = "DetailPage";

	/**
	 * Tab strip inside the list header; scrollToSelectedTab casts its parent to
	 * HorizontalScrollView.
	 */
	private LinearLayout tabContainer;

	/**
	 * Intent currently driving the page; onNewIntent replaces it and loadContent(null) reads its
	 * extras, so it can differ from getIntent().
	 */
	private Intent intent;

	/**
	 * Inflated once in onCreate and only ever added or removed as the list footer by
	 * updateSeriesPassFooter and the teardown steps.
	 */
	private View footerView;

	/**
	 * Episodes now shown. For a season tab it is the same list object as that season's episodes,
	 * so clearing it also empties that season.
	 */
	private List<ContentItem> episodes;

	/**
	 * Upper-cased text of the chosen tab, or empty when none; tab clicks compare against it
	 * ignoring case to skip repeat clicks.
	 */
	private String selectedTab = "";

	/**
	 * False until the first onResume, so that first call leaves the page tracking set by onCreate
	 * unchanged.
	 */
	private boolean resumed = false;
	
	/**
	 * Whether the shown season offers a series pass; the all-episodes view keeps it false.
	 */
	private boolean footerVisible = false;
	
	/**
	 * Starts empty so onSaveInstanceState can serialize it before any page is built; buildPage
	 * replaces it after each series load.
	 */
	private RequestParams pageState = new RequestParams();
	/**
	 * Confirm and dismiss both go to handleAlertAction, so closing an alert has the same effect as
	 * confirming it.
	 */
	private ActionListener alertListener = new ActionListener() {
		@Override
		public void onActionConfirmed(int id, View view) {
			handleAlertAction(id);
		}

		@Override
		public void onActionShown(int id) {
		}

		@Override
		public void onActionDismissed(int id) {
			handleAlertAction(id);
		}
	};

	private ProgressBar progressBar;
	private TextView addToSeriesText;

	/**
	 * Set after a login started from the footer; buildPage performs the add at most once and then
	 * clears it.
	 */
	private boolean pendingSeriesPassAdd;
	private ListView listView;
	private EpisodeAdapter adapter;
	private RelativeLayout shareRoot;
	private SocialSharingView socialSharingView;
	/**
	 * Share data from the series response; stays null on the package path, so the sharing view is
	 * then left as initialized.
	 */
	private ShareInfo pageMeta;

	/**
	 * Null on the package path with items; onResume reuses its key and product type to refetch,
	 * and buildPage reads it.
	 */
	private SeriesRequest seriesRequest;
	private TextView seriesPassLabel;
	private RelativeLayout addToSeriesButton;
	private ImageView seriesPassIcon;

	/**
	 * "ALL EPISODES" followed by each season name upper-cased; more than one entry means tabs are
	 * shown.
	 */
	private ArrayList<String> tabTitles;

	private TextView pageTitle;

	/**
	 * Seasons from the response, never empty once set; entry 0 supplies the page title and the key
	 * used for series pass checks.
	 */
	private List<ContentItem> seriesList;

	private PackageItem sectionContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setKidsLockable(true);
		
		// When AppState asks for a relaunch, the activity finishes before any view or load is set
		// up.
		if (AppState.getInstance().shouldRelaunch(savedInstanceState)) {
			finish();
		} else {

			ThemeHelper.getInstance().applyTheme(getWindow());
			setContentView(R.layout.content_page);

			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			listView = (ListView) findViewById(R.id.listview);
			listView.setOnScrollListener(this);

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// Header is inflated without a parent, so the title and share layout params are set in
			// code below.
			View header = inflater.inflate(R.layout.list_view_header, null);
			pageTitle = (TextView) header.findViewById(R.id.pageTitle);

			shareRoot = (RelativeLayout) header.findViewById(R.id.share_root);
			socialSharingView = new SocialSharingView(this);
			socialSharingView.init();
			shareRoot.addView(socialSharingView);

			// Tablet puts the title left of the share buttons and aligns the buttons to the
			// title's bottom on the right with a 14 dp margin; other devices place the buttons
			// under the title. onConfigurationChanged repeats these rules.
			if (DeviceUtils.isTablet) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, shareRoot.getId());
				pageTitle.setLayoutParams(params);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.bottomMargin = DeviceUtils.dpToPx(14);
				params1.addRule(RelativeLayout.ALIGN_BOTTOM, pageTitle.getId());
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				shareRoot.setLayoutParams(params1);

			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				pageTitle.setLayoutParams(params);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.BELOW, pageTitle.getId());
				shareRoot.setLayoutParams(params1);
			}

			tabContainer = (LinearLayout) header.findViewById(R.id.tabLayout);

			
			// Not attached here; it joins the list only when a season with a series pass is shown.
			footerView = inflater.inflate(R.layout.add_to_series_footer, null);
			seriesPassIcon = (ImageView) footerView.findViewById(R.id.series_pass_icon);
			seriesPassLabel = (TextView) footerView.findViewById(R.id.series_pass_add_remove);
			addToSeriesButton = (RelativeLayout) footerView.findViewById(R.id.addtoseries);
			addToSeriesButton.setOnClickListener(new View.OnClickListener() {

				// Reachable only while the footer is attached, which happens after seriesList is
				// set, so entry 0 exists. Logged in, it toggles the pass on that key and sends
				// metrics only for an add; logged out, it opens login with request code 1001,
				// which onActivityResult handles.
				@Override
				public void onClick(View view) {
					String string = "t key is: " + seriesList.get(0).tKey;
					if (AppSettings.getInstance().isLoggedIn()) {
						ProgressBar progressbar = (ProgressBar) addToSeriesButton.findViewById(R.id.progressBar);
						if (UserSession.getInstance().isSeriesPassed(seriesList.get(0).tKey, false)) {
							new SeriesPassManager().removeFromSeries(seriesList.get(0).tKey, addToSeriesButton, progressbar);
						} else {
							new SeriesPassManager().addToSeries(seriesList.get(0), addToSeriesButton, progressbar);
							sendSeriesPassMetrics();
						}
					} else {
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.putExtra("loginType", "loginUser");
						intent.putExtra("loginResult", 1000);
						intent.putExtra("ButtonType", "Get Series Pass");
						startActivityForResult(intent, 1001);

					}

				}
			});

			// Header is added before any adapter is set on the list.
			listView.addHeaderView(header);

			intent = getIntent();
			// May be null; loadContent checks the series key extra before it.
			sectionContent = (PackageItem) intent.getSerializableExtra("com.taldelin.data.sectionContent");

			AppState.getInstance().previousPage = AppState.getInstance().currentPage;
			AppState.getInstance().currentPage = AppState.PageType.DetailPage;
			AppState.getInstance().reloadRequested = false;

			// A null tab name loads the stored last tab. Any other value becomes empty, which
			// matches no non-empty tab text, so findSelectedTabIndex falls back to index 0.
			if (AppState.getInstance().tabName == null) {
				AppState.getInstance().tabName = PreferenceStore.getString(getApplicationContext(),
								"KEY_LAST_VISITED_TAB");
			} else {
				AppState.getInstance().tabName = "";
			}

			loadContent(null);

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.intent = intent;
		sectionContent = (PackageItem) this.intent.getSerializableExtra("com.taldelin.data.sectionContent");

		AppState.getInstance().previousPage = AppState.getInstance().currentPage;
		AppState.getInstance().currentPage = AppState.PageType.DetailPage;
		AppState.getInstance().reloadRequested = false;
		
		//cleanup before we load a new series
		footerVisible = false;
		if(tabContainer!=null){
			tabContainer.removeAllViews();
		}
		// The list is detached before its backing lists are cleared, so the old adapter no longer
		// serves the view.
		if (listView.getFooterViewsCount() > 0 && listView.getAdapter()!=null) {
			listView.removeFooterView(footerView);
		}
		listView.setAdapter(null);
		if(episodes!=null){
			episodes.clear();
			episodes = null;
		}
		if(seriesList!=null){
			seriesList.clear();
			seriesList = null;
		}
		if(tabTitles!=null){
			tabTitles.clear();
			tabTitles = null;
		}
		
		selectedTab = "";
		adapter = null;

		// Runs before super.onNewIntent; the field set above, not getIntent(), carries the new
		// extras into loadContent.
		loadContent(null);

		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1001 comes from the footer button's login launch. The result code is
		// ignored, and only the logged-in state decides whether the add is queued. The reload that
		// onResume then runs builds the page again, and the queued add with it.
		if (requestCode == 1001) {
			if (AppSettings.getInstance().isLoggedIn()) {
				pendingSeriesPassAdd = true;
				AppState.getInstance().reloadRequested = true;
			}
		}
	}

	/**
	 * A non-null intent comes only from onResume's reload and carries key and product type, with
	 * no title update. With null, this.intent is read: a series key is fetched, with product type
	 * defaulting to "CATEGORY"; otherwise a package with items is shown at once; a package without
	 * items is fetched by its own key. With neither, nothing loads.
	 */
	private void loadContent(Intent intent) {
		if (intent != null) {
			seriesRequest = new SeriesRequest(intent.getStringExtra("series_tkey"), intent.getStringExtra("product_type"));
			requestSeries();
		} else {
			if (this.intent.getStringExtra("series_tkey") != null) {
				String productType = this.intent.getStringExtra("product_type");
				if (productType == null) {
					productType = "CATEGORY";
				}
				seriesRequest = new SeriesRequest(this.intent.getStringExtra("series_tkey"), productType);

				showTitle(this.intent.getStringExtra("pageTitle"));

				requestSeries();

			} else if (sectionContent != null) {
				if (sectionContent.contentItems != null) {
					// Copies the item references so sorting below leaves
					// sectionContent.contentItems in its own order.
					episodes = new ArrayList<ContentItem>();
					episodes.addAll(sectionContent.contentItems);
					// Packages keep their given order and set tabName "Collection Details"; other
					// types show "category | title", e.g. "Drama" and "Season 1" give "Drama |
					// Season 1", with tabName "Season 1", and are sorted.
					if (sectionContent.type.equals("PACKAGE") || sectionContent.type.equals("adminPackageElementResponse")) {
						pageTitle.setText(sectionContent.title);
						showTitle(sectionContent.title);
						AppState.getInstance().currentSubCategory = sectionContent.title;
						AppState.getInstance().tabName = "Collection Details";
						showEpisodes();
					} else {
						pageTitle.setText(sectionContent.category + " | " + sectionContent.title);
						showTitle(sectionContent.category + " | " + sectionContent.title);
						AppState.getInstance().currentSubCategory = sectionContent.category;
						AppState.getInstance().tabName = sectionContent.title;
						EpisodeComparator c = new EpisodeComparator();
						Collections.sort(episodes, c);

						showEpisodes();
					}

				} else {
					// This path never sets tabs from a response until onResponse returns.
					seriesRequest = new SeriesRequest(sectionContent.tKey, "CATEGORY");
					showTitle(sectionContent.title);
					requestSeries();
				}

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumed) {
			AppState.getInstance().previousPage = AppState.getInstance().currentPage;
			AppState.getInstance().currentPage = AppState.PageType.DetailPage;

		} else
			resumed = true;

		// The flag is cleared before reloading, so one request causes one rebuild.
		if (AppState.getInstance().reloadRequested) {
			AppState.getInstance().reloadRequested = false;
			
			reloadActionBar();
			if(seriesRequest == null) {
				loadContent(null);
			}
			else {
				String tkey = seriesRequest.getSeriesTkey();
				String producttype = seriesRequest.getProductType();
				//cleanup
				footerVisible = false;
				if(tabContainer!=null){
					tabContainer.removeAllViews();
				}
				if (listView.getFooterViewsCount() > 0 && listView.getAdapter()!=null) {
					listView.removeFooterView(footerView);
				}
				listView.setAdapter(null);
				if(episodes!=null){
					episodes.clear();
					episodes = null;
				}
				if(seriesList!=null){
					seriesList.clear();
					seriesList = null;
				}
				if(tabTitles!=null){
					tabTitles.clear();
					tabTitles = null;
				}
				
				// Keeps the current tab across the refetch: "SEASON 2" is matched ignoring case by
				// findSelectedTabIndex, which selects tab 2 and seriesList entry 1.
				AppState.getInstance().tabName = selectedTab;
				adapter = null;
				loadContent(new Intent().putExtra("series_tkey", tkey).putExtra("product_type", producttype));
			}
			
		}
		else if(AppSettings.getInstance().isLoggedIn() && seriesList != null && !seriesList.isEmpty()){
			if (UserSession.getInstance().isSeriesPassed(seriesList.get(0).tKey, false)) {
				// remove series pass func
				seriesPassLabel.setText(getString(R.string.series_detail_footer_delete));
				seriesPassIcon.setImageResource(R.drawable.ic_minus_remove_series_pass);
			} else {
				// add series pass
				seriesPassLabel.setText(getString(R.string.series_detail_footer_add));
				seriesPassIcon.setImageResource(R.drawable.ic_plus_add_series_pass);
			}
		}

	}

	@Override
	protected void onNavigationReady() {
		resetActionBar();

		enterTitleMode();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The bundle that AppState returns is the one extended and passed to super.
		Bundle state = AppState.getInstance().saveState(outState);
		state.putString("statemgmt_app_state_info", pageState.serialize());
		super.onSaveInstanceState(state);
	}

	private void showTitle(String title) {
		setActionBarTitle(title);
	}

	public void showEpisodes() {
		// Clears the image cache and builds a fresh adapter each call. The list becomes visible
		// and the spinner hides, and the list is stored in the session. resumeLoading starts
		// loading without waiting for a scroll to go idle.
		ImageCache.getInstance().clear();
		
		sendPageMetrics();

		listView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setSelector(android.R.color.transparent);
		adapter = new EpisodeAdapter(this, episodes);
		listView.setAdapter(adapter);
		storeEpisodes();

		if (adapter != null) {
			adapter.resumeLoading();
		}
	}

	@Override
	public boolean onSearchRequested() {
		Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
		// Reorder-to-front brings an existing search activity forward instead of stacking a new
		// one.
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(searchIntent);
		return false;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DeviceUtils.refreshDisplayMetrics(getApplicationContext(), TAG);

		// Layout rules are reapplied only while the share row is visible, using the same tablet
		// and phone rules as onCreate.
		if (shareRoot.getVisibility() == View.VISIBLE) {
			if (DeviceUtils.isTablet) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, shareRoot.getId());
				pageTitle.setLayoutParams(params);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.bottomMargin = DeviceUtils.dpToPx(14);
				params1.addRule(RelativeLayout.ALIGN_BOTTOM, pageTitle.getId());
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				shareRoot.setLayoutParams(params1);

			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				pageTitle.setLayoutParams(params);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.BELOW, pageTitle.getId());
				shareRoot.setLayoutParams(params1);
			}
		}

		// The background step is empty; it only defers scrollToSelectedTab to a later main-thread
		// turn after the configuration change.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				scrollToSelectedTab();

			};

		}.execute();
	}

	@Override
	public void onBackPressed() {
		// Sets the shared reload flag that onResume reads. It also clears the session, watchlist views
		// and stored last tab and collection, so the next detail page opens on its first tab.
		AppState.getInstance().reloadRequested = true;
		Analytics.getInstance().flush();

		if(seriesList!=null){
			seriesList.clear();
			seriesList = null;
		}
		
		UserSession.getInstance().clear();
		
		AppState.getInstance().currentSubCategory = null;
		AppState.getInstance().tabName = null;
		WatchListManager.getInstance().resetViews();
		PreferenceStore.putStrings(getApplicationContext(), new String[]{"KEY_LAST_VISITED_TAB","KEY_LAST_VISITED_COLLECTION_TKEY"}, new String[]{"",""});
		super.onBackPressed();
	}

	/**
	 * Builds one tab per title; the tag keeps the title and the text is upper-cased. Tab i maps to
	 * seriesList entry i-1, and tab 0 shows all seasons; this holds because prepareSeries builds
	 * titles in the sorted seriesList order. For [ALL EPISODES, SEASON 1, SEASON 2], tapping tab 2
	 * gives j = 1.
	 */
	private void addTabs(List<String> sublist, Context context) {

		// Null or empty titles leave the strip unchanged.
		if (sublist != null && !sublist.isEmpty()) {
			tabContainer.removeAllViews();
			final List<TextView> tabs = new ArrayList<TextView>();

			for (String p : sublist) {
				final TextView textView = new TextView(context);
				textView.setTypeface(FontManager.getTypeface());
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				textView.setTextColor(Color.parseColor("#7c7c7c"));
				textView.setTag(p);
				textView.setText(p.toUpperCase(Locale.getDefault()));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, DeviceUtils.dpToPx(42), 0);
				textView.setPadding(0, DeviceUtils.dpToPx(15), 0, DeviceUtils.dpToPx(15));

				tabs.add(textView);
				tabContainer.addView(textView, params);

			}

			for (int i = 0; i < tabs.size(); i++) {
				// the first tab shows all episodes, the others map to seriesList entries
				final int j = i - 1;
				tabs.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						if (!selectedTab.equalsIgnoreCase(((TextView) v).getText().toString())) {
							selectedTab = ((TextView) v).getText().toString();
							AppState.getInstance().tabName = v.getTag().toString();
							// Persisted so a later onCreate with a null tab name can restore it.
							PreferenceStore.putStrings(getApplicationContext(),
									new String[] { "KEY_LAST_VISITED_TAB" },
									new String[] { AppState.getInstance().tabName });

							// Every tab is reset to grey with no background before the tapped one
							// is highlighted.
							for (TextView tab : tabs) {
								tab.setTextColor(Color.parseColor("#7c7c7c"));
								tab.setBackgroundResource(0);
							}

							((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
							v.setBackgroundResource(R.drawable.navigationbar_selected);

							if (j > -1) {
								footerVisible = seriesList.get(j).seriesPassAvailable;
								updateSeriesPassFooter(footerVisible);
								// Swaps the list inside the existing adapter instead of building a
								// new one, so the footer and header stay.
								episodes = seriesList.get(j).episodes;
								adapter.setEpisodes(episodes);
								
							} else {
								// Rebuilds the combined list from every season in seriesList
								// order, which prepareSeries already sorted.
								episodes = new ArrayList<ContentItem>();
								for (ContentItem info : seriesList) {
									episodes.addAll(info.episodes);
								}

								footerVisible = false;
								updateSeriesPassFooter(false);
								adapter.setEpisodes(episodes);
							}
							storeEpisodes();

							// tabName was updated above, so the page name sent names the new tab.
							sendPageMetrics();

						}
					}

				});

			}

			// Restores the remembered tab. For a season tab, findSelectedTabIndex also swaps in
			// that season's episodes and footer, so addTabs must run before updateSeriesPassFooter
			// and showEpisodes build the list in buildPage.
			int selected = findSelectedTabIndex(tabs);
			// Index 0 is used when no tab matched, which is the all-episodes tab.
			tabs.get(selected).setTextColor(Color.parseColor("#FFFFFF"));
			tabs.get(selected).setBackgroundResource(R.drawable.navigationbar_selected);
			selectedTab = tabs.get(selected).getText().toString();
			AppState.getInstance().tabName = tabs.get(selected).getTag().toString();
		}
	}

	private void updateSeriesPassFooter(boolean showAddToSeriesButton) {
		
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerView);
		}

		if (showAddToSeriesButton) {
			listView.addFooterView(footerView);
			if (AppSettings.getInstance().isLoggedIn() && seriesList != null && seriesList.size() != 0
					&& UserSession.getInstance().isSeriesPassed(seriesList.get(0).tKey, false)) {
				// remove series pass func
				seriesPassLabel.setText(getString(R.string.series_detail_footer_delete));
				seriesPassIcon.setImageResource(R.drawable.ic_minus_remove_series_pass);
			} else {
				// add series pass
				seriesPassLabel.setText(getString(R.string.series_detail_footer_add));
				seriesPassIcon.setImageResource(R.drawable.ic_plus_add_series_pass);
			}
			
		} 
	}

	private void requestSeries() {

		progressBar.setVisibility(View.VISIBLE);

		seriesRequest.setCallback(this);
		ServiceManager.getInstance().submit(seriesRequest);
	}

	private void prepareSeries() {

		// When logged in, the page is built only after the series pass request answers (onResponse
		// type 29 calls buildPage), so the footer label reflects the current pass state.
		// When logged out, it is built directly at the end of this method.
		if (AppSettings.getInstance().isLoggedIn()) {
			SeriesPassRequest seriesPassRequest = new SeriesPassRequest();
			seriesPassRequest.setCallback(this);
			ServiceManager.getInstance().submit(seriesPassRequest);
		}
		// onResponse reached this only with a non-empty list, so entry 0 exists; the title is read
		// before seasons are sorted.
		episodes = seriesList.get(0).episodes;
		
		String seriesname = seriesList.get(0).altTitle;
		pageTitle.setText(seriesname);
		showTitle(seriesname);
		
		AppState.getInstance().currentSubCategory = seriesname;

		if (seriesList != null && seriesList.size() > 0) {

			tabTitles = new ArrayList<String>();
			tabTitles.add("ALL EPISODES");
			
			// Several seasons: seasons are sorted, each season's episodes sorted in place, and all
			// of them concatenated into a new list for the all-episodes tab, with one title per
			// season. footerVisible is left as is, so the all-episodes view shows no footer after
			// a teardown.
			if (seriesList.size() > 1) {
				// this is actually a series
				SeriesComparator c = new SeriesComparator();
				Collections.sort(seriesList, c);

				episodes = new ArrayList<ContentItem>();
				for (ContentItem info : seriesList) {
					EpisodeComparator c2 = new EpisodeComparator();
					Collections.sort(info.episodes, c2);
					episodes.addAll(info.episodes);
					tabTitles.add(info.seasonName.toUpperCase(Locale.getDefault()));
				}

			} else {
				// this is season of a series
				EpisodeComparator c = new EpisodeComparator();
				Collections.sort(seriesList.get(0).episodes, c);

				episodes = new ArrayList<ContentItem>();

				episodes.addAll(seriesList.get(0).episodes);

				footerVisible = seriesList.get(0).seriesPassAvailable;

				episodes = seriesList.get(0).episodes;

			}
		}
		if(!AppSettings.getInstance().isLoggedIn()){
			buildPage();
		}
		
	}

	/**
	 * Runs from prepareSeries when logged out or from the type 29 response when logged in, so
	 * seriesRequest is always set here. Alert 21 is shown for a kids profile when series pass is
	 * enabled. With episodes it builds tabs, the footer and the list, applies share info and runs
	 * any queued add. It then pushes an analytics state with key and title.
	 */
	private void buildPage() {
		progressBar.setVisibility(View.GONE);
		
		if (AppSettings.getInstance().isSeriesPassEnabled() 
				&& AppSettings.getInstance().isLoggedIn()
				&& UserSession.getInstance().getProfile().isKidsProfile()) {
			showAlert(21);
		}

		if (episodes != null && episodes.size() > 0) {

			if (tabTitles != null && tabTitles.size() > 1) {
				addTabs(tabTitles, getApplicationContext());
			} else {
				// With one season no tabs exist, so metrics use this fixed name.
				AppState.getInstance().tabName = "All Episodes";
			}

			if (tabTitles != null && tabTitles.size() > 0) {
				updateSeriesPassFooter(footerVisible);
				showEpisodes();
			}

			if (pageMeta != null)
				socialSharingView.setShareInfo(pageMeta);

			// The queued add is skipped when the series already has a pass; the footer is forced
			// on so its button and spinner can show progress.
			if (pendingSeriesPassAdd) {
				if (!UserSession.getInstance().isSeriesPassed(seriesList.get(0).tKey, false)) {
					sendSeriesPassMetrics();
					updateSeriesPassFooter(true);
					ProgressBar progressbar = (ProgressBar) addToSeriesButton.findViewById(R.id.progressBar);
					SeriesPassManager request = new SeriesPassManager();
					request.addToSeries(seriesList.get(0), addToSeriesButton,progressbar);
				}
			}
			// Cleared after the attempt, so a later reload does not add again.
			pendingSeriesPassAdd = false;

		}
		
		if (seriesRequest.getSeriesTkey() != null && pageTitle.getText() != null) {
			pageState = new RequestParams();
			pageState.setType(2);
			pageState.put("series_tkey", seriesRequest.getSeriesTkey());
			pageState.put("pageTitle", pageTitle.getText().toString());
			
			pageState = Analytics.getInstance().prepareState(pageState);
			Analytics.getInstance().pushState(pageState);
		}
		

	}

	/**
	 * Compares tab text with AppState.tabName ignoring case and returns the first match, or 0 when
	 * the name is null or unmatched. A season match also sets footerVisible, the footer and
	 * episodes for entry i-1, e.g. "season 1" at index 1 loads entry 0.
	 */
	private int findSelectedTabIndex(List<TextView> valueList) {
		if (AppState.getInstance().tabName != null) {
			for (int i = 0; i < valueList.size(); i++) {
				if (valueList.get(i).getText().toString().equalsIgnoreCase(AppState.getInstance().tabName)) {
					int j = i - 1;
					if (j != -1) {
						footerVisible = seriesList.get(j).seriesPassAvailable;
						updateSeriesPassFooter(footerVisible);
						episodes = seriesList.get(j).episodes;
					}
					return i;
				}
			}
		}
		return 0;
	}

	private void storeEpisodes() {
		// Called after each list change so the session always holds the list now shown.
		UserSession.getInstance().setEpisodes(episodes);
	}

	/**
	 * Finds the first tab whose text matches tabName ignoring case. It then scrolls the strip so
	 * that tab starts 15 px from the left edge, reading getLeft only after a 50 ms background
	 * sleep once back on the main thread.
	 */
	private void scrollToSelectedTab() {
		if (tabContainer != null) {
			for(int i=0;i<tabContainer.getChildCount();i++) {
				if (((TextView) tabContainer.getChildAt(i)).getText().toString()
						.equalsIgnoreCase(AppState.getInstance().tabName)) {
					
					final int index = i;
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {

							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
							return null;
						}

						protected void onPostExecute(Void result) {
							// scroll the tab strip so the selected tab is visible
							((HorizontalScrollView) tabContainer.getParent()).scrollTo(tabContainer.getChildAt(index).getLeft() - 15, 0);
							};

					}.execute();
					
					break;
					
				}
			}
			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading pauses while a finger drags the list and resumes when it stops; a fling changes
		// nothing, so a pause from the drag before it stays until idle.
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        	if (listView != null && adapter != null) adapter.resumeLoading();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	if (listView != null && adapter != null) adapter.pauseLoading();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            break;
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onResponse(ServiceResponse response) {
		switch (response.getType()) {
		case 25: {
			if (response instanceof DataTaskResponse) {
				DataTaskResponse r = (DataTaskResponse) response;
				
				if(r.getFeatures().isEmpty()) {
					Logger.log(TAG, "ALERT: empty list in ScreenResponse");
					
					showErrorAlert();
				}
				else {
					seriesList = r.getFeatures();
					pageMeta = r.getShareInfo();
					prepareSeries();
				}
			}
			break;
		}
		case 29: {
			buildPage();
			break;
		}
		}
	}

	@Override
	public void onError(ServiceResponse response) {
		new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage(getString(R.string.error_communicating_with_server))
			.setCancelable(false)
			.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.cancel();
					}
					finish();
				}
			}).create().show();
	}
	
	private void sendPageMetrics(){
		// Reads AppState at call time, so tabName and subcategory must already be set for the view
		// being reported.
		Bundle bundle = new Bundle();
		bundle.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		bundle.putString("Metrics_PageSubType", AppState.getInstance().currentSubCategory);
		bundle.putString("Metrics_PageName", buildPageName());
		MetricsTracker.logPage(bundle);
	}
	
	private void sendSeriesPassMetrics(){
		Bundle bundle = new Bundle();
		bundle.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		bundle.putString("Metrics_PageSubType", AppState.getInstance().currentSubCategory);
		bundle.putString("Metrics_SeriesPassName", AppState.getInstance().currentSubCategory);
		bundle.putString("Metrics_PageName", buildPageName());
		MetricsTracker.trackSeriesPass(bundle);
	}
	
	/**
	 * Joins category, subcategory and tab with "|", e.g. "Series|Show A|SEASON 1"; a null field
	 * appears as "null" through string concatenation.
	 */
	private String buildPageName() {
		String pagename=AppState.getInstance().currentCategory;
		pagename = pagename + "|" + AppState.getInstance().currentSubCategory;
		pagename = pagename + "|" + AppState.getInstance().tabName;
		return pagename;
	}
	
	private void showAlert(int alert) {
		// Skipped while the activity is finishing.
		if (!isFinishing()) {
			new ActionRunner(this, alertListener).run(alert);
		}
	}
	
	private void showErrorAlert() {
		// Alert 30 replaces 24 while a deep link is pending, which routes the follow-up to the
		// kids page instead of home.
		showAlert(!DeepLinkUtils.isDeepLinkPending() ? 24 : 30);
	}
	
	protected void handleAlertAction(int alert) {
		// Alert 24 opens home and 30 the kids page; any other id, including the kids-profile alert
		// 21, is only logged.
		switch (alert) {
		case 24:
			launchHomeScreen();
			break;
		case 30:
			launchKidsPage();
			break;

		default:
			Logger.log(TAG, "default reached in launchNextAfterAlert: " + alert);
			break;
		}
	}
}
