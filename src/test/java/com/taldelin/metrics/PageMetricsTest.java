/*
 * Drives the launcher and two tablet screens through AppHost, then reads what they logged from the
 * static event and bundle lists of MetricsTracker. The welcome screen's browse tap must log an
 * action named by a string resource. Opening a product card after a category page must log a page
 * whose name joins category, default tab, title and card label with pipes.
 */
package com.taldelin.metrics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.MAXGo.R;
import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ContentPageActivity;
import com.taldelin.tablet.MainLaunchCoreActivity;
import com.taldelin.tablet.ProductInfoCardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Page metrics: the bundles the screens build through PageMetrics reach the metrics sink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PageMetricsTest {
	@Rule
	public BackendRule backend = new BackendRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();

	@Test
	public void welcomeActionAndTheCategorysCardPageViewReachTheSink() {
		host.start(new Intent(app, MainLaunchCoreActivity.class), 1500).findViewById(R.id.browse).performClick();
		Bundle action = last("logAction");
		assertEquals(app.getString(R.string.m_welcome_browse_now), action.getString("Metrics_ActionName"));
		assertEquals(action.getString("Metrics_PageType"), action.getString("Metrics_PageName"));

		// The category page is opened before the card, and the expected page name below starts
		// with this category and the tab All Movies, which the card intent does not name.
		host.start(new Intent(app, ContentPageActivity.class).putExtra("currentCategory", "Movies"), 1000);
		ContentItem item = new ContentItem();
		item.tKey = "M100";
		item.title = "The Long Harbour";
		host.start(new Intent(app, ProductInfoCardActivity.class).putExtra("com.taldelin.data.featureInfo", item), 1000);
		Bundle page = last("logPage");
		assertEquals("Movies|All Movies|The Long Harbour|" + app.getString(R.string.m_detail_card),
				page.getString("Metrics_PageName"));
		assertEquals("The Long Harbour", page.getString("Metrics_AssetTitle"));
	}

	/**
	 * Treats events and bundles as parallel lists and returns the bundle of the most recent entry
	 * for the event; a missing event gives index -1, and the get then throws.
	 */
	private static Bundle last(String event) {
		return MetricsTracker.bundles.get(MetricsTracker.events.lastIndexOf(event));
	}
}
