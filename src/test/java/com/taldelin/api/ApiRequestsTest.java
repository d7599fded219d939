/*
 * Submits each API request through BackendRule.submit and checks the typed response against the
 * request codes listed in the class comment. Whether the user is signed in on the backend and
 * whether the account is marked subscribed are the two inputs that change the answers, so each
 * test moves through them in order: before sign-in, after sign-in, then after subscribing.
 */
package com.taldelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelin.BackendRule;
import com.taldelin.BackendRule.Result;
import com.taldelin.api.response.HtmlResponse;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.api.response.ResultResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.api.response.VideoHttpResponse;
import com.taldelin.core.http.HttpClient;
import com.taldelin.support.deeplink.RawVideoResponse;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.model.AccountInfo2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launch chain (session 35, subscriber check 41, profile 38), the settings pages (49), the
 * server offset (65) and the video request (44), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
	@Rule
	public final BackendRule backend = new BackendRule();

	@Test
	public void sessionConfigAndProfileOfTheSignedInUser() throws Exception {
		// With no signed-in user the session request fails and the profile carries an error
		// instead of account data.
		assertTrue(backend.submit(new SessionRequest()).failed);
		assertNotNull(((ProfileResponse) backend.submit(new UserProfileRequest()).response).getAccountInfo().getError());

		backend.signIn("anna", "harbour1");
		assertEquals(35, backend.submit(new SessionRequest()).response.getType());
		assertNotNull(HttpClient.getSessionToken());
		// The config request, the subscriber check, refuses until the backend marks the user
		// subscribed.
		assertEquals("not subscribed", ((ResultResponse) backend.submit(new ConfigRequest()).response).getResult());
		backend.server.setSubscriber("anna", true);
		assertTrue(((ResultResponse) backend.submit(new ConfigRequest()).response).getResult().contains("success"));

		Result profile = backend.submit(new UserProfileRequest());
		assertEquals(38, profile.response.getType());
		AccountInfo info = ((ProfileResponse) profile.response).getAccountInfo();
		assertNull(info.getError());
		assertEquals("anna", info.getUserName());
		// The profile echoes the session token that the HTTP client holds from the session
		// request.
		assertEquals(HttpClient.getSessionToken(), info.getSessionToken());
		assertEquals("PG", info.getSubMoviesRating());
		assertEquals("", info.getPrimaryMoviesRating());
		// Parsing the profile also fills the AccountInfo2 singleton, whose current filter joins
		// the ratings PG and TV-PG.
		assertEquals("Free", AccountInfo2.getInstance().getValue("FC"));
		assertEquals("PG,TV-PG", AccountInfo2.getInstance().getCurrentFilter());
	}

	@Test
	public void settingsPagesAndServerOffset() {
		PageRequest request = new PageRequest(21);
		request.setUseCache(true);
		assertTrue(((HtmlResponse) backend.submit(request).response).getHtml().contains("Legal Notices"));
		assertTrue(((HtmlResponse) backend.submit(new PageRequest(20)).response).getHtml().contains("Privacy Policy"));
		// The offset is sent as a string and always answered as type 65: a number gets OK back,
		// and non-numeric text gets a text that starts with ERROR.
		assertEquals(65, backend.submit(new SetServerOffsetRequest("53")).response.getType());
		assertEquals("OK", ((TextResponse) backend.submit(new SetServerOffsetRequest("53")).response).getText());
		assertTrue(((TextResponse) backend.submit(new SetServerOffsetRequest("two")).response).getText().startsWith("ERROR"));
	}

	@Test
	public void videoStreamsFollowSignInSubscriptionAndBookmark() throws Exception {
		// Before sign-in, a preview streams with a duration of 120 and a free video streams, while
		// full playback and an unknown key each answer with their own error code.
		assertTrue(video("PM100", "preview").streamUrl.endsWith("/streams/PM100.mp4?duration=120"));
		assertNotNull(video("VM103", "free").streamUrl);
		assertEquals("30-11", video("VM101", "full").errorCode);
		assertEquals("30-41", video("VX999", "full").errorCode);

		backend.signIn("anna", "harbour1");
		// Signed in but not subscribed, full playback is refused with a code and a message and no
		// stream URL.
		RawVideoResponse refused = video("VM101", "full");
		assertNull(refused.streamUrl);
		assertEquals("30-10", refused.errorCode);
		assertNotNull(refused.errorMessage);
		backend.server.setSubscriber("anna", true);
		RawVideoResponse full = video("VM101", "full");
		assertNull(full.errorCode);
		// Once the account is subscribed, the answer carries the stored bookmark as a start
		// position of 1800 seconds.
		assertEquals(1800, full.startPositionSeconds);
		assertEquals("full", full.videoType);
	}

	private RawVideoResponse video(String key, String type) {
		VideoRequest request = new VideoRequest(key, type);
		// Forces a refresh so each call reaches the backend rather than reusing an earlier answer.
		request.setForceRefresh(true);
		Result result = backend.submit(request);
		// Every video answer carries request id 44, so a mismatch here points at the wrong
		// request.
		assertEquals(44, result.response.getRequestId());
		return ((VideoHttpResponse) result.response).getVideoResponse();
	}
}
