/*
 * Uses the Analytics singleton as a stack of RequestParams pages: push() builds params of one type
 * with one parameter, and prepareState and pushState store them. getLastRequest returns the first
 * pushed state, linked through next() to the later ones, and returns a request of type -1 when
 * nothing is pending. setUp resets the singleton because its state outlives each test.
 */
package com.taldelin.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelin.support.deeplink.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page-state stack the home screen launches pages from, as a deep link fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStateTest {
	private final Analytics analytics = Analytics.getInstance();

	private void push(int type, String key, String value) {
		RequestParams params = new RequestParams();
		params.setType(type);
		params.put(key, value);
		analytics.pushState(analytics.prepareState(params));
	}

	@Before
	public void setUp() {
		analytics.reset();
	}

	@Test
	public void statesComeBackInPushOrderAndLaunchOnce() {
		push(1, "currentCategory", "Movies");
		push(0, "productTKey", "P1");
		RequestParams first = analytics.getLastRequest();
		assertEquals(1, first.getType());
		assertEquals("Movies", first.getParam("currentCategory"));
		assertTrue(first.hasNext());
		assertEquals("P1", first.next().getParam("productTKey"));
		assertFalse(first.next().hasNext());

		// Calling prepare() on each chained request consumes it; once all are prepared, the stack
		// reports type -1.
		first.prepare();
		first.next().prepare();
		assertEquals(-1, analytics.getLastRequest().getType());
	}

	@Test
	public void flushDropsThePageBeingLeft() {
		push(1, "currentCategory", "Series");
		push(2, "series_tkey", "S1");
		// flush drops the most recent push, which leaves the category as the only pending page.
		analytics.flush();
		assertEquals(1, analytics.getLastRequest().getType());
		assertFalse(analytics.getLastRequest().hasNext());
		analytics.reset();
		assertEquals(-1, analytics.getLastRequest().getType());
	}

	@Test
	public void serializedRequestKeepsTypeAndEncodedValues() {
		RequestParams params = new RequestParams();
		params.setType(2);
		params.put("pageTitle", "A & B");
		// Type is written first, and values are percent-encoded with %20 for a space, not +.
		assertEquals("type=2&pageTitle=A%20%26%20B", params.serialize());
	}

	@Test
	public void pinIsFourDigits() {
		// Only exactly four digits pass: a leading zero counts as a digit, while three digits or a
		// letter fail.
		assertTrue(AppState.isValidPin("0123"));
		assertFalse(AppState.isValidPin("123"));
		assertFalse(AppState.isValidPin("12a4"));
		assertFalse(AppState.isValidPin(""));
	}
}
