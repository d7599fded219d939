/*
 * Shows one sub-category of a tabbed catalog screen as a grid, a package list or an A-Z list,
 * loads its items from the service layer, and reports page views. onResume uses shared static
 * flags to decide whether to reload. loadContent picks the nav element, loadNav builds a ListState
 * and chooses the adapter and view from the view type, and requestContent submits a request with
 * this fragment as callback. onResponse converts items between content and package form where the
 * view type needs it and sorts them, and displayContent copies them into the adapters' backing
 * lists and updates nav names and metrics. Tapping a package in the list opens its contents in the
 * grid detail view, and closeDetailView returns to the saved list state; while
 * CategoryTabs.sendUpdates is set, clicks, touches and scroll-state changes go only to a
 * CategoryTabs handler.
 */
package com.taldelin.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.phone.adapter.CategoryAZAdapter;
import com.taldelin.phone.adapter.CategoryGridAdapter;
import com.taldelin.phone.adapter.CategoryListAdapter;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.phone.views.NetworkErrorPopup;
import com.taldelin.request.CategoryPageRequest;
import com.taldelin.request.PackageRequest;
import com.taldelin.request.response.ResponseWithItems;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.ListState;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.MainLaunchCoreActivity;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppState;
import com.taldelin.util.ContentPreloader;
import com.taldelin.util.ContentSorter;
import com.taldelin.login.FontManager;
import com.taldelin.login.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for both the list and the grid, and as the ResponseListener for every
 * request it submits, so the same click, scroll and touch handlers apply to whichever view is
 * showing.
 */
