/*
 * Launches the app through MainLaunchCoreActivity, optionally signed in as a subscriber, then
 * opens DetailPageActivity, ProductInfoCardActivity and ProductInfoActivity with intent extras and
 * checks texts, button labels and server state. Server state is read with fresh requests through
 * the backend rule: a watchlist load for its offering keys, and a series pass request after the
 * session's local flag is cleared. UserSession, WatchListManager and AppSettings are singletons
 * shared with the screens, so a test can change sign-in state behind an open page and replay the
 * login result into it.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.requests.LoadListRequest;
import com.taldelin.requests.SeriesPassRequest;
import com.taldelin.requests.responses.WatchListLoadResponse;
import com.taldelin.support.AppSettings;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.videoplayer.VideoPlayerFragment;
import com.taldelin.views.SeriesPassView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The series page, the product card and the product page against the backend
 * stand-in, opened as the app opens them after its launch, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DetailScreensTest {
	@Rule
	public BackendRule backend = new BackendRule();

	private final AppHost host = new AppHost();


	@Test
	public void seriesPageShowsItsSeasonsAndKeepsASeriesPass() throws Exception {
		launch(true);
		Activity page = open(new Intent(app(), DetailPageActivity.class).putExtra("series_tkey", "S200")
				.putExtra("pageTitle", "Northern Lights"));
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Northern Lights", "ALL EPISODES", "SEASON 1", "SEASON 2",
				"First Frost", "Whiteout", "Thaw", "Open Water")));

		// Choosing a season shows only its episodes plus the Add Series Pass footer, which acts on
		// that season's key S200-1.
		tap(page, "SEASON 1");
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("First Frost", "Whiteout", "Add Series Pass")));
		assertFalse(host.visibleTexts().contains("Thaw"));
		page.findViewById(R.id.addtoseries).performClick();
		host.settle(500);
		assertTrue(host.visibleTexts().contains("Remove Series Pass"));
		// Checked against the server, not just the button label, so the pass must really have been
		// saved.
		assertTrue(serverHasSeriesPass("S200-1"));
		// The settings page of series passes names the series.
		ListView passes = (ListView) new SeriesPassView(page).createView().findViewById(R.id.series_pass_list);
		host.settle(300);
		assertEquals("Northern Lights", passes.getItemAtPosition(0));

		page.findViewById(R.id.addtoseries).performClick();
		host.settle(500);
		assertTrue(host.visibleTexts().contains("Add Series Pass"));
		assertFalse(serverHasSeriesPass("S200-1"));

		page.onBackPressed();
		host.settle(300);
		// After the page is left, WatchListManager holds anna's two starting items, and M100, one
		// of them, shows the remove label on its product page.
		assertEquals(2, WatchListManager.getInstance().getCount());
		Activity listed = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "M100"));
		assertEquals("Remove from Watchlist", ((TextView) listed.findViewById(R.id.addtowatchlist).findViewById(R.id.textView)).getText().toString());
	}

	@Test
	public void aRememberedSeasonTabOpensWithOneSeriesPassFooter() throws Exception {
		launch(false);
		// A stored last tab of Season 1 makes the page open on that season, and the footer count
		// of one shows the pass button was added only once.
		PreferenceStore.putStrings(app(), new String[] { "KEY_LAST_VISITED_TAB" }, new String[] { "Season 1" });
		Activity page = open(new Intent(app(), DetailPageActivity.class).putExtra("series_tkey", "S200"));
		assertEquals(1, ((ListView) page.findViewById(R.id.listview)).getFooterViewsCount());
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("First Frost", "Whiteout", "Add Series Pass")));
	}

	@Test
	public void seriesPassWhenSignedOutAsksForSignInAndAddsAfterIt() throws Exception {
		launch(false);
		Activity page = open(new Intent(app(), DetailPageActivity.class).putExtra("series_tkey", "S200-2")
				.putExtra("product_type", "BUNDLE"));
		page.findViewById(R.id.addtoseries).performClick();
		// The sign-in screen is started for a result; the plain started-activity queue is drained
		// as well.
		Intent login = shadowOf(app()).getNextStartedActivityForResult().intent;
		shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen learns through ButtonType which action it was opened for.
		assertEquals("Get Series Pass", login.getStringExtra("ButtonType"));
		assertFalse(serverHasSeriesPass("S200-2"));

		// The user signs in (as the sign-in panel leaves it) and comes back to the page.
		backend.signIn("anna", "harbour1");
		AppSettings.getInstance().setLoggedIn(true);
		// Pause, result and resume run in the platform's order, so the page takes RESULT_OK as it
		// would on return from sign-in and then adds the pass.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
		shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
		host.settle(1000);
		assertTrue(host.visibleTexts().contains("Remove Series Pass"));
		assertTrue(serverHasSeriesPass("S200-2"));
	}

	@Test
	public void productCardShowsTheTitleAndItsButtonsWork() throws Exception {
		launch(true);
		// A PACKAGE product type makes the detail page list a collection of titles.
		Activity collection = open(new Intent(app(), DetailPageActivity.class).putExtra("series_tkey", "C300")
				.putExtra("product_type", "PACKAGE"));
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Harbour Classics", "The Long Harbour", "Seven Bridges North")));
		((View) find(collection.getWindow().getDecorView(), "Seven Bridges North").getParent()).performClick();
		Activity card = host.settle(1000);
		assertTrue(card instanceof ProductInfoCardActivity);
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Play", "Info", "Preview", "SEVEN BRIDGES NORTH",
				"A courier crosses a city of bridges with a parcel nobody will name.", "121 min")));

		View watchlist = card.findViewById(R.id.addtowatchlist);
		assertEquals("Add to Watchlist", ((TextView) watchlist.findViewById(R.id.textView)).getText().toString());
		// The card's watchlist button adds OM102 on the server and flips its own label.
		watchlist.performClick();
		host.settle(500);
		assertEquals("Remove from Watchlist", ((TextView) watchlist.findViewById(R.id.textView)).getText().toString());
		assertTrue(nextWatchlistLoad().contains("OM102"));

		card.findViewById(R.id.preview).performClick();
		host.settle(1000);
		// Preview plays inside the card's own video fragment rather than starting another screen.
		assertTrue(((VideoPlayerFragment) ((ProductInfoCardActivity) card).getSupportFragmentManager()
				.findFragmentById(R.id.previewVideoLayout)).isPlayingNow());

		// Play finishes the card and opens the full product page for the same title, with
		// PLAY_VIDEO set.
		card.findViewById(R.id.play).performClick();
		Activity product = host.settle(1000);
		assertTrue(card.isFinishing());
		assertEquals("M102", product.getIntent().getStringExtra("productTKey"));
		assertTrue(product.getIntent().getBooleanExtra("PLAY_VIDEO", false));
	}

	@Test
	public void productPageShowsAssetInfoAndCreditsAndPlays() throws Exception {
		launch(true);
		Activity product = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "M100"));
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("THE LONG HARBOUR", "PG-13", "112 min", "2011",
				"Channel One", "Thu Mar 5, 9:00 PM", "Thu Mar 12, 9:00 PM",
				"Cast & Crew", "Captain Vera", "Ruth Okafor", "Music by Pell Aster",
				"The harbour scenes were shot over a single winter.")));

		View watchlist = product.findViewById(R.id.addtowatchlist);
		// M100 is already on anna's watchlist, so the product page starts with the remove label.
		assertEquals("Remove from Watchlist", ((TextView) watchlist.findViewById(R.id.textView)).getText().toString());
		watchlist.performClick();
		host.settle(500);
		assertEquals("Add to Watchlist", ((TextView) watchlist.findViewById(R.id.textView)).getText().toString());
		assertFalse(nextWatchlistLoad().contains("OM100"));

		product.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		// With no valid licence for the title, play shows an error text instead of video.
		assertTrue(host.visibleTexts().contains("This video has no valid licence and cannot play."));

		// The ring on the play button shows anna's 1800 s bookmark of the 95-minute Paper Kites.
		product = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "M101"));
		// 1800 s of 5700 s becomes 1800 * 360 / 5700 = 648000 / 5700 = 113 degrees, because
		// integer division drops the fraction.
		assertEquals(1800 * 360 / 5700, ((VideoPlayerFragment) ((ProductInfoActivity) product).getSupportFragmentManager()
				.findFragmentById(R.id.videoLayout)).getProgressAngle());
	}

	@Test
	public void theWatchlistButtonStaysTappableWhenTheUserLeavesTheSignInUnsigned() throws Exception {
		// Signed out, the watchlist tap opens LoginActivity; backing out must return to the
		// product page and leave the button clickable.
		launch(false);
		Activity product = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "M100"));
		View watchlist = product.findViewById(R.id.addtowatchlist);
		watchlist.performClick();
		Activity login = host.settle(1000);
		assertTrue(login instanceof LoginActivity);
		login.onBackPressed();
		assertEquals(product, host.settle(500));
		assertTrue(watchlist.isClickable());
	}

	@Test
	public void productPageListsItsRelatedTitlesAndATapOpensTheCard() throws Exception {
		launch(false);
		// M103 has a Related list, and a tap on Moonfield's parent tile opens its card.
		Activity product = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "M103"));
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Related", "Moonfield")));
		((View) find(product.getWindow().getDecorView(), "Moonfield").getParent()).performClick();
		Activity card = host.settle(1000);
		assertTrue(card instanceof ProductInfoCardActivity);
		assertTrue(host.visibleTexts().contains("MOONFIELD"));
		// Moonfield's release year is blank: its row keeps its place, empty.
		assertEquals(View.INVISIBLE, card.findViewById(R.id.released).getVisibility());
	}

	@Test
	public void unknownTitleShowsThePageUnavailableDialog() throws Exception {
		launch(false);
		// X999 is unknown to the server, so the page shows the unavailable dialog, and its
		// positive button finishes the page.
		Activity product = open(new Intent(app(), ProductInfoActivity.class).putExtra("productTKey", "X999"));
		assertTrue(host.visibleTexts().contains("Page Unavailable"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(300);
		assertTrue(product.isFinishing());
	}

	/** Starts the app from its launcher (signed in as a subscriber, or not) on Wi-Fi. */
	private void launch(boolean signedIn) throws Exception {
		if (signedIn) {
			backend.signIn("anna", "harbour1");
			// Subscriber status is set on the server apart from signing in.
			backend.server.setSubscriber("anna", true);
		}
		// The active network is reported as connected Wi-Fi before the launcher runs, so start-up
		// and the later screens see a connection.
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.start(new Intent(app(), MainLaunchCoreActivity.class), 1500);
	}

	/**
	 * Settles for 1000, less than the 1500 used for the launch.
	 */
	private Activity open(Intent intent) {
		return host.start(intent, 1000);
	}

	/**
	 * Clicks the first view whose text matches exactly, then settles so the effect of the tap is
	 * visible.
	 */
	private void tap(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
		host.settle(300);
	}

	/** The offering keys the server returns for the user's next watchlist load. */
	private List<String> nextWatchlistLoad() {
		List<String> keys = new ArrayList<String>();
		// WatchListManager is the load's listener, so it receives this load's callbacks as it
		// would for the screens' own loads.
		for (ContentItem item : ((WatchListLoadResponse) backend.submit(new LoadListRequest(WatchListManager.getInstance())).response)
				.getItems()) {
			keys.add(item.offeringKey);
		}
		return keys;
	}

	/** Whether the server's series pass list, loaded afresh, holds the key. */
	private boolean serverHasSeriesPass(String key) {
		// The local flag is cleared first, so a true result can only come from the
		// SeriesPassRequest reply.
		UserSession.getInstance().setSeriesPassed(key, false);
		backend.submit(new SeriesPassRequest());
		return UserSession.getInstance().isSeriesPassed(key, false);
	}

	/**
	 * The same depth-first exact-text search as in ContentPageTest; it returns null when nothing
	 * matches, and a caller's getParent() then throws.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The Robolectric application, used for intents, preferences and shadow queries.
	 */
	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
