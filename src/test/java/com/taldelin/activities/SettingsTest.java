/*
 * Drives the tablet settings screen end to end: each test signs a subscriber in on the backend,
 * launches the app to home and taps the settings action, then uses open to tap list entries by
 * their label and read the detail pane. The static helpers openSettings, launchToSettings, open,
 * find and signOut are shared with other test classes. leaveSignedOut runs after every test
 * because AppSettings, UserSession and PreferenceStore are singletons or stored values that
 * outlive one test. serverTime reads the backend's clock through its heartbeat endpoint with the
 * stored token, so the offset tests can compare it with the local clock.
 */
package com.taldelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.actionbar.SettingsActionView;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppSettings;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.tablet.MainLaunchCoreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

/**
 * The settings screen opened from home's menu by a signed-in subscriber, against the backend
 * stand-in: its entries, the server's pages, preferences, the playback URL, sign-out and the server
 * offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsTest {
	/**
	 * A JUnit rule, so each test gets a freshly started backend with its own accounts and offsets;
	 * tests reach it through backend.server and backend.signIn.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	/**
	 * One host per test instance; its stack records every activity started, in order, which the
	 * offset test indexes into.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Blanks the playback URL that the first test stores and clears the session, so later tests in
	 * any class start signed out and with no URL.
	 */
	@After
	public void leaveSignedOut() {
		AppSettings.getInstance().setExternalPlaybackUrl("");
		signOut();
	}

	@Test
	public void listsTheEntriesAndShowsTheChosenPage() throws Exception {
		// Settings must be open before any entry can be tapped; the returned activity is kept for
		// the sign-out intent check at the end of the test.
		Activity settings = openSettings(backend, host);
		Context app = RuntimeEnvironment.getApplication();
		// The expected list from top to bottom; comparing it with settingsItems checks both which
		// entries appear and their order, and open relies on that same array to find an entry's
		// position.
		int[] labels = { R.string.settings_signin_signout, R.string.settings_go_profile, R.string.settings_access_pin,
				R.string.settings_parental_control, R.string.settings_series_pass, R.string.settings_preferences,
				R.string.settings_help, R.string.settings_privacy_policy, R.string.settings_terms_of_use,
				R.string.settings_legal, R.string.settings_server_offset, R.string.external_Playback_url,
				R.string.settings_version };
		String[] expected = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			expected[i] = app.getString(labels[i]);
		}
		assertEquals(Arrays.asList(expected), Arrays.asList(AppContext.getInstance().settingsItems));

		// Each open taps an entry and returns the detail pane; the WebView's HTML is the page the
		// backend served for that entry.
		View page = open(host, R.string.settings_privacy_policy);
		assertTrue(html(page).contains("<h2>Privacy Policy</h2>"));
		page = open(host, R.string.settings_help);
		assertTrue(html(page).contains("<h2>Help</h2>"));
		// the launch's session is active, so the page shows its title
		assertEquals("Help", ((TextView) page.findViewById(R.id.headerTitle)).getText().toString());
		// The version page has no WebView, so this check reads the visible texts across the host
		// instead.
		open(host, R.string.settings_version);
		assertTrue(host.visibleTexts().contains("Version 1.0"));

		// One tap on the allow-3G toggle turns the stored 3G flag off; because the default passed
		// to getBoolean is true, reading false shows that a value was written.
		open(host, R.string.settings_preferences).findViewById(R.id.allow_three_g).performClick();
		assertFalse(PreferenceStore.getBoolean("3G", true));

		// The playback URL entry opens an AlertDialog rather than a page; confirming it stores the
		// typed text, which leaveSignedOut later blanks.
		open(host, R.string.external_Playback_url);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("http://example.com/a.m3u8");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling lets the confirm's effects run before the setting is read.
		host.settle(100);
		assertEquals("http://example.com/a.m3u8", AppSettings.getInstance().getExternalStreamUrl());

		// The intent is read from the settings activity's shadow, so this relies on that activity
		// being the one that starts LoginActivity with loginType signOutUser.
		open(host, R.string.settings_signin_signout).findViewById(R.id.signOutLogo).performClick();
		Intent signOut = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), signOut.getComponent().getClassName());
		assertEquals("signOutUser", signOut.getStringExtra("loginType"));
	}

	@Test
	public void serverOffsetMovesTheServerClockAndRestartsSignedIn() throws Exception {
		openSettings(backend, host);
		// The screen combines the day and hour fields into one offset: 1 day plus 21 hours gives
		// 45 hours.
		View page = open(host, R.string.settings_server_offset);
		((EditText) page.findViewById(R.id.offset_day)).setText("1");
		((EditText) page.findViewById(R.id.offset_hour)).setText("21");
		// The stack size before OK is the index where the restart's first activity lands.
		int started = host.stack.size();
		page.findViewById(R.id.button_ok).performClick();
		// A longer settle than elsewhere, because OK sets the offset on the server and then
		// relaunches the app through the launcher to home.
		host.settle(1500);

		// At 45 hours ahead the gap is 45 × 3600 × 1000 = 162,000,000 ms; the one-minute tolerance
		// absorbs the time between the server's reading and the local one.
		long ahead = serverTime() - System.currentTimeMillis();
		assertEquals(45 * 3600 * 1000L, ahead, 60 * 1000L);
		// The offset is also stored as its two parts rather than as the combined hours.
		assertEquals(1, PreferenceStore.getInstance().getInt("server_offset_days"));
		assertEquals(21, PreferenceStore.getInstance().getInt("server_offset_hours"));
		// The active session restarted the app in place through the launcher, and it has not expired.
		assertTrue(host.stack.get(started) instanceof MainLaunchCoreActivity);
		assertTrue(host.top() instanceof HomeScreenActivity);
		assertTrue(AppSettings.getInstance().isLoggedIn());
	}

	@Test
	public void aNegativeServerOffsetTypedKeyByKeyMovesTheServerClockBack() throws Exception {
		openSettings(backend, host);
		View page = open(host, R.string.settings_server_offset);
		EditText days = (EditText) page.findViewById(R.id.offset_day);
		// Clearing the field and then appending one character at a time, rather than calling
		// setText("-1"), passes through the state where the field holds a lone minus sign that is
		// not yet a number.
		days.setText("");
		days.getText().append("-");
		days.getText().append("1");
		page.findViewById(R.id.button_ok).performClick();
		host.settle(1500);
		// Minus one day is -86,400,000 ms, again within a minute.
		assertEquals(-24 * 3600 * 1000L, serverTime() - System.currentTimeMillis(), 60 * 1000L);
	}

	@Test
	@Config(qualifiers = "normal-land")
	public void onAPhoneTheListKeepsItsEntriesAndSignInFooterWhenRotated() {
		// setup followed by recreate simulates a rotation on the phone layout, so the list has to
		// be rebuilt from scratch.
		Activity settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().recreate().get();
		ListView list = find(settings.findViewById(R.id.settings_title), ListView.class);
		// the entries and the sign-in footer
		assertEquals(AppContext.getInstance().settingsItems.length + 1, list.getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "normal-land")
	public void onAPhoneWifiOnlyKeepsTheStoredWarningChoice() throws Exception {
		// On the phone layout the preferences page offers a choice dialog instead of the tablet's
		// toggle.
		openSettings(backend, host);
		open(host, R.string.settings_preferences).findViewById(R.id.RelativeLayout02).performClick();
		// Item 0 is the wi-fi-only choice, which turns the stored 3G flag off.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertFalse(PreferenceStore.getBoolean("3G", true));
		// With 3G off, the reopened page shows the warning toggle disabled, and 3GMessage must
		// still read true.
		assertFalse(open(host, R.string.settings_preferences).findViewById(R.id.warn_three_g).isEnabled());
		assertTrue(PreferenceStore.getBoolean("3GMessage", true));
	}

	/** Launches the app for anna, a subscriber past the welcome screen, and opens settings from home's menu. */
	static Activity openSettings(BackendRule backend, AppHost host) throws Exception {
		// All three values are set before launchToSettings because the launch reads them: a stored
		// token, the subscriber flag on the server and the not-first-install mark.
		backend.signIn("anna", "harbour1");
		backend.server.setSubscriber("anna", true);
		PreferenceStore.putStrings(RuntimeEnvironment.getApplication(), new String[] { "isFirstInstall" }, new String[] { "no" });
		return launchToSettings(host);
	}

	/** Launches the app and opens settings from home's menu. */
	static Activity launchToSettings(AppHost host) {
		// host.start returns the activity on top once the launch has run through
		// MainLaunchCoreActivity, which here is home.
		Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), MainLaunchCoreActivity.class), 1000);
		// The search starts at the decor view because the action view sits in the action bar,
		// outside the content view.
		find(home.getWindow().getDecorView(), SettingsActionView.class).performClick();
		return host.settle(500);
	}

	/** Leaves the app's state signed out for the tests that follow. */
	static void signOut() {
		// Both stores are cleared because sign-in state is kept in each of them.
		AppSettings.getInstance().clear();
		UserSession.getInstance().clearSession();
	}

	/** Taps the entry with this label in the list and returns the page shown beside it. */
	static View open(AppHost host, int label) {
		// The list sits inside settings_title on both layouts, so find searches that subtree for
		// it.
		ListView list = find(host.top().findViewById(R.id.settings_title), ListView.class);
		// The entry's index in settingsItems equals its list position; a label missing from the
		// array gives -1.
		int position = Arrays.asList(AppContext.getInstance().settingsItems).indexOf(list.getContext().getString(label));
		// performItemClick takes the adapter position, which counts header views, while the id
		// argument carries the plain index.
		list.performItemClick(null, position + list.getHeaderViewsCount(), position);
		host.settle(300);
		// The pane is looked up on whichever activity is on top after the tap, so this works
		// whether the page opened beside the list or in an activity of its own.
		return host.top().findViewById(R.id.settings_detail);
	}

	/**
	 * Depth-first search over children in order that returns the view itself if it matches, or
	 * null when nothing in the tree has the type; the instanceof guard in the loop makes a leaf
	 * view end at once.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String html(View page) {
		// Returns the HTML the page last passed to loadDataWithBaseURL, as the Robolectric WebView
		// shadow recorded it; a page with no WebView fails here because find returns null.
		return shadowOf(find(page, WebView.class)).getLastLoadDataWithBaseURL().data;
	}

	/** The server's clock for the signed-in user, as its heartbeat answer gives it. */
	private long serverTime() throws Exception {
		// The stored token is sent as the Authorization header, so the clock returned is the one
		// shifted by the signed-in user's offset.
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.getBaseUrl() + "/heartbeat").openConnection();
		connection.setRequestProperty("Authorization", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "token"));
		// The \A delimiter makes next() return the whole body as one token.
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(scanner.next()).getLong("serverTime");
	}
}
