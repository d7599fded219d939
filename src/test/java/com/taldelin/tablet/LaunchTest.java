/*
 * Starts the tablet launcher under Robolectric and checks where it ends. The cases covered are the
 * first run, which stacks home under a welcome screen; the welcome buttons; stored sessions, whose
 * outcome depends on the subscriber flag and on how long ago lastLaunchTime lies; an expired token
 * with a leftover logo file; and a missing network. Each test writes preferences with store()
 * before launch() and reads the result from AppHost's activity stack, AppSettings,
 * WatchListManager, UserSession and the preference store.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.UserSession;
import com.taldelin.login.ImageDownloader;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.tablet.renderer.ContentState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launch and welcome: the launcher's stored-session check, its request chain and the
 * two-hour rule, and the first-run welcome screen over home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LaunchTest {
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();


	private Activity launch() {
		return host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
	}

	/**
	 * Writes one key through the array form of putStrings, with one key paired with one value.
	 */
	private static void store(Context context, String key, String value) {
		PreferenceStore.putStrings(context, new String[] { key }, new String[] { value });
	}

	@Test
	public void firstRunReachesHomeWithTheWelcomeScreenOnTop() {
		Activity top = launch();
		// Expected stack: [0] the launcher, already finishing; [1] home, started with cleanLaunch;
		// [2] the welcome screen on top, for three entries in all.
		assertTrue(host.stack.get(0).isFinishing());
		assertTrue(host.stack.get(1) instanceof HomeScreenActivity);
		assertTrue(host.stack.get(1).getIntent().getBooleanExtra("cleanLaunch", false));
		assertTrue(top instanceof WelcomeActivity);
		assertTrue(ContentState.keepSession);
		// The first run itself stores "no", which is what sends later launches down the returning
		// path.
		assertEquals("no", PreferenceStore.getString(app, "isFirstInstall"));
		assertEquals(3, host.stack.size());
		assertFalse(AppSettings.getInstance().isLoggedIn());
	}

	@Test
	public void welcomeBrowseLeavesHomeAndSignInOrSignUpOpenLogin() {
		WelcomeActivity welcome = (WelcomeActivity) launch();
		welcome.findViewById(R.id.browse).performClick();
		assertTrue(welcome.isFinishing());
		// Browse closes welcome and clears keepSession, leaving home on top.
		assertFalse(ContentState.keepSession);
		assertTrue(host.top() instanceof HomeScreenActivity);

		// Sign in and sign up must both finish welcome and open login with loginType "loginUser".
		for (int button : new int[] { R.id.signin, R.id.signup }) {
			welcome = (WelcomeActivity) host.start(new Intent(app, WelcomeActivity.class), 200);
			welcome.findViewById(button).performClick();
			assertTrue(welcome.isFinishing());
			assertTrue(host.settle(300) instanceof LoginActivity);
			assertEquals("loginUser", host.top().getIntent().getStringExtra("loginType"));
		}
		welcome = (WelcomeActivity) host.start(new Intent(app, WelcomeActivity.class), 200);
		// Set to true first, so the assertion after the back press proves that back clears it.
		ContentState.keepSession = true;
		welcome.onBackPressed();
		assertTrue(welcome.isFinishing());
		assertFalse(ContentState.keepSession);
	}

	@Test
	public void storedSessionRunsSessionConfigAndProfileOnlyForASubscriber() throws Exception {
		store(app, "isFirstInstall", "no");
		backend.signIn("anna", "harbour1");
		// A stored session without a subscription still reaches home, but it is not logged in and
		// the watchlist stays empty.
		assertTrue(launch() instanceof HomeScreenActivity);
		assertFalse(AppSettings.getInstance().isLoggedIn());
		assertEquals(0, WatchListManager.getInstance().getCount());

		backend.server.setSubscriber("anna", true);
		// The same session as a subscriber is logged in, with 2 watchlist items, the profile name
		// and the affiliate code stored in preferences.
		assertTrue(launch() instanceof HomeScreenActivity);
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertEquals(2, WatchListManager.getInstance().getCount());
		assertEquals("anna", UserSession.getInstance().getProfile().name);
		assertEquals("CABLE1", PreferenceStore.getString(app, "selectedAffliateCode"));
	}

	@Test
	public void launchWithinTwoHoursOfTheLastOneFetchesOnlyTheProfile() throws Exception {
		store(app, "isFirstInstall", "no");
		backend.signIn("anna", "harbour1");
		// Three hours ago lies outside the two-hour window, so the full chain runs and a
		// non-subscriber stays logged out. One hour ago lies inside it, where only the profile is
		// fetched and the session is logged in with its 2 watchlist items.
		store(app, "lastLaunchTime", String.valueOf(System.currentTimeMillis() - 3 * 3600000L));
		launch();
		assertFalse(AppSettings.getInstance().isLoggedIn());

		store(app, "lastLaunchTime", String.valueOf(System.currentTimeMillis() - 3600000L));
		assertTrue(launch() instanceof HomeScreenActivity);
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertEquals(2, WatchListManager.getInstance().getCount());
	}

	@Test
	public void anAccountWithoutAnAffiliateCodeStillReachesHomeOnTheNextLaunch() throws Exception {
		store(app, "isFirstInstall", "no");
		// An account with no affiliate code: launched first inside the window and then outside it,
		// it must still reach home both times.
		backend.signIn("dora", "garden4");
		store(app, "lastLaunchTime", String.valueOf(System.currentTimeMillis() - 3600000L));
		launch();
		assertTrue(AppSettings.getInstance().isLoggedIn());

		store(app, "lastLaunchTime", String.valueOf(System.currentTimeMillis() - 3 * 3600000L));
		assertTrue(launch() instanceof HomeScreenActivity);
	}

	@Test
	public void expiredSessionWithALeftoverProviderLogoCleansUpAndStillReachesHome() throws Exception {
		store(app, "isFirstInstall", "no");
		store(app, "token", "old");
		// The expiration time lies 1000 ms in the past, so the stored token has expired.
		store(app, "expirationTime", String.valueOf(System.currentTimeMillis() - 1000));
		File dir = ImageDownloader.getDataDir();
		dir.mkdirs();
		// An empty logo file in the image data directory must be removed during launch, so the
		// directory is left empty.
		new FileOutputStream(new File(dir, "logo.png")).close();
		assertTrue(launch() instanceof HomeScreenActivity);
		assertEquals(0, dir.listFiles().length);
		// Even on this path, the launcher records a launch time.
		assertTrue(PreferenceStore.getString(app, "lastLaunchTime").length() > 0);
	}

	@Test
	public void withoutANetworkTheLauncherSaysSoAndCloses() {
		// With no active network, launch() returns null, only the launcher is on the stack and
		// finishing, and the connection-required toast is shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity launcher = launch();
		assertTrue(launcher == null && host.stack.get(0).isFinishing());
		assertEquals(1, host.stack.size());
		assertEquals(app.getString(R.string.internet_connection_required), ShadowToast.getTextOfLatestToast());
	}
}
