/*
 * Sends content tasks and requests through BackendRule and checks their parsed responses. These
 * cover category feature lists, home-style sections, the A-Z content, a free category page and
 * packages, all addressed through the navigation config, and then the series page in three product
 * types plus the add and reload of a series pass. Navigation URLs come from ConfigLoader.loadAll,
 * which must finish before any findElement lookup. The series pass steps need a signed-in session
 * held in UserSession.
 */
package com.taldelin.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.BackendRule;
import com.taldelin.BackendRule.Result;
import com.taldelin.R;
import com.taldelin.data.UserSession;
import com.taldelin.request.CategoryPageRequest;
import com.taldelin.request.PackageRequest;
import com.taldelin.request.response.ResponseWithItems;
import com.taldelin.requests.SeriesPassRequest;
import com.taldelin.requests.SeriesRequest;
import com.taldelin.support.AppState;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.SeriesPassManager;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tasks.response.DataTaskResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The category pages as the navigation configures them (tasks 22, 23, 24, phone requests 23 and
 * 24) and the series page (25) with its series pass, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTasksTest {
	@Rule
	public final BackendRule backend = new BackendRule();

	@Test
	public void tabsOfTheNavigationLoadTheirTitlesAndSections() throws Exception {
		// join() ensures loadAll has finished, and its writes are visible, before AccountManager
		// is read.
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				new ConfigLoader().loadAll();
			}
		});
		loader.start();
		loader.join();
		AccountManager navigation = AccountManager.getInstance();
		assertEquals("Home", navigation.getDisplayName("HO"));
		assertEquals("All Movies", navigation.getDefaultSubCategory("Movies"));

		CategoryTask category = new CategoryTask(true);
		// The id set here comes back on the response, which ties an answer to its request.
		category.setRequestId(15023);
		category.setUrl(navigation.findElement("Movies", "All Movies").url);
		Result features = backend.submit(category);
		assertEquals(15023, features.response.getRequestId());
		assertEquals(6, ((DataTaskResponse) features.response).getFeatures().size());
		assertTrue(((DataTaskResponse) features.response).getShareInfo().shareable);

		// A HomeTask pointed at the Series URL parses sections; the first is a CATEGORY section
		// with 4 items.
		HomeTask home = new HomeTask("en_US", false, false, true, false);
		home.setUrl(navigation.findElement("Series", "All Series").url);
		List<PackageItem> sections = ((DataTaskResponse) backend.submit(home).response).getSections();
		assertEquals("CATEGORY", sections.get(0).type);
		assertEquals(4, sections.get(0).contentItems.size());

		// The section type given to the task is carried through onto its response, next to
		// response type 22.
		ContentTask az = new ContentTask(navigation.findElement("Movies", "A-Z").url, AppState.ContentSection.FEATURE_INFO);
		DataTaskResponse azResponse = (DataTaskResponse) backend.submit(az).response;
		assertEquals(22, azResponse.getType());
		assertEquals(AppState.ContentSection.FEATURE_INFO, azResponse.sectionType);
		assertEquals(6, azResponse.getFeatures().size());

		ResponseWithItems free = (ResponseWithItems) backend
				.submit(new CategoryPageRequest("FCFC.FE", false, false, true, false, false)).response;
		assertEquals("Northern Lights", free.getContentItems().get(0).altTitle);
		assertEquals(4, ((ResponseWithItems) backend.submit(new PackageRequest(false)).response).getPackageItems().size());
	}

	@Test
	public void seriesPageAndItsSeriesPass() throws Exception {
		// Every call to series() also asserts response type 25 and the presence of share info, so
		// each product type is checked for both.
		List<ContentItem> seasons = series("S200", "CATEGORY");
		assertEquals(2, seasons.size());
		assertEquals("Northern Lights", seasons.get(0).altTitle);
		assertEquals(2, seasons.get(1).episodes.get(0).seasonNumber);
		assertTrue(seasons.get(0).seriesPassAvailable);
		assertEquals(2, series("S200-2", "BUNDLE").get(0).seasonNumber);
		assertEquals(2, series("C300", "PACKAGE").get(0).episodes.size());
		// An unknown series fails, yet the response type is still 25.
		Result unknown = backend.submit(new SeriesRequest("S999", "CATEGORY"));
		assertTrue(unknown.failed);
		assertEquals(25, unknown.response.getType());

		backend.signIn("anna", "harbour1");
		View footer = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.add_to_series_footer, null);
		RelativeLayout button = (RelativeLayout) footer.findViewById(R.id.addtoseries);
		// addToSeries answers asynchronously. The loop polls UserSession for the pass through
		// short BackendRule.await calls and gives up after 10 seconds of wall-clock time, so the
		// label check runs once the pass is recorded.
		new SeriesPassManager().addToSeries(seasons.get(0), button, (ProgressBar) button.findViewById(R.id.progressBar));
		for (long end = System.currentTimeMillis() + 10000; !UserSession.getInstance().isSeriesPassed("S200-1", false)
				&& System.currentTimeMillis() < end;) {
			BackendRule.await(new Result(), 20);
		}
		// On success, the footer label switches to the delete text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.series_detail_footer_delete),
				((TextView) button.findViewById(R.id.series_pass_add_remove)).getText().toString());
		// clearSession drops the pass locally; the SeriesPassRequest (response type 29) reloads it
		// from the server.
		UserSession.getInstance().clearSession();
		assertFalse(UserSession.getInstance().isSeriesPassed("S200-1", false));
		assertEquals(29, backend.submit(new SeriesPassRequest()).response.getType());
		assertTrue(UserSession.getInstance().isSeriesPassed("S200-1", false));
	}

	/**
	 * Submits a SeriesRequest and returns its features after the shared type and share-info
	 * checks.
	 */
	private List<ContentItem> series(String tKey, String productType) {
		Result result = backend.submit(new SeriesRequest(tKey, productType));
		assertEquals(25, result.response.getType());
		assertNotNull(((DataTaskResponse) result.response).getShareInfo());
		return ((DataTaskResponse) result.response).getFeatures();
	}
}
