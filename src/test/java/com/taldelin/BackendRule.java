/*
 * A JUnit rule. before() clears the app's singletons and LocalBroadcastManager's cached instance,
 * starts a StubServer and writes its URL into both base-URL preferences. after() cancels
 * ServiceManager work, waits until AsyncTask's serial executor reaches a marker task, and stops
 * the server. Tests use signIn, loadNavigation and submit against the same server; submit and
 * await pump the main looper so answers posted there are delivered.
 */
package com.taldelin;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.DeepLinkHandler;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.support.ConfigLoader;
import com.taldelin.stubs.server.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the backend stand-in for one test, points the app's base URL setting at it, and runs
 * tasks through ServiceManager as the app does, waiting for their answer on the main looper.
 */
public class BackendRule extends ExternalResource {
	/**
	 * Public; ParentalControlsTest stops it mid-test so that later requests fail.
	 */
	public StubServer server;

	@Override
	protected void before() throws Throwable {
		// Robolectric keeps static state between tests: start each one as a fresh app process would.
		AppSettings.getInstance().clear();
		AppSettings.getInstance().setSkippedHome(false);
		UserSession.getInstance().clearSession();
		WatchListManager.getInstance().release();
		AppState.getInstance().clear();
		Analytics.getInstance().reset();
		DeepLinkHandler.reset();
		// Clearing the private static instance makes the next getInstance build a new manager,
		// dropping receivers registered by earlier tests.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		server = StubServer.start();
		PreferenceStore.putStrings(RuntimeEnvironment.getApplication(), new String[] { "base_url", "secure_base_url" },
				new String[] { server.getBaseUrl(), server.getBaseUrl() });
	}

	@Override
	protected void after() {
		// Work the test left queued must not answer into the next test.
		ServiceManager.getInstance().cancelAll();
		// The marker runs only after every task already queued on the serial executor, so the
		// countdown means those tasks have finished. The wait gives up after 10 s, and the server
		// is stopped either way.
		final CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				drained.countDown();
			}
		});
		try {
			drained.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server.stop();
	}

	/** Posts the provider sign-in form and stores the token it hands back, as the sign-in widget does. */
	public void signIn(String user, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/signin").openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("RelayState=taldelin%3A%2F%2F&username=" + user + "&password=" + password).getBytes("UTF-8"));
		out.close();
		// The token and expirationTime query parameters of the redirect target are stored exactly
		// as handed back.
		Uri handBack = Uri.parse(connection.getHeaderField("Location"));
		PreferenceStore.putStrings(RuntimeEnvironment.getApplication(), new String[] { "token", "expirationTime" },
				new String[] { handBack.getQueryParameter("token"), handBack.getQueryParameter("expirationTime") });
	}

	/** Loads the navigation tree from the stand-in as the launch does (ConfigLoader, off the main thread). */
	public void loadNavigation() throws InterruptedException {
		Thread load = new Thread(new Runnable() {
			@Override
			public void run() {
				new ConfigLoader().loadAll();
			}
		});
		load.start();
		// join blocks the test thread, which does not pump the main looper meanwhile, so loadAll
		// must finish without waiting on it.
		load.join();
	}

	/** Submits the task and runs the main looper until its listener hears back (at most 10 s). */
	public Result submit(HttpTask task) {
		Result result = new Result();
		// The callback is set before submitting, so no answer can arrive without a listener.
		task.setCallback(result);
		ServiceManager.getInstance().submit(task);
		return await(result, 10000);
	}

	/** Runs the main looper until the result has an answer or the time is up. */
	public static Result await(Result result, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Stops at the first answer or at the deadline. On timeout response stays null, so callers
		// must check it; for example, an answer after 30 ms takes about 15 passes of 2 ms.
		while (result.response == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				break;
			}
		}
		return result;
	}

	/** What a task's listener heard: the response, and whether it came through onError. */
	public static class Result implements ResponseListener {
		/**
		 * Null until either callback runs.
		 */
		public ServiceResponse response;
		public boolean failed;
		/**
		 * Counts every callback; a value above 1 means the task answered more than once.
		 */
		public int calls;

		@Override
		public void onResponse(ServiceResponse response) {
			this.response = response;
			calls++;
		}

		@Override
		public void onError(ServiceResponse response) {
			this.response = response;
			failed = true;
			calls++;
		}
	}
}
