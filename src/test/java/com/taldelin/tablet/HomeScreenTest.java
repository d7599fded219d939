/*
 * Drives the tablet home screen through the launcher under Robolectric on an xlarge landscape
 * configuration. It checks the tile list the session holds after launch, where a simulated finger
 * tap on each tile leads, and how the action bar, a kids profile, the subscription overlay and
 * connectivity broadcasts behave. Every test begins at launch() and reads the outcome only from
 * shared singletons (UserSession, AppState, AppSettings), from the texts AppHost reports and from
 * the intents Robolectric records as started. The @Before step marks the install as not the first
 * one, so the launcher takes its returning-install path.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SearchActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.Refresher;
import com.taldelin.support.model.ContentItem;
import com.taldelin.util.DeviceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Home: the tiles come from the home page request, a tap opens the page its type names, the
 * action bar opens categories; the rules for signed-in pages, kids profiles, the subscription
 * overlay and the network coming back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class HomeScreenTest {
	/**
	 * A new rule for each test; signIn and server.setSubscriber on it decide which account state
	 * the next launch finds.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the activity stack that launch() builds; visibleTexts() and settle() are read and run
	 * against it.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Writing isFirstInstall as "no" before each test keeps the launcher off its first-run path,
	 * which LaunchTest shows ends in that same stored value.
	 */
	@Before
	public void signedOut() {
		PreferenceStore.putStrings(app, new String[] { "isFirstInstall" }, new String[] { "no" });
	}

	/**
	 * Starts at the launcher rather than at HomeScreenActivity, so the home page request chain
	 * runs before any tile exists; the tests treat the returned activity as the one on top.
	 */
	private Activity launch() {
		return host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
	}

	/** Taps the tile with this index as a finger on the GL view does; returns the pages it opened. */
	private List<String> tap(Activity home, int index) {
		// The GL view is found two levels down: the content frame, then its first child, then that
		// child's first child. Any change to the nesting of the home layout breaks this lookup.
		View glView = ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Tiles form a 4 by 3 grid over the whole screen, and the touch lands in the centre of a
		// cell. Index 6 gives column 6 % 4 = 2 and row 6 / 4 = 1 (integer division happens before
		// adding 0.5f), so x = 2.5 × width / 4 and y = 1.5 × height / 3.
		float x = (index % 4 + 0.5f) * DeviceUtils.screenWidth / 4;
		float y = (index / 4 + 0.5f) * DeviceUtils.screenHeight / 3;
		long now = SystemClock.uptimeMillis();
		// Each lifted finger queues a 3 s task; the platform's pool keeps them from holding up the rest.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Down and up share one down time and lie 50 ms apart, which makes the gesture a short tap
		// rather than a long press.
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		List<String> opened = new ArrayList<String>();
		// Pops every started intent still queued, so each call returns only what was started since
		// the last drain, and a later tap never sees an earlier one.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			// Extras are appended through Bundle.toString so callers can match substrings such as
			// productTKey=M100. A null bundle adds nothing and leaves the bare class name, which
			// the watchlist test compares exactly.
			opened.add(next.getComponent().getClassName() + (next.getExtras() == null ? "" : next.getExtras().toString()));
		}
		return opened;
	}

	private static String titles() {
		// Each title is followed by '|', including the last one, so an empty list yields "" and a
		// full one ends in '|'.
		StringBuilder titles = new StringBuilder();
		for (ContentItem entry : UserSession.getInstance().getUserData().entries) {
			titles.append(entry.title).append('|');
		}
		return titles.toString();
	}

	@Test
	public void homeShowsTheServersTilesAndATapOpensThePageItsTypeNames() {
		Activity home = launch();
		// The order fixes the tap indices used below: 0–5 are content tiles, 6 is Movies, 7 My
		// Watchlist, 8 Search, 9 Settings and 10 Sign In.
		assertEquals("The Long Harbour|Northern Lights|Harbour Classics|Salt and Cedar|The Quiet Office|The Lantern Keeper|"
				+ "Movies|My Watchlist|Search|Settings|Sign In|", titles());
		assertTrue(host.visibleTexts().contains("Home"));
		// Signed out, the watchlist label carries no count.
		assertFalse(host.visibleTexts().contains("Watchlist (0)"));

		String product = tap(home, 0).get(0);
		assertTrue(product, product.startsWith(ProductInfoActivity.class.getName()) && product.contains("productTKey=M100"));
		String series = tap(home, 1).get(0);
		assertTrue(series, series.startsWith(DetailPageActivity.class.getName()) && series.contains("series_tkey=S200")
				&& series.contains("product_type=CATEGORY") && series.contains("pageTitle=Northern Lights"));
		// Tile 2 is expected to open with a package product type, while tile 1 opens as a category
		// page.
		assertTrue(tap(home, 2).get(0).contains("product_type=PACKAGE"));
		String category = tap(home, 6).get(0);
		assertTrue(category, category.startsWith(ContentPageActivity.class.getName()) && category.contains("currentCategory=Movies"));
		assertTrue(tap(home, 8).get(0).startsWith(SearchActivity.class.getName()));
		assertTrue(tap(home, 9).get(0).startsWith(SettingsFragmentActivity.class.getName()));
		assertTrue(tap(home, 10).get(0).startsWith(LoginActivity.class.getName()));
	}

	@Test
	public void theWatchlistTileOpensOnlyForASignedInUserAndAsksOthersToSignIn() throws Exception {
		Activity home = launch();
		// Signed out, the watchlist tile opens exactly one page, and that page is login, not the
		// watchlist.
		List<String> opened = tap(home, 7);
		assertEquals(1, opened.size());
		assertTrue(opened.get(0), opened.get(0).startsWith(LoginActivity.class.getName()));

		// The account becomes a subscriber and the app is launched again, because the stored
		// session is only taken up at launch; the count of 2 comes from the server's list.
		backend.signIn("anna", "harbour1");
		backend.server.setSubscriber("anna", true);
		home = launch();
		assertTrue(host.visibleTexts().contains("Watchlist (2)"));
		opened = tap(home, 7);
		assertEquals(1, opened.size());
		assertEquals(WatchListPage.class.getName(), opened.get(0));
		// Once signed in, the Sign In tile starts nothing.
		assertTrue(tap(home, 10).isEmpty());
	}

	@Test
	public void aKidsProfileIsTakenToTheKidsCategoryInsteadOfHome() {
		// The kids flag is set before launch, so the launcher ends on the Kids content page
		// instead of home and records the Kids Movies subcategory in AppState.
		UserSession.getInstance().getProfile().kidsProfile = true;
		Activity top = launch();
		assertTrue(top instanceof ContentPageActivity);
		assertEquals("Kids", top.getIntent().getStringExtra("currentCategory"));
		assertEquals("Kids Movies", AppState.getInstance().currentSubCategory);
	}

	@Test
	public void theSignedInOverlayShowsOnlyWhenTheAccountHasASubscription() throws Exception {
		backend.signIn("anna", "harbour1");
		// A last launch time of now falls within the launcher's two-hour window. There a stored
		// session is logged in even without a subscription, so the first launch is logged in while
		// the overlay stays hidden.
		PreferenceStore.putStrings(app, new String[] { "lastLaunchTime" }, new String[] { String.valueOf(System.currentTimeMillis()) });
		launch();
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertFalse(host.visibleTexts().contains("You are signed in. Enjoy watching."));

		// The same account relaunched as a subscriber now has an active subscription, and the
		// overlay text appears.
		backend.server.setSubscriber("anna", true);
		launch();
		assertTrue(UserSession.getInstance().getSubscription().hasActiveSubscription());
		assertTrue(host.visibleTexts().contains("You are signed in. Enjoy watching."));
	}

	@Test
	public void categoryNavigationOpensTheCategoryAndOnlyAFailedHomeLoadsAgainWhenTheNetworkReturns() {
		Activity home = launch();
		// The primary action-bar button opens a popup of category rows: row 0 is Home and row 2
		// opens the Series content page.
		home.findViewById(com.taldelin.R.id.primary).performClick();
		ViewGroup categories = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Home", ((TextView) categories.getChildAt(0)).getText());
		categories.getChildAt(2).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContentPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Series", opened.getStringExtra("currentCategory"));

		// Keeps the list reference; assertSame below checks object identity, so any reload, even
		// one with equal contents, would fail the test.
		List<ContentItem> loaded = UserSession.getInstance().getUserData().entries;
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Losing the network and getting it back while home loaded fine must not replace the list.
		network.setDefaultNetworkActive(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle(500);
		assertSame(loaded, UserSession.getInstance().getUserData().entries);

		network.setDefaultNetworkActive(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle(500);
		assertSame(loaded, UserSession.getInstance().getUserData().entries);

		// A reload that fails for want of a network runs again once one connects.
		NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, this refresh fails.
		network.setActiveNetworkInfo(null);
		new Refresher().refresh(app);
		// The pause and resume pair, plus the settle, run after the failed refresh and before the
		// failed list is captured.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		host.settle(500);
		List<ContentItem> failed = UserSession.getInstance().getUserData().entries;
		network.setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle(500);
		// After the connectivity broadcast, a new list object holds all 11 entries again.
		assertNotSame(failed, UserSession.getInstance().getUserData().entries);
		assertEquals(11, UserSession.getInstance().getUserData().entries.size());
	}

	@Test
	public void aHomeScreenClosedRightAfterItResumesBuildsNoNewTileView() {
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports OpenGL
		// ES 2.0 support to the activity.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		launch();
		// setup() takes this second home activity through create, start and resume.
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		ViewGroup content = (ViewGroup) home.get().findViewById(android.R.id.content);
		View tiles = content.getChildAt(0);
		// It is torn down right after resuming. Idling the main looper for 600 ms runs any delayed
		// work, and the same view still at index 0 shows that no new tile view replaced it.
		home.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertSame(tiles, content.getChildAt(0));
	}
}
