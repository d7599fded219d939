package com.taldelin.phone;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.login.LoginUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.AppState;
import com.taldelin.support.CacheStore;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.model.ContentItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone category tabs on the default (phone) configuration. No activity of this app hosts
 * them, so the test hosts them as the phone's category page would: a plain FragmentActivity with a
 * TabHost. Robolectric's own TabHost shadow adds no tab views, so the framework's TabHost runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CategoryTabsTest.FrameworkTabHost.class, CategoryTabsTest.FrameworkTabSpec.class })
public class CategoryTabsTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	/** A category page holding the tabs of the category saved as selected. */
	private static TabHost open() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TabHost tabHost = new TabHost(activity, null);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		TabWidget widget = new TabWidget(activity);
		widget.setId(android.R.id.tabs);
		FrameLayout tabContent = new FrameLayout(activity);
		tabContent.setId(android.R.id.tabcontent);
		FrameLayout pages = new FrameLayout(activity);
		pages.setId(View.generateViewId());
		column.addView(widget);
		column.addView(tabContent);
		column.addView(pages);
		tabHost.addView(column);
		activity.setContentView(tabHost);
		tabHost.setup();

		CategoryTabs tabs = CategoryTabs.getInstance();
		tabs.tabHost = tabHost;
		tabs.tabWidget = widget;
		tabs.titleView = new TextView(activity);
		CategoryTabs.tabManager = new CategoryTabs.FragmentTabManager(activity, tabHost, pages.getId());
		tabs.setupTabs(activity);
		new AppHost().settle(1000);
		return tabHost;
	}

	private static String label(TabHost tabHost, int tab) {
		return ((TextView) tabHost.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tab_label)).getText().toString();
	}

	private static List<String> grid(TabHost tabHost) {
		GridView grid = (GridView) tabHost.findViewById(R.id.grid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((ContentItem) grid.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	@Test
	public void tabsComeFromTheNavigationTreeAndEachShowsItsCategoryGrid() throws Exception {
		backend.loadNavigation();
		// as LoginUtils' main-page load hands the navigation to the tabs
		LoginUtils.menuItems = AccountManager.getInstance().getMenuItems();
		AppState.getInstance().resetNavigation();
		PreferenceStore.putStrings(RuntimeEnvironment.getApplication(),
				new String[] { "selected_category_state_code" }, new String[] { "MO.AL" });

		TabHost tabHost = open();
		assertEquals(2, tabHost.getTabWidget().getTabCount());
		assertEquals("All", label(tabHost, 0));
		assertEquals("Family", label(tabHost, 1));
		assertEquals(Arrays.asList("The Lantern Keeper", "The Long Harbour", "Moonfield", "Paper Kites", "Salt and Cedar",
				"Seven Bridges North"), grid(tabHost));

		tabHost.setCurrentTab(1);
		new AppHost().settle(1000);
		assertEquals(Arrays.asList("The Lantern Keeper", "Moonfield"), grid(tabHost));

		// Saving parental settings clears the content cache: the reopened page returns to the tab last shown.
		CacheStore.getInstance(null).clear();
		tabHost = open();
		assertEquals(1, tabHost.getCurrentTab());
		assertEquals(Arrays.asList("The Lantern Keeper", "Moonfield"), grid(tabHost));
	}
}
