/*
 * Sends watchlist and parental-control requests through BackendRule.submit and checks the typed
 * responses it returns. Each test signs in first, because a load without a session fails. load()
 * also records the listener's last state change in lastPlayed as a side effect. The parental test
 * edits the session's AccountInfo in place, so the two saves differ only in the PIN set on that
 * object just before each one.
 */
package com.taldelin.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.BackendRule;
import com.taldelin.BackendRule.Result;
import com.taldelin.api.UserProfileRequest;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.data.UserSession;
import com.taldelin.requests.responses.AddResponse;
import com.taldelin.requests.responses.ParentalControlResponse;
import com.taldelin.requests.responses.RemoveResponse;
import com.taldelin.requests.responses.WatchListLoadResponse;
import com.taldelin.support.listeners.StateListener;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.model.ContentItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The watchlist (load 46, add 47, remove 48) and the parental controls (save 53, PIN reminder 54)
 * of a signed-in user, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistAndParentalTest {
	@Rule
	public final BackendRule backend = new BackendRule();
	/**
	 * Set by the listener in load() to the item passed to onStateChanged; here that is OM101, a
	 * title that is not in the watchlist.
	 */
	private ContentItem lastPlayed;

	@Test
	public void watchlistLoadAddAndRemove() throws Exception {
		// Before sign-in the load reports failure, and a null listener does not stop the request
		// from completing.
		assertTrue(backend.submit(new LoadListRequest(null)).failed);
		backend.signIn("anna", "harbour1");
		assertEquals(Arrays.asList("OM100", "OE201"), load());
		assertEquals("OM101", lastPlayed.offeringKey);
		assertEquals("Paper Kites", lastPlayed.title);

		// Add takes the whole list as comma-separated keys, with each comma percent-encoded as
		// %2c: the two existing keys plus OM102.
		Result added = backend.submit(new AddItemRequest("OM100%2cOE201%2cOM102"));
		assertEquals(47, added.response.getType());
		assertEquals("OK", ((AddResponse) added.response).getStatus());
		// A list naming OM102 twice gets an error code inside its status, and the next load still
		// lists OM102 only once.
		AddResponse twice = (AddResponse) backend.submit(new AddItemRequest("OM100%2cOE201%2cOM102%2cOM102")).response;
		assertTrue(twice.getStatus().contains("30-52"));
		assertEquals(Arrays.asList("OM100", "OE201", "OM102"), load());

		assertEquals("OK", ((RemoveResponse) backend.submit(new RemoveItemRequest("OM100")).response).getStatus());
		assertEquals(Arrays.asList("OE201", "OM102"), load());
		// Removing a key that is already gone gives ERROR with a message, not OK.
		RemoveResponse gone = (RemoveResponse) backend.submit(new RemoveItemRequest("OM100")).response;
		assertEquals("ERROR", gone.getStatus());
		assertNotNull(gone.getErrorMessage());
	}

	@Test
	public void parentalSaveRefusesAWrongPinAndTakesTheRightOne() throws Exception {
		backend.signIn("anna", "harbour1");
		AccountInfo info = UserSession.getInstance().getAccountInfo();
		// The rating change is sent with the PIN, and the profile read below shows R after the
		// save with 1234 succeeds.
		info.setPin("9999");
		info.setSubMoviesRating("R");
		ParentalControlResponse wrong = save();
		assertEquals("ERROR", wrong.getStatus());
		assertEquals("30-44", wrong.getErrorCode());
		assertNotNull(wrong.getErrorDescription());

		info.setPin("1234");
		assertEquals("OK", save().getStatus());
		assertEquals("R", ((ProfileResponse) backend.submit(new UserProfileRequest()).response).getAccountInfo()
				.getSubMoviesRating());
		// The PIN reminder answers with request id 54 and the same response type as the save.
		Result reminder = backend.submit(new ForgotPinRequest());
		assertEquals(54, reminder.response.getRequestId());
		assertEquals("OK", ((ParentalControlResponse) reminder.response).getStatus());
	}

	/**
	 * Asserts the response is for request 53 before casting, so a wrong reply fails on its id
	 * rather than with a ClassCastException.
	 */
	private ParentalControlResponse save() {
		Result result = backend.submit(new SavePinRequest(true));
		assertEquals(53, result.response.getRequestId());
		return (ParentalControlResponse) result.response;
	}

	/**
	 * Loads the watchlist and returns its offering keys in server order; the listener only records
	 * the item passed to onStateChanged and ignores the other callbacks.
	 */
	private List<String> load() {
		StateListener listener = new StateListener() {
			@Override
			public void onComplete() {
			}

			@Override
			public void onReset() {
			}

			@Override
			public void onStateChanged(ContentItem info) {
				lastPlayed = info;
			}
		};
		List<String> keys = new ArrayList<>();
		for (ContentItem item : ((WatchListLoadResponse) backend.submit(new LoadListRequest(listener)).response).getItems()) {
			keys.add(item.offeringKey);
		}
		return keys;
	}
}
