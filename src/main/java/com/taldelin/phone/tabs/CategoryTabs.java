/*
 * Keeps a singleton that builds a TabHost's tabs from the navigation menu, plus a
 * FragmentTabManager that swaps one fragment per tab into a container. setupTabs finds the visible
 * child of menu item 1 whose state code matches the stored "selected_category_state_code",
 * publishes its index in CategoryDetailFragment.categoryIndex, and adds a tab for each visible
 * child of that category. onTabChanged later reads that same index to find the sub-category behind
 * the selected tab. Much of the state is static and shared, and titleView, tabHost, tabWidget and
 * tabManager must be set before setupTabs runs. resetTabs and clearInstance tear this state down.
 */
package com.taldelin.phone.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.login.LoginUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.CategoryDetailFragment;
import com.taldelin.phone.SeriesDetailPage;
import com.taldelin.phone.dialogs.TabView;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.NavElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryTabs {
	public static FragmentTabManager tabManager;
	private static final String LOG_TAG = "LoadCategoryTab";
	private static CategoryTabs instance;
	/**
	 * Estimated pixel width per title character before scaling; see the width step in setupTabs.
	 */
	private static final int TAB_CHAR_WIDTH = 8;
	private static final int TAB_PADDING_DP = 40;
	public static boolean suppressSelection = false;
	public static boolean pendingUpdate = true;
	public static String title = "";
	public boolean updatingTabs = false;
	/** The tab host. */
	public TabHost tabHost;

	/** The tab widget. */
	public TabWidget tabWidget;

	/** The title view. */
	public TextView titleView;
	public int tabIndex;
	public int savedTabIndex;
	public List<NavElement> categories;
	public NavElement selectedCategory;
	public Handler handler;
	public boolean sendUpdates;
	public int pullDownTabIndex;

	public String lastCategoryCode;
	public static String productType;
	public static String pageType;
	public static boolean forceRefresh = true;
	public static boolean restorePending;
	public boolean topDownNav;
	public int previousTab;
	public int lastTab = -1;

	/**
	 * Each call reassigns categories from LoginUtils.menuItems, so a new menu list is picked up on
	 * the next call.
	 */
	public static CategoryTabs getInstance() {
		if (instance == null) {
			instance = new CategoryTabs();
		}
		instance.categories = LoginUtils.menuItems;
		return instance;
	}

	/**
	 * Builds tabs from the subcategories of menu item 1. Finishes the activity when the menu has
	 * fewer than two items, item 1 is null, no visible category matches the stored state code, or
	 * no nested item is visible.
	 */
	public void setupTabs(Context context) {
		titleView.setText(title);
		List<NavElement> items = getInstance().categories;
		if (items == null || items.size() < 2) {
			((Activity) context).finish();
			return;
		}
		NavElement tempNav = items.get(1);
		if (tempNav == null) {
			((Activity) context).finish();
			return;
		}
		// This local list shadows the categories field.
		List<NavElement> categories = tempNav.children;
		String stateCode = PreferenceStore.getString(context, "selected_category_state_code");
		int categoryIndex = -1;
		for (int i = 0, size = categories.size(); i < size; i++) {
			tempNav = categories.get(i);
			// The state code is compared without regard to case, and hidden categories never match
			// even when their code does.
			if (tempNav.stateCode.equalsIgnoreCase(stateCode) && !tempNav.displayMode.equalsIgnoreCase("DISPLAY_NEVER")) {
				categoryIndex = i;
				break;
			}
		}

		CategoryDetailFragment.categoryIndex = categoryIndex;
		if (categoryIndex == -1) {
			((Activity) context).finish();
			return;
		}

		Bundle args;
		categories = getInstance().categories.get(1).children;
		List<NavElement> nestedItems = categories.get(CategoryDetailFragment.categoryIndex).children;
		// A category with no children becomes its own single tab.
		if (nestedItems == null) {
			nestedItems = new ArrayList<NavElement>();
			nestedItems.add(instance.categories.get(1).children.get(CategoryDetailFragment.categoryIndex));
		}

		// tabPosition counts only visible items, starting at -1. It therefore indexes the tab
		// widget, not nestedItems.
		int tabPosition = -1;
		int defaultTab = 0;
		for (NavElement element : nestedItems) {
			if (!element.displayMode.equalsIgnoreCase("DISPLAY_NEVER")) {
				tabPosition++;
				TabHost.TabSpec tab = null;
				tab = tabHost.newTabSpec(element.title);

				// A defaultTab of -1 means the isDefault flag decides. Any other value wins and is
				// then reset to -1, so it applies to one setup only. For example, if three visible
				// children exist and the third is isDefault, defaultTab becomes 2.
				if (element.defaultTab == -1) {
					defaultTab = element.isDefault ? tabPosition : defaultTab;
				} else {
					defaultTab = element.defaultTab;
					element.defaultTab = -1;
				}

				int layoutId = element.isLast ? R.layout.last_tab : R.layout.tab_view;
				tab.setIndicator(new TabView(layoutId, context, element));

				// If several pull-down items exist, the last visible one wins.
				if (element.type.equals("pullDownMenu")) {
					instance.pullDownTabIndex = tabPosition;
				}

				args = new Bundle();
				args.putSerializable("com.taldelin.data.navElement", element);
				Class<?> clazz = null;	
				// For a singleSeason tab the args are replaced, so the navElement is not passed,
				// and the static productType is set to "BUNDLE".
				if (AppSettings.getInstance().isSeasonPageEnabled()) {
					if (element.type.equalsIgnoreCase("singleSeason")) {
						clazz = SeriesDetailPage.class;
						productType = "BUNDLE";
						args = new Bundle();
						args.putString("singleSeasonURL", element.url);
						args.putString("product_type", productType);
					} else {
						clazz = CategoryDetailFragment.class;
					}
				} else {
					clazz = CategoryDetailFragment.class;
				}

				String title = "";
				if (!TextUtils.isEmpty(element.type)) {
					title = element.type;
				}

				// Since title holds element.type, the flag is true exactly for pullDownMenu items.
				// The tab tag is element.title, so two tabs with the same title share one tabInfos
				// entry.
				tabManager.addTab(tab, clazz, args, tabPosition, title.equals("pullDownMenu"));

				// fix spacing
				int textWidth = element.title.length() * TAB_CHAR_WIDTH;
				// A tab with this state code marks the widget, which hides the tab bar below.
				if (element.stateCode.equalsIgnoreCase("FC.FE")) {
					tabWidget.setTag("FC.FE");
				}
				tabWidget.getChildAt(tabPosition).getLayoutParams().width = (int) (textWidth * AppSettings.getInstance().getScale() + 0.5f);
			}
		}

		// No visible child means no tab was added.
		if (tabPosition < 0) {
			((Activity) context).finish();
			return;
		}

		// An out-of-range default falls back to the first tab: with three tabs (tabPosition 2), a
		// defaultTab of 5 becomes 0.
		if (defaultTab > tabPosition) {
			defaultTab = 0;
		}

		tabHost.setCurrentTab(defaultTab); // set active tab

		if (tabWidget.getTag() == null || !tabWidget.getTag().equals("FC.FE")) {
			tabWidget.setVisibility(TabHost.VISIBLE);
			// 40 dp of top padding makes room for the visible tab bar; with scale 2.0 that is 80
			// px.
			int paddingPixels = (int) (TAB_PADDING_DP * AppSettings.getInstance().getScale() + 0.5f);
			tabHost.getTabContentView().setPadding(0, paddingPixels, 0, 0);
		} else {
			tabWidget.setVisibility(TabHost.GONE);
			tabHost.getTabContentView().setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Reads tabManager.currentInfo, so a tab must have been selected before this runs. The static
	 * tabManager is cleared even when tabHost is already null.
	 */
	public void resetTabs() {
		if (tabHost != null) {
			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();
			Fragment fragment = tabManager.currentInfo.fragment;
			if (!fragment.isDetached()) {
				FragmentTransaction ft = tabManager.activity.getSupportFragmentManager().beginTransaction();
				ft.detach(tabManager.currentInfo.fragment);
				ft.commit();
			}
			tabHost = null;
		}
		tabManager = null;
	}

	public static class FragmentTabManager implements TabHost.OnTabChangeListener {

		/**
		 * Keyed by tab tag, which setupTabs sets to the element title.
		 */
		private final Map<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
		private final FragmentActivity activity;
		private final int containerId;
		private final TabHost tabHost;
		private TabInfo currentInfo;

		public FragmentTabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
			this.activity = activity;
			this.tabHost = tabHost;
			this.containerId = containerId;
			this.tabHost.setOnTabChangedListener(this);
			tabInfos.clear();
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args, int index, boolean isPullDownTab) {
			tabSpec.setContent(new EmptyTabContentFactory(activity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clazz, args, index);
			// A fragment with the same tag may already be in the fragment manager; it is detached
			// so that only the selected tab's fragment stays attached.
			info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if ((info.fragment != null) && !info.fragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commitAllowingStateLoss();
			}

			tabInfos.put(tag, info);
			tabHost.addTab(tabSpec);

			// index is the tab's position in the widget. The listener handles ACTION_UP and
			// returns false, so the normal tab selection still runs.
			if (isPullDownTab) {
				((TabView) tabHost.getTabWidget().getChildAt(index)).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							((TabView) v).handleTabClick(activity, ((TabView) v).tab);
						}
						return false;
					}
				});
			}
		}

		@Override
		public void onTabChanged(String tabId) {
			if (instance != null) {
				instance.lastCategoryCode = null;
			}

			if (currentInfo != null) {
				// Set only when leaving an existing tab, not on the first selection.
				CategoryTabs.suppressSelection = true;
				if (currentInfo.fragment instanceof CategoryDetailFragment) {
					((CategoryDetailFragment) currentInfo.fragment).clearPendingNav();
				}
			}

			if ((instance != null) && instance.sendUpdates) {
				if (instance.handler != null) {
					instance.handler.sendEmptyMessage(0);
				}
			}

			// getInstance also refreshes categories from the menu before they are read below.
			CategoryTabs.getInstance().titleView.setText(title);
			instance.updatingTabs = false;
			pendingUpdate = true;

			TabInfo newTab = this.tabInfos.get(tabId);
			// Selecting the tab that is already current does no fragment work.
			if (currentInfo != newTab) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

				// detach the current fragment
				if ((currentInfo != null) && (currentInfo.fragment != null)) {
					ft.detach(currentInfo.fragment);
				}

				if (newTab != null) {
					// The fragment is created on first selection and added under the tab tag;
					// later selections reattach it.
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(activity, newTab.tabClass.getName(), newTab.args);
						ft.add(containerId, newTab.fragment, newTab.tag);
					}
					else {
						ft.attach(newTab.fragment);
					}
				}

				ft.commit();
				// Runs the swap at once, before currentInfo changes and the current tab is read
				// below.
				activity.getSupportFragmentManager().executePendingTransactions();
				currentInfo = newTab;
			}

			// Finds the sub-category behind the current tab and, if it is a pull-down menu, stores
			// its state code.
			if (instance.categories.size() > 1) {
				List<NavElement> items = instance.categories.get(1).children;
				if (items != null) {
					if (items.size() > CategoryDetailFragment.categoryIndex) {
						items = items.get(CategoryDetailFragment.categoryIndex).children;
						// Hidden subcategories have no tab, so the tab index counts the shown ones.
						List<NavElement> shownItems = new ArrayList<NavElement>();
						// Filters to visible children so the list lines up with tab positions,
						// since setupTabs skips hidden ones.
						for (int i = 0; (items != null) && (i < items.size()); i++) {
							if (!items.get(i).displayMode.equalsIgnoreCase("DISPLAY_NEVER")) {
								shownItems.add(items.get(i));
							}
						}
						items = shownItems;
						if ((items != null) && (items.size() > tabHost.getCurrentTab())) {
							NavElement pdmSubCategory = items.get(tabHost.getCurrentTab());
							if (pdmSubCategory.type.equalsIgnoreCase("pullDownMenu")) {
								PreferenceStore.putStrings(activity, new String[] { "selected_sub_category_state_code" }, new String[] { pdmSubCategory.stateCode });
							}
						}
					}
				}
			}
		}

		final static class TabInfo {
			private final String tag;
			private final Class<?> tabClass;
			private final Bundle args;
			int index;
			private Fragment fragment;

			TabInfo(String tag, Class<?> clazz, Bundle args, int index) {
				this.tag = tag;
				this.tabClass = clazz;
				this.args = args;
				this.index = index;
			}
		}

		/**
		 * Tab content lives in the fragment container, so each tab gets a zero-size placeholder
		 * view.
		 */
		static class EmptyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {

				View view = new View(context);
				view.setMinimumWidth(0);
				view.setMinimumHeight(0);
				return view;
			}
		}
	}

	/**
	 * True only when the first menu item is marked DISPLAY_NEVER.
	 */
	public boolean hasHiddenFirstCategory() {
		return (categories != null) && (categories.size() > 0)
				&& ("DISPLAY_NEVER".equalsIgnoreCase(categories.get(0).displayMode));
	}

	/**
	 * The next getInstance call builds a fresh object; static fields such as tabManager and title
	 * keep their values.
	 */
	public void clearInstance() {
		if (instance != null) {
			instance.tabHost = null;
		}
		instance = null;
	}
}
