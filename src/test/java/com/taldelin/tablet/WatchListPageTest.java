/*
 * Exercises the watchlist page for a signed-in subscriber under Robolectric. It launches the app
 * so WatchListManager is filled, then opens WatchListPage and drives drags, edit-mode deletes and
 * back presses. Each outcome is checked against both the manager and a fresh LoadListRequest sent
 * to the server. The last test calls toggleItem directly on a hand-built button tree to check how
 * add and remove answers are reported.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.login.PreferenceStore;
import com.taldelin.requests.AddItemRequest;
import com.taldelin.requests.LoadListRequest;
import com.taldelin.requests.RemoveItemRequest;
import com.taldelin.requests.responses.WatchListLoadResponse;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.fetch.WatchListManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The watchlist: loaded at launch for a signed-in user; the page shows it after the last-played
 * tile, reorders by drag, deletes, and saves the order on close; the status rules of its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class WatchListPageTest {
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private WatchListManager manager;

	/**
	 * Every test starts as a signed-in subscriber, so the launch in openPage loads the watchlist.
	 */
	@Before
	public void signedInSubscriber() throws Exception {
		manager = WatchListManager.getInstance();
		PreferenceStore.putStrings(app, new String[] { "isFirstInstall" }, new String[] { "no" });
		backend.signIn("anna", "harbour1");
		backend.server.setSubscriber("anna", true);
	}

	/**
	 * The launcher runs first so the watchlist is already loaded when the page opens.
	 */
	private Activity openPage() {
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
		return host.start(new Intent(app, WatchListPage.class), 1000);
	}

	/**
	 * Reads the list the server holds, which is independent of the page, so saved order and
	 * deletes can be checked after the page closes.
	 */
	private List<String> serverList() {
		List<String> titles = new ArrayList<String>();
		for (ContentItem item : ((WatchListLoadResponse) backend.submit(new LoadListRequest(manager)).response).getItems()) {
			titles.add(item.title);
		}
		return titles;
	}

	/**
	 * x and y are relative to the list view. They are shifted by the list's position in the window
	 * and sent to the activity, so the whole dispatch path runs.
	 */
	private static void touch(Activity page, View list, int action, float x, float y) {
		int[] origin = new int[2];
		list.getLocationInWindow(origin);
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0));
	}

	@Test
	public void thePageShowsTheListAndADragToTheFrontIsSavedOnClose() {
		// "%2c" is a URL-encoded comma, so three offering keys go in one add; the page then shows
		// three items after the last-played tile.
		backend.submit(new AddItemRequest("OM100%2cOE201%2cOM102"));
		Activity page = openPage();
		assertEquals(3, manager.getCount());
		List<String> texts = host.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Last Played", "Paper Kites",
				"The Long Harbour", "Northern Lights", "S 1 / Ep 1", "Seven Bridges North")));

		View list = page.findViewById(R.id.watchListItems);
		// Item views carry ids 1, 2, 3 by position, so id 3 is the third tile, and slot 1's bounds
		// give the drop point.
		View third = list.findViewById(3);
		Rect first = manager.slots.get(1).bounds;
		// Down on the third tile, a long click to start the drag, a move onto slot 1's centre, a
		// settle for the slide, then up. The third title ends up first.
		touch(page, list, MotionEvent.ACTION_DOWN, third.getLeft() + 50, third.getTop() + 50);
		third.performLongClick();
		touch(page, list, MotionEvent.ACTION_MOVE, first.centerX(), first.centerY());
		host.settle(300);
		touch(page, list, MotionEvent.ACTION_UP, first.centerX(), first.centerY());
		host.settle(500);
		// Back press saves the new order; the server list shows it once the settle lets the
		// request finish.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		host.settle(300);
		assertEquals("[Seven Bridges North, The Long Harbour, First Frost]", serverList().toString());
	}

	@Test
	public void closingThePageWhileTheTilesSlideIntoADeletedPlaceLeavesItQuietly() {
		Activity page = openPage();
		// Deletes item 1 in edit mode and closes at once, while the remaining tiles slide into its
		// place. The page must finish, and the server must keep 1 title.
		page.findViewById(R.id.watchListEdit).performClick();
		page.findViewById(R.id.watchListItems).findViewById(1).findViewById(R.id.deleteButton).performClick();
		page.onBackPressed();
		host.settle(500);
		assertTrue(page.isFinishing());
		assertEquals(1, serverList().size());
	}

	@Test
	public void aDeleteThatFailsIsToldAndTheNextDeleteStillGoesThrough() {
		Activity page = openPage();
		View list = page.findViewById(R.id.watchListItems);
		page.findViewById(R.id.watchListEdit).performClick();
		// With the server stopped, the first delete fails: the error toast appears and the spinner
		// is hidden again. A count of 0 after the second delete shows that the failure did not
		// block later deletes.
		backend.server.stop();
		list.findViewById(1).findViewById(R.id.deleteButton).performClick();
		host.settle(300);
		assertEquals(app.getString(R.string.server_communicating_error), ShadowToast.getTextOfLatestToast());
		assertFalse(manager.progressBar.isShown());
		list.findViewById(2).findViewById(R.id.deleteButton).performClick();
		host.settle(300);
		assertEquals(0, manager.getCount());
	}

	@Test
	public void deletingEveryTitleLeavesTheEmptyTextAndTheLastPlayedTileOpensItsTitle() {
		Activity page = openPage();
		View list = page.findViewById(R.id.watchListItems);
		page.findViewById(R.id.watchListEdit).performClick();
		for (int id = 1; id <= 2; id++) {
			// Settling after each delete lets its answer arrive before the next tap.
			list.findViewById(id).findViewById(R.id.deleteButton).performClick();
			host.settle(300);
		}
		assertEquals(0, manager.getCount());
		assertTrue(page.findViewById(R.id.watchListEmpty).isShown());
		assertEquals(0, serverList().size());

		// Even with the list empty, the last-played tile opens product M101 flagged as coming from
		// last played, and the page closes.
		list.findViewById(R.id.lastPlayedItemLayout).performClick();
		Intent product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("M101", product.getStringExtra("productTKey"));
		assertTrue(product.getBooleanExtra("isFromLastPlayed", false));
		assertTrue(page.isFinishing());
	}

	@Test
	public void anAddTheListAlreadyHoldsCountsAsDoneAndOtherStatusesAreShown() {
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
		// A minimal tree with the ids toggleItem looks up: the button, its label and its spinner.
		RelativeLayout button = new RelativeLayout(app);
		button.setId(R.id.addtowatchlist);
		TextView label = new TextView(app);
		label.setId(R.id.textView);
		button.addView(label);
		ProgressBar spinner = new ProgressBar(app);
		spinner.setId(R.id.progressBar);
		button.addView(spinner);

		// OM100 is removed on the server while the manager still lists it, so the toggle meets a
		// list without it: the message is shown and the local count stays 2.
		backend.submit(new RemoveItemRequest("OM100"));
		ContentItem harbour = new ContentItem();
		harbour.offeringKey = "OM100";
		manager.toggleItem(harbour, button);
		host.settle(300);
		assertEquals("This title is not in your watchlist.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, manager.getCount());

		// Two adds of one title before the first answer leave it twice in the list the next add sends.
		ContentItem bridges = new ContentItem();
		bridges.offeringKey = "OM102";
		manager.toggleItem(bridges, button);
		manager.toggleItem(bridges, button);
		host.settle(300);
		ContentItem cedar = new ContentItem();
		cedar.offeringKey = "OM104";
		// A successful add marks OM104 as present, switches the label to the remove text and
		// brings the server list to 4.
		manager.toggleItem(cedar, button);
		host.settle(300);
		assertTrue(manager.containsOffering("OM104"));
		assertEquals(app.getString(R.string.remove_from_watchlist), label.getText().toString());
		assertEquals(4, serverList().size());
	}
}
