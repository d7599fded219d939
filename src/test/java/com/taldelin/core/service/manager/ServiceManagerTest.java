/*
 * Submits requests through ServiceManager and BackendRule with Result as the callback, which
 * records the response, the failed flag and the number of calls; BackendRule.await waits for a
 * Result to be answered.
 */
package com.taldelin.core.service.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.taldelin.BackendRule;
import com.taldelin.BackendRule.Result;
import com.taldelin.api.PageRequest;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpClient;
import com.taldelin.events.SessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The request pipeline: answers and failures reach the listener on the main looper, a server
 * error status and a missing network arrive through onError, a cancelled task delivers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
	@Rule
	public final BackendRule backend = new BackendRule();

	@Test
	public void answerArrivesOnTheMainLooperWithTypeAndRequestId() {
		final boolean[] onMain = new boolean[1];
		PageRequest request = new PageRequest(21);
		// A custom request id must come back on the answer, separate from its type, 49.
		request.setRequestId(7021);
		Result result = new Result() {
			@Override
			public void onResponse(ServiceResponse response) {
				// Records which thread delivered the answer before passing it on to Result.
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				super.onResponse(response);
			}
		};
		request.setCallback(result);
		ServiceManager.getInstance().submit(new SessionEvent());
		ServiceManager.getInstance().submit(request);
		BackendRule.await(result, 10000);
		assertTrue(onMain[0]);
		assertEquals(49, result.response.getType());
		assertEquals(7021, result.response.getRequestId());
		assertEquals(0, result.response.getErrorType());
	}

	@Test
	public void serverErrorStatusGoesToOnError() {
		// The server answers page 99 with an error status, which arrives as error type 2 with the
		// server's message and the request id 49.
		Result result = backend.submit(new PageRequest(99));
		assertTrue(result.failed);
		assertEquals(2, result.response.getErrorType());
		assertEquals(49, result.response.getRequestId());
		assertEquals("Unknown page", result.response.getErrorMessage());
	}

	@Test
	public void noNetworkGivesErrorTypeOne() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request fails with error type 1.
		shadowOf(manager).setActiveNetworkInfo(null);
		Result result = backend.submit(new PageRequest(18));
		assertTrue(result.failed);
		assertEquals(1, result.response.getErrorType());
	}

	@Test
	public void cancelledTasksDeliverNothing() throws Exception {
		// Both requests still reach parse, which counts down the latch, so the test knows the
		// bodies arrived before it checks that no callback fired.
		final CountDownLatch done = new CountDownLatch(2);
		Result cancelled = new Result();
		Result dropped = new Result();
		for (Result result : new Result[] { cancelled, dropped }) {
			PageRequest request = new PageRequest(18) {
				@Override
				protected ServiceResponse parse(String body) {
					done.countDown();
					return super.parse(body);
				}
			};
			request.setCallback(result);
			ServiceManager.getInstance().submit(request);
			// One task is cancelled on its own; the other is cancelled only by cancelAll.
			if (result == cancelled) {
				request.cancel();
			}
		}
		HttpClient.cancelAll();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Waits 200 on an unused Result to give any late delivery time to arrive.
		BackendRule.await(new Result(), 200);
		assertEquals(0, cancelled.calls + dropped.calls);
		assertNull(cancelled.response);
		// A request made after cancelAll still gets an answer, so cancelling leaves the pipeline
		// usable.
		assertNotNull(backend.submit(new PageRequest(18)).response);
	}
}
