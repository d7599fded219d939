package com.taldelin.support.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.support.Analytics;
import com.taldelin.tablet.ContentPageActivity;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.tablet.MainLaunchCoreActivity;
import com.taldelin.tablet.ProductInfoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Deep links as the host delivers them: a VIEW intent to the launcher, which hands it to
 * DeepLinkHandler; the home screen then opens the pages the link names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DeepLinkTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Before
	public void pastWelcome() {
		PreferenceStore.putStrings(RuntimeEnvironment.getApplication(), new String[] { "isFirstInstall" }, new String[] { "no" });
	}

	/**
	 * Builds the intent the host would deliver: the VIEW action with the link as its data, aimed
	 * explicitly at the launcher.
	 */
	private static Intent link(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainLaunchCoreActivity.class);
	}

	/**
	 * URL-safe Base64 with no line breaks keeps the payload inside a single path segment; getBytes
	 * uses the platform charset, and that is enough for this ASCII JSON.
	 */
	private static String payload(String json) {
		return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/** The open (not finishing) activity of this type, or null. */
	private static Activity opened(AppHost host, Class<?> type) {
		// Walks the host's stack in order and returns the first match that is not finishing.
		for (Activity activity : host.stack) {
			if (type.isInstance(activity) && !activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	@Test
	public void productLinkOpensTheProductPageAndItsCampaignReachesPlaybackMetrics() {
		AppHost host = new AppHost();
		// The camp query parameter has to travel with the page request, so that the product page's
		// trackPageLoad bundle carries it as the campaign referral.
		host.start(link("taldelin://open/MO.AL/M100?camp=spring"), 1500);

		Activity product = opened(host, ProductInfoActivity.class);
		assertEquals("M100", product.getIntent().getStringExtra("productTKey"));
		assertEquals("spring", MetricsTracker.bundles.get(MetricsTracker.events.lastIndexOf("trackPageLoad"))
				.getString("Metrics_CampaignReferral"));
	}

	@Test
	@Config(qualifiers = "normal-port")
	public void productLinkOnAPhoneOpensTheProductPage() {
		AppHost host = new AppHost();
		// The same link on a phone-sized portrait configuration must reach the same product page.
		host.start(link("taldelin://open/MO.AL/M100"), 1500);

		assertEquals("M100", opened(host, ProductInfoActivity.class).getIntent().getStringExtra("productTKey"));
	}

	@Test
	public void categoryLinkOpensTheCategoryPage() {
		AppHost host = new AppHost();
		// A path with a category code and no title key opens only the category page, on the tab
		// the code names, with that tab's series titles shown.
		host.start(link("taldelin://open/SE.AZ/"), 1500);

		Activity category = opened(host, ContentPageActivity.class);
		assertEquals("Series", category.getIntent().getStringExtra("currentCategory"));
		assertEquals("A-Z", category.getIntent().getStringExtra("currentSubCategory"));
		assertNull(opened(host, ProductInfoActivity.class));
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Series", "A-Z", "Northern Lights", "The Quiet Office")));
	}

	@Test
	public void malformedLinksOpenHome() {
		// Each link lacks something the handler needs: an unknown path, no path at all, a payload
		// without goV2Id, and a goV2Id with two colon parts where the working links use three.
		String[] links = { "taldelin://open/shows", "taldelin://open", "taldelin://open/" + payload("{\"goV1Id\":\"M100\"}"),
				"taldelin://open/" + payload("{\"goV1Id\":\"M100\",\"goV2Id\":\"a:movie\"}") };
		for (String link : links) {
			AppHost host = new AppHost();
			assertTrue(link, host.start(link(link), 1500) instanceof HomeScreenActivity);
			// The stack holds only two activities, so no page was opened beyond the home screen.
			assertEquals(link, 2, host.stack.size());
		}
	}

	@Test
	public void payloadAndPathFormsBecomePageRequests() throws Exception {
		// loadNavigation supplies the category data that path codes resolve against; after each
		// resolve() the test reads the request now on the Analytics stack.
		backend.loadNavigation();
		DeepLinkHandler handler = DeepLinkHandler.getInstance();

		// The last colon part of goV2Id chooses the page: series gives type 2 with product_type
		// CATEGORY and an empty initial_season.
		handler.handleIntent(link("taldelin://open/" + payload("{\"goV1Id\":\"S200\",\"goV2Id\":\"x:y:series\"}")));
		handler.resolve();
		RequestParams request = Analytics.getInstance().getLastRequest();
		assertEquals(2, request.getType());
		assertEquals("S200", request.getParam("series_tkey"));
		assertEquals("CATEGORY", request.getParam("product_type"));
		assertEquals("", request.getParam("initial_season"));
		assertFalse(request.hasNext());

		// A season key gives the same page with product_type BUNDLE instead.
		handler.handleIntent(link("taldelin://open/" + payload("{\"goV1Id\":\"S200-1\",\"goV2Id\":\"x:y:season\"}")));
		handler.resolve();
		assertEquals("BUNDLE", Analytics.getInstance().getLastRequest().getParam("product_type"));

		// Movie payloads give type 0; videoTkey maps to video_tKey and lang to video_lang, and
		// video_type stays unset when the link has none.
		handler.handleIntent(link("taldelin://open/" + payload("{\"goV1Id\":\"M101\",\"goV2Id\":\"x:y:movie\"}") + "?videoTkey=V1&lang=es"));
		handler.resolve();
		request = Analytics.getInstance().getLastRequest();
		assertEquals(0, request.getType());
		assertEquals("M101", request.getParam("productTKey"));
		assertEquals("V1", request.getParam("video_tKey"));
		assertEquals("es", request.getParam("video_lang"));
		assertNull(request.getParam("video_type"));

		// The long path form chains two pages: the category on its default tab, then the series,
		// with the last segment as initial_season.
		handler.handleIntent(link("taldelin://open/SE.AL/SERIES/S200/2"));
		handler.resolve();
		request = Analytics.getInstance().getLastRequest();
		assertEquals(1, request.getType());
		assertEquals("All Series", request.getParam("currentSubCategory"));
		assertEquals("S200", request.next().getParam("series_tkey"));
		assertEquals("2", request.next().getParam("initial_season"));

		// A code followed by a trailing slash and no title key yields the category page alone.
		handler.handleIntent(link("taldelin://open/MO.AZ/"));
		handler.resolve();
		assertEquals("A-Z", Analytics.getInstance().getLastRequest().getParam("currentSubCategory"));
		assertFalse(Analytics.getInstance().getLastRequest().hasNext());
	}
}