public class CategoryDetailFragment extends Fragment implements OnTouchListener, OnScrollListener,
		OnItemClickListener, ResponseListener {
	private static final String TAG = "CategoryDetailFragment";

	/**
	 * requestContent, updateNavNames and the metrics getters also use this index to pick the
	 * category, and onResume does nothing while it is negative.
	 */
	public static int categoryIndex = 1; // Index into the children of the second top-level nav element
	/**
	 * Set to true when onItemClick drills into a package, and reset to false in onCreateView and
	 * closeDetailView.
	 */
	public static boolean pendingPackageOpen = false;
	/**
	 * onResume consumes this flag: when it is set and no earlier branch applies, the content is
	 * reloaded once and the flag is cleared.
	 */
	public static boolean refreshPending = false;
	/**
	 * Built in onCreateView. The receiver answers the RemoveGridView action by calling
	 * closeDetailView on the fragment that created it.
	 */
	public static BroadcastReceiver contentReceiver = null;
	public static IntentFilter contentFilter = null;

	private ProgressBar progressBar;
	private LinearLayout detailView;
	private TextView headerView; // For collection details
	private ListView listView;
	private com.taldelin.support.adapter.CardAdapterBase adapter;
	/**
	 * Stays -1 until onResume reads the tab host. While it is -1, requestContent sends nothing and
	 * onScroll shows no letter.
	 */
	private int currentTab = -1;
	/**
	 * currentState is what is on screen, and pendingState is the state the next response will
	 * fill. savedState is the list state kept while a package detail is open, so that
	 * closeDetailView can return to it.
	 */
	private ListState currentState, pendingState, savedState = null;
	/**
	 * The adapters are built on these lists. displayContent refills them in place and calls
	 * notifyDataSetChanged, so swapping in a new list without a new adapter would leave the view
	 * showing the old one.
	 */
	private ArrayList<PackageItem> packageItems;
	private ArrayList<ContentItem> contentItems;
	private GridView gridView;
	private NavElement navElement;
	private Context context;

	// For A-Z population
	private WindowManager windowManager;
	private TextView letterOverlay;
	/**
	 * A single instance is kept so that removeCallbacks in onScroll can cancel the pending hide
	 * before a new one is posted.
	 */
	private CategoryDetailFragment.HideOverlayTask hideTask = new CategoryDetailFragment.HideOverlayTask();
	private boolean overlayShown, overlayEnabled;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts at 0, so the first letter seen always counts as a change.
	 */
	private char lastLetter = 0;
	private NavElement pendingNav; // Last selected nav element, reused for pull-down menus
	/**
	 * Holds the last routed view type. onResponse reads it to decide whether items must be
	 * converted between content and package form.
	 */
	private int contentType = TYPE_GRID; // Default

	private static final int TYPE_GRID = 0;
	private static final int TYPE_PACKAGE_LIST = 1;
	private static final int TYPE_AZ_LIST = 2;

	/**
	 * Dialog id. It is the only id showDialog handles.
	 */
	private static final int SERVER_COMMUNICATING_ERROR = 2;

	/**
	 * Builds the view and wires the list and grid to this fragment, but loads nothing itself; the
	 * first load comes from onResume. It also resets contentLoading, reloadRequested and
	 * pendingPackageOpen, and sets the page type to CATEGORY.
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		MainLaunchCoreActivity.contentLoading = false;

		View mainView = inflater.inflate(R.layout.child_tab_view, container, false);
		progressBar = (ProgressBar) mainView.findViewById(R.id.ProgressBar01);

		// Setup list
		listView = (ListView)mainView.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);

		gridView = (GridView) mainView.findViewById(R.id.grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);
		gridView.setOnTouchListener(this);

		detailView = (LinearLayout) mainView.findViewById(R.id.detailView);
		headerView = (TextView) mainView.findViewById(R.id.detailHeader);
		headerView.setTypeface(FontManager.getTypeface());

		// Cleared before the first onResume, so that branch there cannot fire for a reload
		// requested before this view existed.
		AppState.reloadRequested = false;

		// Pre-load content in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread and is not awaited. context is already set, because
				// onAttach runs before view creation.
				ContentPreloader preloader = new ContentPreloader();
				preloader.preload(context, false);
			}
		}).start();

		// The filter and receiver go into static fields, so each new view replaces the pair built
		// for the previous one.
		contentFilter = new IntentFilter();
		contentFilter.addAction("RemoveGridView");
		contentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				closeDetailView();
			}
		};

		pendingPackageOpen = false;
		CategoryTabs.pageType = "CATEGORY";
		return mainView;
	}

	/**
	 * The activity kept here is the context for preferences, adapters, dialogs and the preloader.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	/**
	 * Touches the view only while overlayShown is true, so calling it before any overlay exists
	 * does nothing.
	 */
	private void hideLetterOverlay() {
		if (overlayShown) {
			overlayShown = false;
			letterOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * The branches are tried in order and at most one loads: a forced refresh not caused by
	 * top-down navigation, then a pending AppState reload, then a pending local refresh; otherwise
	 * only the page view is reported. Afterwards forceRefresh is set back to true and topDownNav
	 * to false, so the next resume reloads unless other code changes these flags in between.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (categoryIndex >= 0) {
			PreferenceStore.putStrings(context, new String[] { "homepage" }, new String[] { "category" });
			// currentTab is refreshed from the tab host before any load, because requestContent
			// and the metrics getters index by it.
			if (CategoryTabs.getInstance().tabHost != null)
				currentTab = CategoryTabs.getInstance().tabHost.getCurrentTab();

			if (CategoryTabs.forceRefresh && !CategoryTabs.getInstance().topDownNav) {
				loadContent();
			} else if (AppState.reloadRequested) {
				AppState.reloadRequested = false;
				loadContent();
			} else if (refreshPending) {
				loadContent();
				refreshPending = false;
			} else {
				reportPageView();
			}

			overlayEnabled = true;
			// Reset tracking
			CategoryTabs.forceRefresh = true;
			CategoryTabs.getInstance().topDownNav = false;
		}
	}

	/**
	 * Picks the message by connectivity: a server error dialog with a retry when connected,
	 * otherwise the network popup. Any exception while showing either is swallowed, and then no
	 * message appears.
	 */
	private void showLoadError() {
		try {
			if (NetworkUtils.isConnected()) {
				showDialog(SERVER_COMMUNICATING_ERROR);
	        } else { // No network
	        	(new NetworkErrorPopup()).show(context, 3);
	        }
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only SERVER_COMMUNICATING_ERROR builds a dialog; any other id does nothing. Try again
	 * dismisses the dialog and reruns loadContent, swallowing its exceptions, while cancel and
	 * back only dismiss.
	 */
	private void showDialog(int id) {
		switch (id) {

		case SERVER_COMMUNICATING_ERROR: {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(getString(R.string.error))
					.setIcon(R.drawable.ic_exclamation_alert)
					.setMessage(getString(
							R.string.server_communicating_error))
					.setPositiveButton(getString(R.string.try_again),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									try {
										loadContent();
									} catch (Exception ignored) {
									}
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			}
			break;
		}
	}

	/**
	 * Does nothing without arguments. The nav element from the arguments is always stored and its
	 * alphabetical flag is set from its view type, even when a category selected in CategoryTabs
	 * is loaded instead. onScroll and onItemClick read that flag from this field.
	 */
	private void loadContent() {
		Bundle args = getArguments();
		if (args != null) {
			navElement = (NavElement)args.getSerializable("com.taldelin.data.navElement");
			navElement.alphabetical = getContentType(navElement.viewType) == TYPE_AZ_LIST;

			// A category selected elsewhere takes priority: its title goes to the tab title view
			// and it is loaded. loadNav then moves it into pendingNav, which is why its state code
			// is read from there.
			if (CategoryTabs.getInstance().selectedCategory != null) {
				CategoryTabs.getInstance().titleView.setText(CategoryTabs.getInstance().selectedCategory.title);
				loadNav(CategoryTabs.getInstance().selectedCategory);
				// loadNav keeps the selected nav in pendingNav.
				PreferenceStore.putStrings(context, new String[] { "selected_genre" }, new String[] { pendingNav.stateCode });
			} else {
				if (!navElement.viewType.equals("pullDownMenu"))
					PreferenceStore.putStrings(context, new String[] { "selected_sub_category_state_code" }, new String[] { navElement.stateCode });
				// A pull-down element has no content of its own. When the menu is not open, only
				// the spinner is hidden. When it is open, a selected category or else pendingNav
				// is reloaded, and with neither the tab host goes back to previousTab.
				if (navElement.viewType.equals("pullDownMenu")) {
					if (!AppState.pullDownMenuOpened) {
						progressBar.setVisibility(View.GONE);
					} else if (CategoryTabs.getInstance().selectedCategory != null) {
						loadNav(CategoryTabs.getInstance().selectedCategory);
					} else {
						if (pendingNav != null) {
							loadNav(pendingNav);
						} else {
							progressBar.setVisibility(View.GONE);
							CategoryTabs.getInstance().tabHost.setCurrentTab(CategoryTabs.getInstance().previousTab);
						}
					}
				} else {
					PreferenceStore.putStrings(context, new String[] { "selected_genre" }, new String[] { navElement.stateCode });
					loadNav(navElement);
				}
			}
		}
	}

	/**
	 * Resets the state for one nav element and routes it by view type to a grid, a package list or
	 * an A-Z list, each with a fresh backing list and adapter. A view type that getContentType
	 * maps to -1 runs no case, which leaves the grid adapter made by getRequestType and the
	 * visible view unchanged; requestContent still runs.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadNav(NavElement nav) {
		progressBar.setVisibility(View.VISIBLE);
		currentState = new ListState();

		currentState.navElement = nav;
		currentState.requestId = nav.requestId;
		// This is an exact, case-sensitive match, unlike getContentType. A view type of NoTextGrid
		// therefore routes to the package list while noTextGrid stays false.
		currentState.noTextGrid = nav.viewType.equals("noTextGrid");

		// Route content
		currentState.requestType = getRequestType(nav.returnDataType);
		// By now getRequestType has replaced contentItems and adapter with a grid pair, and each
		// matched case below replaces them again.
		contentType = getContentType(nav.viewType);

		switch (contentType) {

		case TYPE_GRID:
			com.taldelin.support.AppState.listMode = false;
			contentItems = new ArrayList<ContentItem>();
			adapter = new CategoryGridAdapter(context, contentItems);
			gridView.setAdapter(adapter);
			// previousTab takes currentTab only when lastTab is known (not -1) and differs from
			// currentTab. The pull-down path in loadContent switches back to previousTab.
			if ((CategoryTabs.getInstance().lastTab != -1) && (currentTab != CategoryTabs.getInstance().lastTab))
				CategoryTabs.getInstance().previousTab = currentTab;

			showGrid();
			break;
		case TYPE_PACKAGE_LIST:
			com.taldelin.support.AppState.listMode = false;
			listView.setVerticalScrollBarEnabled(false);
			packageItems = new ArrayList<PackageItem>();
			// Tells the list adapter whether the data comes as a landing or an admin package
			// response.
			boolean landingOrAdmin = (!TextUtils.isEmpty(nav.returnDataType) && (nav.returnDataType.equals("landingResponse")
					|| nav.returnDataType.equals("adminPackageResponse")));
			adapter = new CategoryListAdapter(context, packageItems, currentState.noTextGrid, landingOrAdmin);
			listView.setAdapter(adapter);
			if ((CategoryTabs.getInstance().lastTab != -1) && (currentTab != CategoryTabs.getInstance().lastTab))
				CategoryTabs.getInstance().previousTab = currentTab;

			showList();
			break;
		case TYPE_AZ_LIST:
			listView.setVerticalScrollBarEnabled(false);
			listView.setFastScrollEnabled(true);
			listView.setTextFilterEnabled(true);
			// setFastScrollAlwaysVisible exists from API 11, which is why the method carries the
			// HONEYCOMB target annotation.
			if (Build.VERSION.SDK_INT >= 11)
				listView.setFastScrollAlwaysVisible(true);
			setupLetterOverlay();
			contentItems = new ArrayList<ContentItem>();
			adapter = new CategoryAZAdapter(context, contentItems);
			listView.setAdapter(adapter);
			if ((CategoryTabs.getInstance().lastTab != -1) && (currentTab != CategoryTabs.getInstance().lastTab))
				CategoryTabs.getInstance().previousTab = currentTab;

			showList();
			break;
		}

		// The two parts are joined without a separator: a code of FC and a state code of FC.FE
		// give FCFC.FE.
		currentState.categoryPath = nav.code + nav.stateCode;
		requestContent(currentState);
		// selectedCategory is consumed here. It is kept in pendingNav so a later pull-down reload can
		// reuse it, then cleared. Loading the arguments' nav element therefore leaves pendingNav
		// null.
		pendingNav = CategoryTabs.getInstance().selectedCategory;
		CategoryTabs.getInstance().selectedCategory = null;
	}

	/**
	 * Lets other code stop a later pull-down load from reusing the last selected category.
	 */
	public void clearPendingNav() {
		pendingNav = null;
	}

	/**
	 * The window manager is fetched on every call. The overlay view is created and queued for
	 * adding only while letterOverlay is null, which holds again after onDestroyView nulls it.
	 */
	private void setupLetterOverlay() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (letterOverlay == null) {
			// Setup the A-Z position indicator
			LayoutInflater layoutInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			letterOverlay = (TextView) layoutInflater.inflate(R.layout.list_position, null);
			letterOverlay.setTypeface(FontManager.getTypeface());
			letterOverlay.setVisibility(View.INVISIBLE);

			// The overlay is added to the window on a later message rather than inline. It takes
			// neither focus nor touches, so the list below keeps receiving them. It stays attached
			// until onDestroyView() removes it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					overlayEnabled = true;
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.TYPE_APPLICATION,
							LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
							PixelFormat.TRANSLUCENT);
					windowManager.addView(letterOverlay, lp);
				}
			});
		}
	}

	/**
	 * Maps the response type name to the number requestContent switches on: 1 for landing or
	 * category browse, 3 for product browse, 2 for admin packages, and -1 otherwise. Both 1 and -1
	 * end in the default category page request. type must not be null, because equals is called on
	 * it. As a side effect it also resets contentItems and adapter.
	 */
	private int getRequestType(String type) {
		// Route content and init
		contentItems = new ArrayList<ContentItem>();
		adapter = new CategoryGridAdapter(context, contentItems);

		if (type.equals("landingResponse") || type.equals("categoryBrowseResponse"))
			return 1;
		else if (type.equals("productBrowseResponse"))
			return 3;
		else if (type.equals("adminPackageResponse"))
			return 2;
		else
			return -1;
	}

	/**
	 * Matching ignores case, so AZLISTGRID gives the A-Z list. Anything unmatched gives -1, which
	 * loadNav's switch does not handle.
	 */
	private int getContentType(String displayMode) {
		if (displayMode.equalsIgnoreCase("landingFlowCover")
				|| displayMode.equalsIgnoreCase("noTextGrid")
				|| displayMode.equalsIgnoreCase("Collections"))
			return TYPE_PACKAGE_LIST;
		else if (displayMode.equalsIgnoreCase("AZListGrid"))
			return TYPE_AZ_LIST;
		else if (displayMode.equalsIgnoreCase("textGrid"))
			return TYPE_GRID;
		else
			return -1;
	}

	/**
	 * Stores state as pendingState first, because onResponse fills whichever state was stored
	 * last.
	 */
	private void requestContent(ListState state) {
		progressBar.setVisibility(View.VISIBLE);
		pendingState = state;

		// A package detail needs no request. The contents of the package at packageIndex in the
		// fragment's packageItems list are copied into the state and shown at once.
		if (state.packageDetail) {
			// Package contents are already loaded locally
			ArrayList<ContentItem> items = new ArrayList<ContentItem>();
			for (int i = 0; i < packageItems.get(state.packageIndex).contentItems.size(); i++)
				items.add(packageItems.get(state.packageIndex).contentItems.get(i));
			state.contentItems = items;
			displayContent(state);
		} else {
			if (CategoryTabs.getInstance().categories != null) {
				// Only send the request while a sub-category tab is selected
				List<NavElement> secondLevel = CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).children;
				// Uses the category at categoryIndex under the second top-level entry. When that
				// category has no second-level children, it counts as having one tab.
				int subCategoryCount = secondLevel != null ? secondLevel.size() : 1;
				// Example: with 4 sub-category tabs, tabs 0 to 3 send a request. A currentTab of 4
				// or -1 sends none, and the spinner shown above stays visible.
				if ((currentTab != -1) && (currentTab < subCategoryCount)) {
					if (state.requestType == 3) { // Product browse
						PackageRequest packageRequest = new PackageRequest(false);
						packageRequest.setRequestId(state.requestId);
						packageRequest.setUseCache(true);
						packageRequest.setCallback(this);
						ServiceManager.getInstance().submit(packageRequest);
					} else {
						CategoryPageRequest categoryRequest;
						switch (state.requestType) {
							case 2: { // Admin package
								categoryRequest = new CategoryPageRequest(state.categoryPath, state.noTextGrid, state.adminRequest, false, false, true);
								categoryRequest.setRequestId(state.requestId);
								break;
							}
							default: {
								categoryRequest = new CategoryPageRequest(state.categoryPath, state.noTextGrid, false, true, false, false);
								categoryRequest.setRequestId(state.requestId);
								break;
							}
						}
						categoryRequest.setUseCache(true);
						categoryRequest.setCallback(this);
						ServiceManager.getInstance().submit(categoryRequest);
					}
				}
			}
		}
	}

	/**
	 * While CategoryTabs.sendUpdates is set, a click only sends message 0 to its handler.
	 * Otherwise the click is resolved against currentState, using its content list when that is
	 * non-empty and its package list otherwise, with position as the index in either.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (CategoryTabs.getInstance().sendUpdates) {
			if (CategoryTabs.getInstance().handler != null)
				CategoryTabs.getInstance().handler.sendEmptyMessage(0);
		} else {
			if ((currentState.contentItems != null) && (currentState.contentItems.size() > 0)) {
				ContentItem contentItem = currentState.contentItems.get(position);
				// Alphabetical lists skip locked items and drill into a collection when noTextGrid
				// is set. Other items open directly: the logged-in screen when logged in, and the
				// detail page otherwise.
				if (navElement.alphabetical) {
					if (!contentItem.locked) {
						if (currentState.noTextGrid) { // Drill into the collection
							// detailView is visible whenever the grid is shown, so a package opens
							// only from the list. savedState keeps the list state for
							// closeDetailView.
							if (detailView.getVisibility() != View.VISIBLE) {
								savedState = currentState;
								pendingPackageOpen = true;
								openPackageDetail(position);
							}
						} else {
							if (com.taldelin.support.AppSettings.getInstance().isLoggedIn()) {
								PhoneNavigator.openPhoneScreen(context, 8, contentItem.contentId);
							} else {
								PhoneNavigator.openDetail(context, 8, contentItem.contentId, null, contentItem.title, 0);
							}
						}
					}
				} else {
					if (com.taldelin.support.AppSettings.getInstance().isLoggedIn()) {
						PhoneNavigator.openPhoneScreen(context, 8, contentItem.contentId);
					} else {
						PhoneNavigator.openDetail(context, 8, contentItem.contentId, null, contentItem.title, 0);
					}
				}
			} else {
				// Reached when the state's content list is empty. After a package response shown
				// as a grid, displayContent leaves the packages in the state and empties its
				// content list, so grid taps land here.
				PackageItem packageItem = currentState.packageItems.get(position);
				if (!packageItem.locked) {
					// ASSET is matched case-sensitively, while the other types ignore case. Assets
					// under the ASE.FT state code open the detail page whether or not the user is
					// logged in.
					if (packageItem.type.equals("ASSET")) {
						if (navElement.stateCode.equalsIgnoreCase("ASE.FT")) {
							PhoneNavigator.openDetail(context, 8, packageItem.contentId, null,
									packageItem.title, 0);
						} else {
							if (com.taldelin.support.AppSettings.getInstance().isLoggedIn()) {
								PhoneNavigator.openPhoneScreen(context, 8, packageItem.contentId);
							} else {
								PhoneNavigator.openDetail(context, 8, packageItem.contentId, null, packageItem.title, 0);
							}
						}
					} else if (packageItem.type.equalsIgnoreCase("BUNDLE")
							|| packageItem.type.equalsIgnoreCase("CATEGORY")) {
						// Bundles and categories open their own detail screen and pass the
						// position. Any other type is treated as a package and opened in the
						// detail grid.
						PhoneNavigator.openDetail(context, 15, packageItem.contentId,
								packageItem.type, String.valueOf(6), position);
					} else {
						if (detailView.getVisibility() != View.VISIBLE) {
							savedState = currentState;
							pendingPackageOpen = true;
							openPackageDetail(position);
						}
					}
				}
			}
		}
	}

	/**
	 * Hides the detail container and the collection header. Hiding the header is what drops the
	 * collection suffix from page names.
	 */
	private void showList() {
		listView.setVisibility(View.VISIBLE);
		detailView.setVisibility(View.GONE);
		headerView.setVisibility(View.GONE);
	}

	/**
	 * Leaves the header as it is; openPackageDetail shows it itself.
	 */
	private void showGrid() {
		listView.setVisibility(View.GONE);
		detailView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.VISIBLE);
	}

	private boolean isListVisible() {
		return (listView != null) && (listView.getVisibility() == View.VISIBLE);
	}

	/**
	 * In A-Z mode, shows the first letter of the top visible item. The overlay becomes visible
	 * only when it is hidden and the letter differs from the last one, but its text is updated on
	 * every call and the hide is pushed back to 3000 ms after the latest scroll. Example:
	 * scrolling from Apple into Banana shows B, and 3 s with no scroll hides it; scrolling again
	 * within the B items leaves it hidden with its text still set. Each normalized title needs at
	 * least one character for charAt(0).
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if ((currentTab != -1) && navElement.alphabetical && overlayEnabled
				&& (contentItems.size() > firstVisibleItem)) {
			char letter = ContentSorter.normalizeTitle(contentItems.get(firstVisibleItem).title).charAt(0);
			if (!overlayShown && (letter != lastLetter)) {
				overlayShown = true;
				letterOverlay.setVisibility(View.VISIBLE);
			}

			letterOverlay.setText(Character.valueOf(letter).toString());
			handler.removeCallbacks(hideTask);
			handler.postDelayed(hideTask, 3000);
			lastLetter = letter;
		}
	}

	/**
	 * onScroll posts this through handler, so it runs on that handler's thread.
	 */
	private final class HideOverlayTask implements Runnable {
		@Override
		public void run() {
			hideLetterOverlay();
		}
	}

	/**
	 * Pauses the adapter's loading when a touch scroll starts and resumes it when scrolling stops.
	 * A fling changes nothing, so loading paused by a touch scroll stays paused until idle. While
	 * sendUpdates is set, scroll-state changes go only to the CategoryTabs handler.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (CategoryTabs.getInstance().sendUpdates) {
			if (CategoryTabs.getInstance().handler != null)
				CategoryTabs.getInstance().handler.sendEmptyMessage(0);
		} else {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					if (adapter != null)
						adapter.resumeLoading();

					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					if (adapter != null)
						adapter.pauseLoading();

					break;
				}
			}
		}
	}

	/**
	 * The overlay window is only hidden here; it stays attached until onDestroyView.
	 */
	@Override
	public void onPause() {
		applyPendingRestore();
		hideLetterOverlay(); // Remove overlay window
		overlayEnabled = false; // Disable popup letter rendering
		super.onPause();
	}

	/**
	 * Releases views and lists. Removing the overlay from the window and nulling it makes
	 * setupLetterOverlay create a new one for the next view. Any exception is swallowed, so a
	 * failure part-way leaves the later fields still set.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (listView != null) {
				listView = null;
			}
			if (detailView != null) {
				detailView.removeAllViews();
				detailView = null;
			}
			currentState = null;
			headerView = null;
			if ((windowManager != null) && (letterOverlay != null)) {
				windowManager.removeView(letterOverlay);
				overlayEnabled = false;
				windowManager = null;
				letterOverlay = null;
			}
			contentItems = null;
			packageItems = null;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Consumes the CategoryTabs.restorePending flag and marks the shown state restored when there
	 * is one. The flag is cleared even when there is no state.
	 */
	private void applyPendingRestore() {
		if (CategoryTabs.restorePending) {
			if (currentState != null)
				currentState.restored = true;

			CategoryTabs.restorePending = false;
		}
	}

	/**
	 * Returning true consumes the touch, so while sendUpdates is set the list or grid does not get
	 * the gesture. displayContent removes this listener once content arrives, and later touches
	 * are not checked here.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (CategoryTabs.getInstance().sendUpdates) {
			if (CategoryTabs.getInstance().handler != null)
				CategoryTabs.getInstance().handler.sendEmptyMessage(0);
			return true;
		} else {
			return false;
		}
	}

	// Render and present detail view with package content
	private void openPackageDetail(int position) {
		// Works only while the list is visible. It switches to the grid, titles the header with
		// the package at position in the fragment's packageItems, and builds a new grid adapter
		// over the contentItems list, which requestContent's local branch then fills through
		// displayContent.
		CategoryTabs.pageType = "PACKAGE";
		if (isListVisible()) {
			showGrid();
			headerView.setVisibility(View.VISIBLE);
			headerView.setText(packageItems.get(position).title);
			adapter = new CategoryGridAdapter(context, contentItems);
			gridView.setAdapter(adapter);

			// Now load package contents
			ListState state = new ListState();
			state.packageDetail = true;
			state.packageIndex = position;
			requestContent(state);
		}
	}

	/**
	 * Returns from a package detail to the list. It clears the items shown in the detail, both in
	 * the state and in the grid's backing list, then restores the state saved when the package was
	 * opened and reports the list page again. The receiver built in onCreateView also calls it.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public void closeDetailView() {
		pendingPackageOpen = false;
		showList();

		if ((currentState != null) && (currentState.contentItems != null))
			currentState.contentItems.clear();
		if (contentItems != null)
			contentItems.clear();
		currentState = savedState;

		reportPageView();
	}

	/**
	 * The top name comes from the category at categoryIndex. The sub name is that category's child
	 * at currentTab, or the top name when it has no children. An out-of-range currentTab throws,
	 * and displayContent's catch then also skips reportPageView.
	 */
	private void updateNavNames() {
		com.taldelin.support.AppState.getInstance().topNavName = CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).title; // Top level nav name
		String subNavName = CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).children == null ?
				com.taldelin.support.AppState.getInstance().topNavName : CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).children.get(currentTab).title; // Second level nav name
		com.taldelin.support.AppState.getInstance().subNavName = subNavName;
	}

	/**
	 * Sends nothing until the tab categories are loaded.
	 */
	private void reportPageView() {
		// Reporting details for tab page
		if (CategoryTabs.getInstance().categories != null) {
			Bundle metricsBundle = new Bundle();
			metricsBundle.putString("Metrics_PageType", getPageType());
			metricsBundle.putString("Metrics_PageSubType", getPageSubType());
			metricsBundle.putString("Metrics_PageName", getPageName());
			MetricsTracker.logPage(metricsBundle);
		}
	}

	/**
	 * Returns Free Content for the FC code and the category title otherwise. Returns null when the
	 * second top-level entry or its children are missing.
	 */
	private String getPageType() {
		NavElement contentFolder = CategoryTabs.getInstance().categories.get(1);
		if ((contentFolder != null) && (contentFolder.children != null)) {
			NavElement navItem = contentFolder.children.get(categoryIndex);
			return navItem.code.equals("FC") ? "Free Content" : navItem.title;
		} else return null;
	}

	/**
	 * The featured page of the FC category is reported as Featured. Otherwise the sub-type follows
	 * the current tab: the title view text for a pull-down menu, the collection title while the
	 * header is visible, and the tab title in other cases.
	 */
	private String getPageSubType() {
		NavElement contentFolder = CategoryTabs.getInstance().categories.get(1);
		if ((contentFolder != null) && (contentFolder.children != null)) {
			NavElement navItem = contentFolder.children.get(categoryIndex);
			String navCode = navItem.code;
			String stateCode = navItem.stateCode;
			if ((navCode.equals("FC")) && (stateCode.equals("FC.FE"))) {
				return "Featured";
			} else {
				if (navItem.children != null) {
					navItem = navItem.children.get(currentTab);
					if (navItem.viewType.equalsIgnoreCase("pullDownMenu"))
						return CategoryTabs.getInstance().titleView.getText().toString();
					else if (isDetailHeaderVisible())
						return headerView.getText().toString();
					else
						return navItem.title;
				} else return null;
			}
		} else return null;
	}

	/**
	 * Null parts are joined as the text null. Example: category Movies and tab Drama with no
	 * collection open give Movies|Drama. With collection Classics open, the sub-type becomes the
	 * header text, giving Movies|Classics followed by | and the collection-details string.
	 */
	private String getPageName() {
		String baseName = getPageType() + "|" + getPageSubType();
		if (isDetailHeaderVisible()) // Collection detail open
			return baseName + "|" + getString(R.string.m_collection_details);
		else
			return baseName;
	}

	private boolean isDetailHeaderVisible() {
		return headerView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Type 23 reads content items and type 24 reads package items; other types are ignored. Both
	 * fill pendingState, convert the items when their form does not suit contentType, and then
	 * pass the state to displayContent.
	 */
	@Override
	public void onResponse(ServiceResponse response) {
		switch (response.getType()) {
		case 23:
			// When the response carries no items, pendingState keeps whatever content list it
			// already had.
			if ((response instanceof ResponseWithItems) && (((ResponseWithItems) response).getContentItems() != null))
				pendingState.contentItems = (((ResponseWithItems) response).getContentItems());

			// In package-list mode, each content item is wrapped as a PACKAGE item with its title,
			// id and bundle info. The original items move to cachedContentItems and the content
			// list is emptied, so displayContent shows the packages.
			if ((pendingState.contentItems != null) && (pendingState.contentItems.size() > 0) && (contentType == TYPE_PACKAGE_LIST)) {
				// Present the content items as packages
				pendingState.packageItems = new ArrayList<PackageItem>();
				for (int i = 0; i < pendingState.contentItems.size(); i++) {
					PackageItem packageItem = new PackageItem();
					packageItem.title = pendingState.contentItems.get(i).title;
					packageItem.type = "PACKAGE";
					CategoryTabs.pageType = "PACKAGE";
					packageItem.contentId = pendingState.contentItems.get(i).contentId;
					packageItem.bundleInfo = pendingState.contentItems.get(i).bundleInfo;
					pendingState.packageItems.add(packageItem);
				}

				pendingState.cachedContentItems = new ArrayList<ContentItem>();
				pendingState.cachedContentItems.addAll(pendingState.contentItems);
				pendingState.contentItems.clear();
			} else {
				// Sort items
				pendingState.contentItems = ContentSorter.sortContentItems(pendingState.contentItems);
				// Otherwise the items are sorted, and they are also grouped when the state's nav
				// element is alphabetical.
				if (pendingState.navElement.alphabetical)
					pendingState.contentItems = ContentSorter.groupContentItems(pendingState.contentItems);
			}

			displayContent(pendingState);
			break;

		case 24:
			if ((response instanceof ResponseWithItems) && (((ResponseWithItems) response).getPackageItems() != null))
				pendingState.packageItems = (((ResponseWithItems) response).getPackageItems());

			// Outside package-list mode, each package becomes a content item with its bundle info
			// as packageInfo. It takes its images from the package's first content item when there
			// is one.
			if ((pendingState.packageItems != null) && (pendingState.packageItems.size() > 0) && (contentType != TYPE_PACKAGE_LIST)) {
				// Convert the packages into content items for the grid
				pendingState.contentItems = new ArrayList<ContentItem>();
				for (int i = 0; i < pendingState.packageItems.size(); i++) {
					ContentItem contentItem = new ContentItem();
					contentItem.title = pendingState.packageItems.get(i).title;
					if ((pendingState.packageItems.get(i).contentItems != null) && (pendingState.packageItems.get(i).contentItems.size() > 0)) {
						contentItem.imageUrl = pendingState.packageItems.get(i).contentItems.get(0).imageUrl;
						contentItem.thumbnailUrl = pendingState.packageItems.get(i).contentItems.get(0).thumbnailUrl;
					}
					contentItem.contentId = pendingState.packageItems.get(i).contentId;
					contentItem.packageInfo = pendingState.packageItems.get(i).bundleInfo;
					pendingState.contentItems.add(contentItem);
				}

				// Iterate and sort content list
				pendingState.contentItems = ContentSorter.sortContentItems(pendingState.contentItems);
				if (pendingState.navElement.alphabetical) {
					pendingState.contentItems = ContentSorter.groupContentItems(pendingState.contentItems);
				}

				// Process collections as well
				pendingState.packageItems = ContentSorter.sortPackageItems(pendingState.packageItems);
				if (pendingState.navElement.alphabetical) {
					pendingState.packageItems = ContentSorter.groupPackageItems(pendingState.packageItems);
				}

				// The packages have been sorted and grouped like the content. Here they move to
				// cachedPackageItems and the list is emptied, so displayContent shows the
				// converted items.
				pendingState.cachedPackageItems = new ArrayList<PackageItem>();
				pendingState.cachedPackageItems.addAll(pendingState.packageItems);
				pendingState.packageItems.clear();
			}

			displayContent(pendingState);
			break;
		}
	}

	/**
	 * showLoadError decides between the two messages, and the spinner is left as it was.
	 */
	@Override
	public void onError(ServiceResponse response) {
		showLoadError(); // Offline (or server error)
	}

	/**
	 * Copies the state's items into the adapter's backing list and notifies the adapter, then
	 * removes the touch listeners set in onCreateView. When a cache exists, the cached list is
	 * copied back into the state and the displayed list is emptied, so the state ends up holding
	 * the list that was not shown; onItemClick relies on this.
	 */
	private void displayContent(ListState state) {
		try {
			// Package items are checked first, so a state holding both lists shows packages.
			// onResponse empties one list into a cache before calling here, which is
			// how it picks the branch.
			if ((state.packageItems != null) && (state.packageItems.size() > 0)) {
				// When the fragment's packageItems was never created, which happens outside
				// package-list mode, nothing is copied but the adapter is still notified.
				if (packageItems != null) {
					packageItems.clear();
					//noinspection unchecked
					packageItems.addAll(state.packageItems);
				}

				adapter.notifyDataSetChanged();
				listView.setOnTouchListener(null);
			} else if ((state.contentItems != null) && (state.contentItems.size() > 0)) {
				if (contentItems != null) {
					contentItems.clear();
					//noinspection unchecked
					contentItems.addAll(state.contentItems);
				}

				adapter.notifyDataSetChanged();
				// In this branch the adapter is also reattached to the grid.
				gridView.setAdapter(adapter);
				listView.setOnTouchListener(null);
				gridView.setOnTouchListener(null);
			}

			if ((state.cachedContentItems != null) && (state.cachedContentItems.size() > 0)) {
				state.contentItems = new ArrayList<ContentItem>();
				//noinspection unchecked
				state.contentItems.addAll(state.cachedContentItems);
				state.packageItems.clear();
			}

			if ((state.cachedPackageItems != null) && (state.cachedPackageItems.size() > 0)) {
				state.packageItems = new ArrayList<PackageItem>();
				//noinspection unchecked
				state.packageItems.addAll(state.cachedPackageItems);
				state.contentItems.clear();
			}

			// Tab sync runs once. The first tab of the category whose title equals subNavName picks
			// the tab, tab 0 is used when none matches, and the flag is then cleared.
			if ((com.taldelin.support.AppState.getInstance().subNavName != null) && com.taldelin.support.CacheStore.getInstance(context).syncNavigation
					&& (!navElement.title.equals(com.taldelin.support.AppState.getInstance().subNavName))) {
				// Select the tab whose title matches the current sub nav name
				int tabIndex = 0;
				for (int i = 0; i < CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).children.size(); i++) {
					NavElement nav = CategoryTabs.getInstance().categories.get(1).children.get(categoryIndex).children.get(i);
					if (com.taldelin.support.AppState.getInstance().subNavName.equals(nav.title)) {
						tabIndex = i;
						break;
					}
				}
				CategoryTabs.getInstance().tabHost.setCurrentTab(tabIndex);
				com.taldelin.support.CacheStore.getInstance(context).syncNavigation = false;
			}

			updateNavNames();
			reportPageView();
		} catch (Exception ignored) {
		}

		// These lines run even when the try failed, as do storing the state and hiding the
		// spinner. A null state keeps the previous currentState.
		com.taldelin.support.CacheStore.getInstance(context).syncNavigation = false;
		com.taldelin.support.CacheStore.getInstance(context).loading = false;

		if (state != null)
			currentState = state;

		progressBar.setVisibility(View.GONE);

	}

}
