/*
 * Opens ContentPageActivity in a tablet landscape configuration with the backend rule in place,
 * then inspects the list adapter, the visible texts and the intents that were started. chooseTab
 * drives the action-bar tab picker through Robolectric's latest popup window, and withText and
 * texts search the view tree recursively. The Kids test swaps in PlatformTabHost and
 * PlatformTabSpec so the TabWidget holds its indicators. The Kids Lock test stores a master PIN
 * before launch so the access pad can be opened with it. Each test starts with the first-install
 * flag cleared and the configuration loaded.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.adapters.AzAdapter;
import com.taldelin.tablet.adapters.CollectionsPageAdapter;
import com.taldelin.tablet.adapters.ContentPageAdapter;
import com.taldelin.tablet.adapters.FamilyPageAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Category page: the category's tabs, each tab's list in the adapter its view type names, and a
 * tile opening the product card or the series page with its item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ContentPageTest {
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();

	@Before
	public void signedOut() {
		PreferenceStore.putStrings(app, new String[] { "isFirstInstall" }, new String[] { "no" });
		new ConfigLoader().load();
	}

	/**
	 * Collects the text of every shown view with this id, depth-first in child order; isShown also
	 * checks ancestors, so views hidden by a parent are left out, and each match is assumed to be
	 * a TextView.
	 */
	private static List<String> texts(View view, int id) {
		List<String> texts = new ArrayList<String>();
		if (view.getId() == id && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		}
		return texts;
	}

	/** Picks a tab from the action bar's list of the category's tabs; returns the tab titles. */
	private List<String> chooseTab(Activity page, String tab) {
		// The secondary button opens the tab list as a popup whose children are the tab rows, in
		// display order.
		page.findViewById(R.id.secondary).performClick();
		ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			tabs.add(((TextView) list.getChildAt(i)).getText().toString());
			// The matching row is clicked while titles are still being collected, so the returned
			// list always holds every tab, even when no tab matches.
			if (tab.equals(tabs.get(i))) {
				list.getChildAt(i).performClick();
			}
		}
		// Settles afterwards so the new tab's list and adapter are in place before the caller
		// reads the page again.
		host.settle(500);
		return tabs;
	}

	@Test
	public void eachTabListsItsItemsInTheAdapterOfItsViewTypeAndATileOpensItsItem() {
		Activity page = host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Movies"), 1000);
		ListView list = (ListView) page.findViewById(android.R.id.list);
		assertTrue(list.getAdapter() instanceof FamilyPageAdapter);
		assertEquals("[The Long Harbour, Paper Kites, Seven Bridges North, The Lantern Keeper, Salt and Cedar, Moonfield]",
				texts(list, R.id.textView).toString());
		// getNextStartedActivity hands back the intent without running it, so the test checks the
		// target and its serializable item instead of a started page.
		list.getChildAt(0).findViewById(R.id.second).performClick();
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductInfoCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("M101", ((ContentItem) card.getSerializableExtra("com.taldelin.data.featureInfo")).tKey);

		assertEquals("[All Movies, A-Z, Collections, Featured]", chooseTab(page, "A-Z").toString());
		// Looked up again after the switch so the checks see the list the page shows now, not the
		// earlier reference.
		list = (ListView) page.findViewById(android.R.id.list);
		assertTrue(list.getAdapter() instanceof AzAdapter);
		// The A-Z tab also shows the index strip beside the list.
		assertTrue(page.findViewById(R.id.customIndexView).isShown());

		chooseTab(page, "Collections");
		list = (ListView) page.findViewById(android.R.id.list);
		assertTrue(list.getAdapter() instanceof CollectionsPageAdapter);
		// In Collections a tile opens DetailPageActivity with a PackageItem extra rather than the
		// product card.
		list.getChildAt(0).findViewById(R.id.second).performClick();
		Intent series = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailPageActivity.class.getName(), series.getComponent().getClassName());
		assertEquals("C301", ((PackageItem) series.getSerializableExtra("com.taldelin.data.sectionContent")).tKey);

		chooseTab(page, "Featured");
		list = (ListView) page.findViewById(android.R.id.list);
		assertTrue(list.getAdapter() instanceof ContentPageAdapter);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** The platform's TabHost: Robolectric's own puts the tab indicators outside the TabWidget. */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	/**
	 * Paired with PlatformTabHost so tab specs also use the platform code; the empty body adds no
	 * behaviour of its own.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	@Test
	@Config(shadows = { PlatformTabHost.class, PlatformTabSpec.class })
	public void eachPullDownTabOpensItsOwnMenuAndAChoiceLoadsThatTab() {
		// Kids opens on its Shelves tab, and its tab strip holds pull-down tabs whose menus appear
		// as popups.
		Activity page = host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Kids")
				.putExtra("currentSubCategory", "Shelves"), 1000);
		TabWidget tabs = ((TabHost) page.findViewById(android.R.id.tabhost)).getTabWidget();
		// The first tab gets a raw ACTION_UP touch instead of performClick, and its menu is then
		// the latest popup.
		tabs.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Free Stories is absent here, which shows the menu lists only the first tab's own
		// choices.
		assertNull(withText(menu, "Free Stories"));
		withText(menu, "By Age").performClick();
		host.settle(500);
		// After By Age is chosen, the strip shows that choice in upper case in place of the first
		// tab's title, next to STORIES.
		assertEquals("[BY AGE, STORIES]", texts(tabs, R.id.tab_item).toString());
		// A By Age tab requests nothing, so it shows no spinner.
		Fragment picks = ((FragmentPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter()).getItem(0);
		assertEquals(View.GONE, picks.getView().findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void aSeriesFromItsCategoryListsItsEpisodesSeasonBySeason() {
		// Series category tiles use the id first; the tap opens the series page, and settle hands
		// back the activity that is then open.
		Activity page = host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Series"), 1000);
		((ListView) page.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.first).performClick();
		Activity series = host.settle(1000);
		// The list holds the episodes of both seasons, with season 1 first.
		assertEquals("[First Frost, Whiteout, Thaw, Open Water]", texts(series.findViewById(R.id.listview), R.id.titleText).toString());
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly, or null;
	 * unlike texts(...), it also matches hidden views.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theClosedKidsLockKeepsTheUserInTheKidsAreaUntilTheAccessPinOpensIt() {
		// The master PIN is stored before launch; the pad below rejects 1357 and accepts this one.
		PreferenceStore.putStrings(app, new String[] { "masterPin" }, new String[] { "2468" });
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
		Activity page = host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Movies"), 1000);
		// While the lock is open, Home in the action bar starts the home screen.
		shadowOf(page).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());

		((View) withText(page.getWindow().getDecorView(), "Kids Lock Off").getParent()).performClick();
		host.settle(300);
		assertTrue(DeepLinkUtils.isKidsLockClosed());
		assertTrue(host.visibleTexts().contains("Kids Lock On"));
		// With the lock closed, the category picker offers only Kids.
		page.findViewById(R.id.primary).performClick();
		ViewGroup categories = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, categories.getChildCount());
		assertEquals("Kids", ((TextView) categories.getChildAt(0)).getText());
		// The earlier home intent was already taken off the queue, so null here means neither Home
		// nor Back started anything while the page stayed open.
		shadowOf(page).clickMenuItem(android.R.id.home);
		page.onBackPressed();
		assertFalse(page.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A wrong PIN leaves the lock closed and shows this toast.
		assertEquals("Please enter a valid PIN.", leaveKidsLock(page, "1357"));
		assertTrue(DeepLinkUtils.isKidsLockClosed());
		leaveKidsLock(page, "2468");
		assertFalse(DeepLinkUtils.isKidsLockClosed());
		assertTrue(host.visibleTexts().contains("Kids Lock Off"));
	}

	/** Taps Kids Lock On and types the PIN on the pad it shows; returns the last message shown. */
	private String leaveKidsLock(Activity page, String pin) {
		((View) withText(page.getWindow().getDecorView(), "Kids Lock On").getParent()).performClick();
		// The pad is the latest popup; each digit key and Set PIN are clicked through their parent
		// views.
		View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char digit : pin.toCharArray()) {
			((View) withText(pad, String.valueOf(digit)).getParent()).performClick();
		}
		((View) withText(pad, "Set PIN").getParent()).performClick();
		host.settle(300);
		// ShadowToast keeps the app's latest toast, so if this entry showed none, an earlier toast
		// would be returned.
		return ShadowToast.getTextOfLatestToast();
	}
}
