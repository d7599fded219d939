/*
 * Before each test the navigation is loaded through ConfigLoader. search() then starts
 * SearchActivity with a searchKeyword extra and lets AppHost settle for 500 ms. One test checks
 * which catalogue titles match, their order, and that tapping a match starts
 * ProductInfoCardActivity carrying the item. The other checks the empty state, both with a keyword
 * that matches nothing and with a blank keyword.
 */
package com.taldelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ProductInfoCardActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Search: the catalogue's titles that hold the keyword, a match opening as a tile does, and the
 * empty state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SearchTest {
	@Rule
	public BackendRule backend = new BackendRule();
	private final AppHost host = new AppHost();

	@Before
	public void navigationLoaded() {
		// load() runs on the test thread, unlike BackendRule.loadNavigation, which runs loadAll on
		// a separate thread.
		new ConfigLoader().load();
	}

	private Activity search(String keyword) {
		// Every call builds a new activity on the same host, above those already in its stack.
		return host.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchKeyword", keyword), 500);
	}

	@Test
	public void theMatchesOfTheKeywordAreListedAndOneOpensItsCard() {
		// The mixed-case "tHe l" matches both titles beginning "The L", so the match ignores case
		// and may include a space.
		ListView results = (ListView) search("tHe l").findViewById(R.id.searchResults);
		assertEquals(2, results.getCount());
		assertEquals("The Long Harbour", results.getItemAtPosition(0));
		assertEquals("The Lantern Keeper", results.getItemAtPosition(1));
		// Position 1 and id 1 select the second match, The Lantern Keeper.
		results.performItemClick(results.getChildAt(1), 1, 1);
		// The card is requested after the settle has finished, so AppHost has not consumed its
		// intent and the test can read it from the queue.
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductInfoCardActivity.class.getName(), card.getComponent().getClassName());
		ContentItem item = (ContentItem) card.getSerializableExtra("com.taldelin.data.featureInfo");
		assertEquals("M103", item.tKey);
		assertEquals("OM103", item.offeringKey);
	}

	@Test
	public void noMatchOrNoKeywordShowsTheEmptyState() {
		Activity page = search("zzz");
		assertEquals(0, ((ListView) page.findViewById(R.id.searchResults)).getCount());
		assertTrue(page.findViewById(R.id.searchEmpty).isShown());
		assertEquals("No matches for \"zzz\".", ((TextView) page.findViewById(R.id.searchEmpty)).getText().toString());

		// A keyword of spaces lists nothing and leaves the empty text blank, rather than showing a
		// no-matches message.
		page = search("  ");
		assertEquals(0, ((ListView) page.findViewById(R.id.searchResults)).getCount());
		assertEquals("", ((TextView) page.findViewById(R.id.searchEmpty)).getText().toString());
		assertFalse(host.visibleTexts().contains("No matches"));
	}
}
