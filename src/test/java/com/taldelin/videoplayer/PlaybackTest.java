/*
 * Drives whole playback journeys on an extra-large landscape screen. launch signs in and starts
 * the launcher, card or page opens a title, and each click goes to a real view; AppHost.settle,
 * play and confirmDialog then advance the main looper and answer dialogs. Assertions read the top
 * activity, the visible texts, the player's state number (1 closed, 3 playing), the static tracker
 * lists and the backend's own answers. Every test relies on signedOutOnWifi running first, because
 * the trackers and PlayerHolder are static and keep what an earlier test left in them.
 */
package com.taldelin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.activities.DevicePairing;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.AnalyticsTracker;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ContentPageActivity;
import com.taldelin.tablet.MainLaunchCoreActivity;
import com.taldelin.tablet.ProductInfoActivity;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.videoplayer.engine.PlayerHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/**
 * Playback on a tablet against the backend stand-in, the DRM stand-in (it refuses every
 * licence) and the player stand-in, from the product card and the product page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PlaybackTest {
	/**
	 * JUnit creates a new instance of the test class for each test, so each test gets its own rule
	 * and backend.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One host per test. start, settle, top and visibleTexts all go through it, so assertions see
	 * the activity stack that this host started.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void signedOutOnWifi() {
		AnalyticsTracker.events.clear();
		MetricsTracker.events.clear();
		MetricsTracker.bundles.clear();
		// A player left open by an earlier test is closed. In the NexPlayer stub, close drops that
		// player's pending ticks and posts, so none of them can fire during this test.
		if (PlayerHolder.hasPlayer()) {
			PlayerHolder.getPlayer().close();
		}
		// Makes a connected Wi-Fi network the active one before any test starts.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void signedInPlayFromTheCardEndsInTheNoLicenceDialogAndKeepsTheBookmark() throws Exception {
		launch("anna", "harbour1");
		card("M101", false).findViewById(R.id.play).performClick();
		host.settle(1500);

		assertTrue(host.top() instanceof ProductInfoActivity);
		assertTrue(host.visibleTexts().contains(app.getString(R.string.action_no_licence)));
		assertTrue(AnalyticsTracker.events.contains("noLicense"));
		// events and bundles are appended together, so the index of the first trackVideoProgress
		// event also picks its bundle. The card path expects the type "full", while the
		// free-category test expects the m_full_length string.
		assertEquals("full", MetricsTracker.bundles.get(MetricsTracker.events.indexOf("trackVideoProgress"))
				.getString("Metrics_VideoType"));
		// State 1 is closed: after the licence refusal the player is neither opened nor playing.
		assertEquals(1, PlayerHolder.getPlayer().getState());
		confirmDialog();
		host.settle(1000);
		assertTrue(host.top().findViewById(R.id.btnplay).isShown());
		// The bookmark is looked up by the offering key, which is "O" plus the title key (see
		// card), and the refused play must leave the stored position at 1800.
		assertEquals("{\"position\":1800}", server("/bookmark?tkey=OM101"));
	}

	@Test
	public void guestPlaysAFreeTitleFromTheFreeCategorysCardToItsEnd() throws Exception {
		launch(null, null);
		// Opens the Free category first, so a guest reaches the card from that page.
		host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Free"), 1000);
		card("M103", false).findViewById(R.id.play).performClick();
		host.settle(1500);
		assertTrue(host.top() instanceof ProductInfoActivity);
		assertEquals(3, PlayerHolder.getPlayer().getState());
		assertEquals(app.getString(R.string.m_full_length),
				MetricsTracker.bundles.get(MetricsTracker.events.indexOf("trackVideoProgress")).getString("Metrics_VideoType"));
		// Idles 5040 seconds of looper time so that the stream runs to its end.
		play(5040);
		host.settle(1000);
		assertEquals(1, PlayerHolder.getPlayer().getState());
	}

	@Test
	public void previewFromTheCardPlaysThroughThePlayerToItsEndAndLeavesNoBookmark() throws Exception {
		launch("anna", "harbour1");
		Activity card = card("M100", true);
		card.findViewById(R.id.preview).performClick();
		host.settle(1000);
		assertEquals(3, PlayerHolder.getPlayer().getState());
		// The stream lasts two minutes, the same length the NexPlayer stub uses when the URL has
		// no duration parameter.
		assertEquals("02:00", text(card, R.id.player_duration));

		play(30);
		assertEquals("00:30", text(card, R.id.player_position));
		// 30 plus 95 seconds passes the 120-second length, so the last tick ends the content and
		// the preview fragment stops.
		play(95);
		host.settle(1000);
		assertFalse(((VideoPlayerFragment) ((ProductInfoCardActivity) card).getSupportFragmentManager()
				.findFragmentById(R.id.previewVideoLayout)).isPlayingNow());
		assertEquals(1, PlayerHolder.getPlayer().getState());
		// The preview's stream is closed (stream info), its start was a BI event, and anna still
		// has only her one bookmark.
		assertEquals("{\"data\":\"streams=0,bookmarks=1,events=1\"}", server("/playback-state"));
	}

	@Test
	public void playOnTheProductPageWhileSignedOutAsksForSignIn() throws Exception {
		launch(null, null);
		page("M101", null).findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void freeTitleKeepsItsBookmarkWhenStoppedAndResumesFromItOnTheNextPlay() throws Exception {
		launch(null, null);
		Activity page = page("M103", "free");
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		play(40);
		page.findViewById(R.id.player_close).performClick();
		host.settle(1000);
		// Closing the player must save the 40 seconds played into the current item's bookmark.
		assertEquals(40, UserSession.getInstance().getCurrentItem().bookmarkSeconds);
		assertTrue(page.findViewById(R.id.btnplay).isShown());

		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		assertEquals(3, PlayerHolder.getPlayer().getState());
		// The second start resumes from the bookmark at 00:40, and five more ticks give 00:45.
		assertEquals("00:40", text(page, R.id.player_position));
		play(5);
		assertEquals("00:45", text(page, R.id.player_position));
		page.findViewById(R.id.player_close).performClick();
		host.settle(1000);
	}

	@Test
	public void signedInEpisodeWhoseEpisodeLabelIsTextKeepsItsLastPlayedTile() throws Exception {
		launch("anna", "harbour1");
		Activity page = page("E201", null);
		// An episode label that is not a number, as a server may send for a special.
		UserSession.getInstance().getCurrentItem().episode = "Finale";
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		play(70);
		ContentItem lastPlayed = WatchListManager.getInstance().lastPlayedItem;
		// A label that is not a number gives episode number 0, but the label still ends the tile's
		// subtitle.
		assertEquals(0, lastPlayed.episodeNumber);
		assertTrue(lastPlayed.subtitle.endsWith(" Finale"));
	}

	@Test
	public void hdmiPluggedInWhilePlayingStopsThePlayerWithItsMessage() throws Exception {
		launch(null, null);
		Activity page = page("M103", "free");
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		play(10);
		// A plug state of 1 in the HDMI audio broadcast means plugged in, sent here while the
		// stream is playing.
		app.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
		host.settle(1000);
		assertTrue(host.visibleTexts().contains(app.getString(R.string.unplug_hdmi_cable)));
		assertEquals(1, PlayerHolder.getPlayer().getState());
	}

	@Test
	public void serverErrorShowsItsDialogAndTheDeviceLimitIsPassedOnlyByPairingThisDevice() throws Exception {
		launch("cara", "meadow3");
		// launch made cara a subscriber, and she is now turned into a non-subscriber, so the first
		// Play meets the server's subscription error.
		backend.server.setSubscriber("cara", false);
		Activity page = page("M101", null);
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		assertTrue(host.visibleTexts().contains("Subscription Required"));
		confirmDialog();
		host.settle(500);

		backend.server.setSubscriber("cara", true);
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		// As a subscriber again, the next Play meets the device limit, which shows the pairing
		// prompt.
		assertTrue(host.visibleTexts().contains(app.getString(R.string.pairing_message)));
		confirmDialog();
		host.settle(1000);
		assertTrue(host.top() instanceof DevicePairing);
		assertEquals(Build.MODEL, text(host.top(), R.id.device_pairing_name));

		// Cancel abandons playback and leaves the device unpaired, so the next Play meets the limit again.
		host.top().findViewById(R.id.device_pairing_cancel).performClick();
		host.settle(500);
		assertTrue(host.top() == page && page.findViewById(R.id.btnplay).isShown());
		page.findViewById(R.id.btnplay).performClick();
		host.settle(1000);
		confirmDialog();
		host.settle(1000);
		// This time the device is paired. The completion dialog and the success screen must both
		// be dismissed before playback is tried again.
		host.top().findViewById(R.id.device_pairing_pair).performClick();
		host.settle(1000);
		assertTrue(host.visibleTexts().contains(app.getString(R.string.pairing_completed)));
		confirmDialog();
		host.settle(500);
		host.top().findViewById(R.id.deactivation_success_ok).performClick();
		host.settle(1500);
		// The replay passed the device limit: the licence stand-in's refusal is what ends it.
		assertTrue(host.top() == page && host.visibleTexts().contains(app.getString(R.string.action_no_licence)));
	}

	/** Starts the app as its launcher does, signed in as the user (a subscriber) or signed out. */
	private void launch(String user, String password) throws Exception {
		// Signing in before the launch means the launcher finds a stored session; a null user
		// skips this step and the app starts as a guest.
		if (user != null) {
			backend.signIn(user, password);
			backend.server.setSubscriber(user, true);
		}
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500);
	}

	/** The product card of a title as a category page opens it. */
	private Activity card(String key, boolean hasPreview) {
		ContentItem item = new ContentItem();
		item.tKey = key;
		// The derived keys follow the title key: M101 gives the video key VM101 and the offering
		// key OM101, which is the key the bookmark query uses.
		item.videoTKey = "V" + key;
		item.offeringKey = "O" + key;
		item.title = key;
		item.hasPreview = hasPreview;
		return host.start(new Intent(app, ProductInfoCardActivity.class).putExtra("com.taldelin.data.featureInfo", item), 1000);
	}

	/** The product page of a title; a deep link may name its video type. */
	private Activity page(String key, String videoType) {
		// video_type may be null, in which case a null extra is stored under that name.
		return host.start(new Intent(app, ProductInfoActivity.class).putExtra("productTKey", key)
				.putExtra("video_type", videoType), 1500);
	}

	/** Lets the player stand-in play on for the given seconds of the app's clock. */
	private static void play(int seconds) {
		// Advancing the main looper's clock runs every one-second tick of the NexPlayer stub that
		// falls due in that time, so play(30) moves the position by thirty seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The latest dialog must be an AlertDialog; this method presses its positive button.
	 */
	private static void confirmDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** What the backend stand-in answers the signed-in user for a path. */
	private String server(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.getBaseUrl() + path).openConnection();
		connection.setRequestProperty("Authorization", PreferenceStore.getString(app, "token"));
		// The \A delimiter makes next() return the whole body as one token. The stored token is
		// sent unchanged as the Authorization header.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
