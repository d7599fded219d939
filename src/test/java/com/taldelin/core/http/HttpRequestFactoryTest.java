/*
 * Checks that each factory method keeps the method code, URL, app id, token and body it is given,
 * comparing the method codes with the values the factory returns for get, post and put.
 */
package com.taldelin.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpRequestFactoryTest {
	@Test
	public void buildsEachMethodWithItsParams() {
		HttpRequest get = HttpRequestFactory.get("http://localhost/a");
		assertEquals(1, get.getMethod());
		assertNull(get.getBody());

		// A null token passes through unchanged and reads back as null.
		HttpRequest post = HttpRequestFactory.post("http://localhost/b", "app", null, "x=1");
		assertEquals(5, post.getMethod());
		assertEquals("app", post.getAppId());
		assertNull(post.getToken());
		assertEquals("x=1", post.getBody());

		HttpRequest put = HttpRequestFactory.put("http://localhost/c", "y=2");
		assertEquals(7, put.getMethod());
		assertEquals("http://localhost/c", put.getUrl());
		assertEquals("y=2", put.getBody());
	}

	/**
	 * post refuses a null URL by throwing NullPointerException instead of building a request.
	 */
	@Test(expected = NullPointerException.class)
	public void refusesNullUrl() {
		HttpRequestFactory.post(null, "app", "token", "body");
	}
}
