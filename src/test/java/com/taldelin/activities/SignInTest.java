/*
 * Drives sign-in and sign-out on the tablet layout against a local backend. The login activity's
 * sign-in widget loads a provider page into a WebView. browse fetches that page over HTTP, posts
 * its form with the RelayState field and the credentials, and returns the redirect Location;
 * handBack passes that location to the widget's WebViewClient as the WebView would when
 * navigating. signInOnPage chains the two, and a test that must break the backend between the post
 * and the hand-back calls them separately. openSignIn and launchSignedIn write the stored state
 * the app reads at start, and the assertions read AppSettings, UserSession, PreferenceStore and
 * the dialogs and toasts Robolectric records.
 */
package com.taldelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.actionbar.SignInActionView;
import com.taldelin.api.UserProfileRequest;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.core.http.HttpClient;
import com.taldelin.data.UserSession;
import com.taldelin.login.LoginUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.deeplink.LoginParams;
import com.taldelin.support.AppSettings;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.views.SignInWidget;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.tablet.MainLaunchCoreActivity;
import com.taldelin.tablet.fetch.WatchListManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-in through the provider's page, its error paths, registration and sign-out, on a tablet
 * against the backend stand-in. The test plays the browser only: it fetches the page the sign-in
 * widget loaded, posts its form, and hands the redirect to the widget's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SignInTest {
	/**
	 * A fresh backend for each test; several tests stop its server to force failures.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();


	@Test
	public void signInFromWelcomeReachesSignedInStateAndLoadsWatchlist() throws Exception {
		// From the welcome screen the signin button opens the login activity, which first shows
		// the provider chooser that chooseProvider answers.
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500).findViewById(R.id.signin).performClick();
		Activity login = host.settle(300);
		chooseProvider("Harbour Cable");
		signInOnPage(login, "anna", "harbour1");
		// After the hand-back the app fetches account info and the watchlist; this settle lets
		// both answers arrive before the checks.
		host.settle(1000);

		assertTrue(host.visibleTexts().contains(app.getString(R.string.action_signed_in_message)));
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertEquals("U1001", UserSession.getInstance().getAccountInfo().getTkey());
		assertEquals("PG", UserSession.getInstance().getAccountInfo().getSubMoviesRating());
		assertEquals("true", PreferenceStore.getString(app, "hasSubAccounts"));
		// The count of 2 comes from the signed-in account's watchlist on the backend.
		assertEquals(2, WatchListManager.getInstance().getCount());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the success dialog is what finishes the login activity and leaves home on
		// top.
		host.settle(100);
		assertTrue(login.isFinishing());
		assertTrue(host.top() instanceof HomeScreenActivity);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndSignsNoOneIn() throws Exception {
		Activity login = openSignIn();
		chooseProvider("Harbour Cable");
		// The backend answers a bad password with its own message, which is shown in a dialog; no
		// token is stored, so the token reads as empty.
		signInOnPage(login, "anna", "wrong");
		host.settle(300);

		assertTrue(host.visibleTexts().contains("The user name or password is incorrect."));
		assertFalse(AppSettings.getInstance().isLoggedIn());
		assertEquals("", PreferenceStore.getString(app, "token"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(100);
		assertTrue(login.isFinishing());
	}

	@Test
	public void unansweredAccountInfoShowsLoginErrorAndCloses() throws Exception {
		Activity login = openSignIn();
		chooseProvider("Harbour Cable");
		// Sign-in is split here: the server stops after the form post but before the redirect
		// reaches the widget, so the account-info request that follows gets no answer.
		String handBack = browse(login, "anna", "harbour1");
		backend.server.stop();
		handBack(login, handBack);
		host.settle(500);

		// A failed account-info fetch shows the generic login error as a toast and finishes the
		// login activity.
		assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(AppSettings.getInstance().isLoggedIn());
		assertTrue(login.isFinishing());
	}

	@Test
	public void changedPrivacyVersionOpensReAcceptInsteadOfSuccess() throws Exception {
		// A stored privacy version of 2 differs from the server's, so sign-in leads to
		// re-acceptance instead of success; accepting stores the server's version, 3.
		PreferenceStore.putStrings(app, new String[] { "privacyVersion" }, new String[] { "2" });
		Activity login = openSignIn();
		chooseProvider("Harbour Cable");
		signInOnPage(login, "anna", "harbour1");
		Activity reAccept = host.settle(1000);

		assertTrue(reAccept instanceof ReAcceptPrivacyPolicyAndTerms);
		assertTrue(login.isFinishing());
		reAccept.findViewById(R.id.reaccept_accept).performClick();
		assertEquals("3", AppSettings.getInstance().getPrivacyVersion());
	}

	@Test
	public void pendingVerificationRegistersThroughTheForm() throws Exception {
		Activity form = openRegistration();
		assertTrue(form instanceof Registration);
		TextView error = (TextView) form.findViewById(R.id.reg_error);

		// Validation runs before any request: an empty ID, and then an address without a top-level
		// domain, each set their own message in reg_error and sign no one in.
		submit(form, "", "ben@example.com");
		assertEquals(app.getString(R.string.please_enter_your_go_id), error.getText().toString());
		submit(form, "ben_22", "ben@example");
		assertEquals(app.getString(R.string.please_enter_a_valid_email_address), error.getText().toString());
		assertFalse(AppSettings.getInstance().isLoggedIn());

		// A valid form is sent; success hides the error, signs the user in, finishes the form and
		// leaves home on top.
		submit(form, "ben_22", "ben@example.com");
		host.settle(1000);
		assertEquals(View.GONE, error.getVisibility());
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertTrue(form.isFinishing());
		assertTrue(host.top() instanceof HomeScreenActivity);
		// Asking the backend for the profile directly shows that the registration reached the
		// server, not only the app's state.
		ProfileResponse profile = (ProfileResponse) backend.submit(new UserProfileRequest()).response;
		assertTrue(profile.getAccountInfo().isRegistered());
	}

	@Test
	public void registrationTakesAnAddressInCapitalsWithACountryDomain() throws Exception {
		Activity form = openRegistration();
		// Capital letters and a two-letter country domain must pass the email check.
		submit(form, "ben_22", "Ben@Example.DE");
		host.settle(1000);
		assertEquals(View.GONE, form.findViewById(R.id.reg_error).getVisibility());
		assertTrue(AppSettings.getInstance().isLoggedIn());
	}

	/** Signs in ben, whose account waits for verification, and returns the registration form that opens. */
	private Activity openRegistration() throws Exception {
		// The second provider's account waits for verification, so the hand-back leads to the
		// registration form rather than home.
		Activity login = openSignIn();
		chooseProvider("Lights Satellite");
		signInOnPage(login, "ben", "lights2");
		return host.settle(1000);
	}

	@Test
	public void signOutFromTheActionBarClearsTheSessionAndTheNextLaunchHasNone() throws Exception {
		Activity home = launchSignedIn();
		assertTrue(AppSettings.getInstance().isLoggedIn());

		// On a signed-in home the sign-in action view signs out; the one-second settle covers the
		// server call and the sign-out screen.
		SettingsTest.find(home.getWindow().getDecorView(), SignInActionView.class).performClick();
		Activity signOut = host.settle(1000);
		// Sign-out clears the token and expiration time in PreferenceStore, the signed-in flag and
		// the HTTP client's session token, and finish_logout is the first broadcast sent during
		// the test.
		assertEquals("", PreferenceStore.getString(app, "token"));
		assertEquals("", PreferenceStore.getString(app, "expirationTime"));
		assertFalse(AppSettings.getInstance().isLoggedIn());
		assertNull(HttpClient.getSessionToken());
		assertEquals("finish_logout", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog finishes the sign-out activity.
		host.settle(100);
		assertTrue(signOut.isFinishing());
		// home's action bar offers Sign In again, and no overlay is left
		assertTrue(host.visibleTexts().contains(app.getString(R.string.menu_item_sign_in)));
		assertFalse(host.visibleTexts().contains(app.getString(R.string.please_wait)));

		// A second host and a new launch check that nothing stored brings the session back.
		new AppHost().start(new Intent(app, MainLaunchCoreActivity.class), 1500);
		assertFalse(AppSettings.getInstance().isLoggedIn());
		assertNull(UserSession.getInstance().getAccountInfo().getTkey());
	}

	@Test
	public void signOutWithNoServerAnswerLeavesNoOverlayAndTheUserSignedIn() throws Exception {
		Activity home = launchSignedIn();
		// With the server stopped, sign-out fails: a toast reports the communication error, the
		// user stays signed in, and the please-wait overlay must be gone.
		backend.server.stop();
		SettingsTest.find(home.getWindow().getDecorView(), SignInActionView.class).performClick();
		host.settle(1000);

		assertEquals(app.getString(R.string.server_communicating_error), ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.getInstance().isLoggedIn());
		assertFalse(host.visibleTexts().contains(app.getString(R.string.please_wait)));
	}

	@Test
	public void signOutWithARedirectPageThatNeverFinishesStillSignsOut() throws Exception {
		Activity home = launchSignedIn();
		// Points the sign-out redirect at a page that never finishes loading; the finally block
		// resets this static field so later tests see the default.
		LoginUtils.redirectUrl = "http://localhost/never";
		try {
			SettingsTest.find(home.getWindow().getDecorView(), SignInActionView.class).performClick();
			host.settle(500);
			// Idling the main looper for 30 seconds lets any delayed task posted there run;
			// sign-out must still complete.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			host.settle(1000);
		} finally {
			LoginUtils.redirectUrl = null;
		}
		assertFalse(AppSettings.getInstance().isLoggedIn());
	}

	@Test
	public void aPendingSignInOnUtilsWithoutAnOverlayHandlerSignsOutWithoutACrash() throws Exception {
		Activity home = launchSignedIn();
		// Marks a sign-in as pending, then calls login directly on a new LoginUtils that has no
		// overlay handler; the result must read OK and the user must end signed out. The finally
		// block resets the static flag.
		LoginUtils.pendingLogin = true;
		LoginParams params = new LoginParams();
		params.context = home;
		try {
			new LoginUtils().login(params);
			host.settle(1000);
		} finally {
			LoginUtils.pendingLogin = false;
		}
		assertEquals("OK", params.result);
		assertFalse(AppSettings.getInstance().isLoggedIn());
	}

	@Test
	public void vipSignInKeepsItsFullSizePageWhenTheTabletTurns() throws Exception {
		// The VIP flag gives the sign-in page full size; after turning to portrait and dispatching
		// the change, the widget's width must still be MATCH_PARENT.
		AppSettings.getInstance().setVipSession(true);
		Activity login = openSignIn();
		chooseProvider("Harbour Cable");
		RuntimeEnvironment.setQualifiers("xlarge-port");
		// setQualifiers changes only the resources; dispatching the configuration to the decor
		// view is what lets the views react.
		login.getWindow().getDecorView().dispatchConfigurationChanged(app.getResources().getConfiguration());

		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, login.findViewById(R.id.webviewLayout).getLayoutParams().width);
	}

	/** Opens the sign-in screen as a screen of the app does, after a launch that loaded the configuration. */
	private Activity openSignIn() {
		// Marks the install as not first and loads the configuration as a launch would, so the
		// login activity finds the configuration it reads.
		PreferenceStore.putStrings(app, new String[] { "isFirstInstall" }, new String[] { "no" });
		new ConfigLoader().loadAll();
		// loginUser is the login type for signing in, as signOutUser is for signing out.
		return host.start(new Intent(app, LoginActivity.class).putExtra("loginType", "loginUser"), 300);
	}

	/** Launches the app for a subscriber who signed in before, past the welcome screen; returns home. */
	private Activity launchSignedIn() throws Exception {
		backend.server.setSubscriber("anna", true);
		backend.signIn("anna", "harbour1");
		PreferenceStore.putStrings(app, new String[] { "isFirstInstall" }, new String[] { "no" });
		return host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
	}

	/**
	 * Scans the chooser's items for the name; a name that is not listed runs past the end of the
	 * array and throws, which fails the test.
	 */
	private static void chooseProvider(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = 0;
		while (!shadowOf(dialog).getItems()[i].toString().equals(name)) {
			i++;
		}
		shadowOf(dialog).clickOnItem(i);
	}

	/**
	 * The confirmation field gets the same address, and zip and city get fixed valid values, so
	 * only the ID and address rules decide the outcome.
	 */
	private static void submit(Activity form, String goId, String email) {
		((EditText) form.findViewById(R.id.reg_go_id)).setText(goId);
		((EditText) form.findViewById(R.id.reg_email)).setText(email);
		((EditText) form.findViewById(R.id.reg_email_confirm)).setText(email);
		((EditText) form.findViewById(R.id.reg_zip)).setText("12345");
		((EditText) form.findViewById(R.id.reg_city)).setText("Portville");
		form.findViewById(R.id.reg_submit).performClick();
	}

	private static void signInOnPage(Activity login, String user, String password) throws Exception {
		handBack(login, browse(login, user, password));
	}

	/** Hands the page's redirect to the widget's WebViewClient, as the WebView would. */
	private static void handBack(Activity login, String location) {
		SignInWidget widget = (SignInWidget) login.findViewById(R.id.webviewLayout);
		// The widget's first child is its WebView.
		widget.getWebViewClient().shouldOverrideUrlLoading((WebView) widget.getChildAt(0), location);
	}

	/** Fetches the page the widget loaded, posts its form as the page would, and returns the redirect. */
	private static String browse(Activity login, String user, String password) throws Exception {
		SignInWidget widget = (SignInWidget) login.findViewById(R.id.webviewLayout);
		// The URL the widget last loaded, read from the shadow because Robolectric's WebView does
		// not fetch anything.
		String pageUrl = shadowOf((WebView) widget.getChildAt(0)).getLastLoadedUrl();
		String page = new Scanner(new URL(pageUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The regexes pick the form action and the RelayState value out of the page; the assertion
		// fails the test if the page lacks either.
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
		Matcher relay = Pattern.compile("name=\"RelayState\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find() && relay.find());
		// The action is resolved against the page URL, so a relative action works too.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), action.group(1)).openConnection();
		// Redirects are not followed, so the 302 and its Location, the address handed back to the
		// widget, can be read.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// Only RelayState is URL-encoded; the user name and password are written as they are, so
		// they must hold no characters that need encoding.
		out.write(("RelayState=" + URLEncoder.encode(relay.group(1), "UTF-8") + "&username=" + user + "&password="
				+ password).getBytes("UTF-8"));
		out.close();
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}
}
