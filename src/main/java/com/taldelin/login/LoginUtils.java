/*
 * Runs sign-in and the page loading that follows it. login prepares progress and an overlay, then
 * a LoginTask waits on a background thread for an optional redirect page loaded in a WebView on
 * the UI thread. Back on the UI thread it submits a WebLoginRequest, and the answer leads to
 * clearing stored data and loading the main page, finishing, navigating, or showing an error.
 * loadMainPage reloads configuration and content and picks the first page from AppState, using
 * loadCategoryDetailPage to restore a saved category. The public static flags and the static
 * StateListener are shared by every instance, so the last constructor given a StateListener
 * decides which listener all instances notify.
 */
package com.taldelin.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.phone.CategoryDetailFragment;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.request.WebLoginRequest;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.ContentManager;
import com.taldelin.support.SeriesPassManager;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.LoginParams;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.listeners.NavigationCallback;
import com.taldelin.support.listeners.OverlayHandler;
import com.taldelin.support.listeners.StateListener;

import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class LoginUtils
{
	private static final String TAG = "LoginUtils";
	/**
	 * Set true together once loadMainPage finds a non-empty menu; nothing here sets them back to
	 * false.
	 */
	public static boolean mainPageLoaded = false;
	public static boolean categoryLoaded = false;
	public static boolean menuLoaded = false;
	public static boolean navigated = false;
	/**
	 * Filled with the account menu when the ConfigLoader reports its data loaded.
	 */
	public static List<NavElement> menuItems = null;

	/**
	 * When non-null, LoginTask loads this address in a WebView before sending the login request.
	 */
	public static String redirectUrl = null;
	/**
	 * Read after a successful login and then cleared; when set, the main page is loaded instead of
	 * navigating on.
	 */
	public static boolean pendingLogin = false;
	/**
	 * When true, login skips all progress-view and overlay handling.
	 */
	public static boolean overlayDisabled = false;

	/**
	 * After a successful login with no pending login, decides between continuing to the account
	 * screen or finishing the activity, and navigating through the callback.
	 */
	private boolean finishOnLogin = false;
	private NavigationCallback navigationCallback;
	private OverlayHandler pageLoader;

	/**
	 * Static, so it outlives the instance that set it and is used by every instance.
	 */
	private static StateListener callback;

	/**
	 * Leaves both navigation helpers null, so the steps that need them are skipped.
	 */
	public LoginUtils()
	{

	}

	/**
	 * Does not touch the static callback, so any listener set earlier stays in use.
	 */
	public LoginUtils(NavigationCallback callback, OverlayHandler pageLoader)
	{
		this.navigationCallback = callback;
		this.pageLoader = pageLoader;
	}

	/**
	 * Replaces the static callback for every instance, not only this one.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public LoginUtils(NavigationCallback navigationCallback, StateListener callback, OverlayHandler pageLoader)
	{
		this.navigationCallback = navigationCallback;
		LoginUtils.callback = callback;
		this.pageLoader = pageLoader;
	}

	/**
	 * Same static write as above; the navigation and page helpers stay null.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public LoginUtils(StateListener callback)
	{
		LoginUtils.callback = callback;
	}

	/**
	 * Reads through the session's account info with no null check, so a missing account info
	 * throws NullPointerException.
	 */
	public static String getUserTkey()
	{
		return UserSession.getInstance().getAccountInfo().getTkey();
	}

	/**
	 * This will run after successful login.
	 * 
	 * @param context
	 */
	public void loadMainPage(final Context context)
	{
		// Any NullPointerException here skips the remaining steps and falls through to the menu
		// check. A static callback that was never set is skipped.
		try
		{
			if (callback != null)
			{
				callback.onReset();
			}
			ConfigLoader configLoader = new ConfigLoader();
			// Only onLoaded acts, copying the account menu into the static menuItems and into
			// CategoryTabs, where loadCategoryDetailPage later reads it.
			configLoader.setListener(new ConfigLoader.LoadListener()
			{

				@Override
				public void onLoaded()
				{
					menuItems = AccountManager.getInstance().getMenuItems();

					CategoryTabs.getInstance().categories = AccountManager.getInstance().getMenuItems();

				}

				@Override
				public void onProgress(int max, Bundle progress)
				{

				}

				@Override
				public void onStart()
				{

				}

				@Override
				public void onFinish()
				{

				}
			});
			configLoader.load();

			// The old instance is dropped before init; if init leaves instance null, the next line
			// throws and the catch takes over.
			ContentManager.instance = null;
			ContentManager.init(context);

			ContentManager.instance.ready = true;

			// notify receivers that parental control is not enabled
			if (!AppSettings.getInstance().isParentalEnabled())
			{
				// Receivers are told when parental control is off; when it is on, the series pass
				// manager starts and the state listener gets onComplete instead.
				Intent isParentalLocked = new Intent();
				isParentalLocked.setAction("PARENTAL_NOT_ENABLED");
				context.sendBroadcast(isParentalLocked);
			}

			// check if parental is turned on or not
			if (AppSettings.getInstance().isParentalEnabled())
			{
				new SeriesPassManager().start(null);
				if (callback != null)
				{
					callback.onComplete();
				}
			}

		}
		catch (NullPointerException e)
		{
			// missing data is handled by the menu check below
		}

		// A null or empty menu sends the logout broadcast and navigates with code 10 when the
		// instance was built with a navigation callback.
		if (AccountManager.getInstance().getMenuItems() == null || AccountManager.getInstance().getMenuItems().size() == 0)
		{
			// menu could not be loaded, so log out
			Intent intent = new Intent();
			intent.setAction("finish_logout");
			context.sendBroadcast(intent);
			if (navigationCallback != null)
			{
				navigationCallback.navigate(context, 10);
			}
		}
		else
		{

			// Reached only with at least one menu item; content is reloaded before the page is
			// chosen.
			ContentManager.instance.reload();
			mainPageLoaded = true;
			menuLoaded = true;
			categoryLoaded = true;
			navigated = true;

			if (ContentManager.instance.ready)
			{
				ContentManager.instance.refreshNeeded = (false);
			}

			// load the proper page
			if (AppState.getInstance().currentState == 6)
			{
				// State 6 restores the saved category page; any other state goes to pageLoader,
				// which is skipped when this instance has none.
				loadCategoryDetailPage(context);
			}
			else if (pageLoader != null)
			{
				pageLoader.loadPage(context, AppState.getInstance().currentState);
			}

			AccountInfo accountInfo = UserSession.getInstance().getAccountInfo();
			String menuTime = "";
			// The current time in epoch milliseconds is stored as a decimal string only when a
			// fetch is required and the info is not cached; otherwise an empty string overwrites
			// the earlier value.
			if (accountInfo.isFetchRequired() && !accountInfo.isCached())
			{
				menuTime = (System.currentTimeMillis() + "");
			}
			PreferenceStore.putStrings(
					context,
					new String[] { "lastfetchmenucalltime" },
					new String[] { menuTime });

		}
	}

	/**
	 * Looks up the saved category and subcategory state codes under the second top-level menu
	 * entry. j counts categories visited and k counts subcategories visited; found is set when a
	 * page 6 is loaded for a match.
	 */
	private void loadCategoryDetailPage(Context context)
	{
		int j = -1;
		int k = -1;
		boolean found = false;

		// Pages load through a fresh PhoneNavigator, not pageLoader, so this works even when the
		// instance has none.
		OverlayHandler loader = new PhoneNavigator();

		String selectedCategoryStateCode = PreferenceStore.getString(context, "selected_category_state_code");
		String selectedSubcategoryStateCode = PreferenceStore.getString(context, "selected_sub_category_state_code");
		// Chooses between matching the saved sub code against subcategories directly or against
		// the genres inside pull-down subcategories.
		boolean isPullDown = PreferenceStore.getString(context, "selected_genre").equals("pullDownMenu");

		// category page

		for (NavElement category : CategoryTabs.getInstance().categories.get(1).children)
		{
			j = j + 1;
			// Set for each visited category, so after the loop these hold the matched category, or
			// the last child when none matched.
			CategoryTabs.title = category.code;
			AppState.getInstance().currentCategory = category.code;
			// matched the category
			if (category.stateCode.equals(selectedCategoryStateCode))
			{
				// Only the first category whose state code matches is examined, so k counts that
				// category's subcategories alone; for the third category and its second
				// subcategory, j is 2 and k is 1.
				if (category.children != null)
				{
					for (NavElement subCategory : category.children)
					{
						k = k + 1;
						if (!isPullDown)
						{
							//load subcategory page
							if (subCategory.stateCode.equals(selectedSubcategoryStateCode))
							{
								CategoryDetailFragment.categoryIndex = j;
								subCategory.selectedIndex = k;
								found = true;

								loader.loadPage(context, 6);
								// Leaves the subcategory loop on the first direct match.
								break;
							}
						}
						else
						{
							// Only subcategories of type pullDownMenu are searched; the break
							// inside leaves just the genre loop.
							if (subCategory.type.equals("pullDownMenu"))
							{

								// read the stored sub category state code again
								selectedSubcategoryStateCode = PreferenceStore.getString(context, "selected_sub_category_state_code");
								for (NavElement genre : subCategory.children)
								{
									if (genre.stateCode.equals(selectedSubcategoryStateCode))
									{
										CategoryTabs.getInstance().selectedCategory = genre;
										CategoryDetailFragment.categoryIndex = j;
										subCategory.selectedIndex = k;
										AppState.getInstance().currentSubCategory = genre.code;
										found = true;

										loader.loadPage(context, 6);
										break;
									}
								}

								// In single-tab mode the scan stops after the first pull-down;
								// otherwise later subcategories are still visited and k keeps
								// counting.
								if (AppSettings.getInstance().isSingleTab())
								{
									break;
								}
							}
						}
					}
				}
				else
				{
					// category without sub categories
					CategoryDetailFragment.categoryIndex = j;
					// A category without children is found by itself.
					found = true;
					loader.loadPage(context, 6);
				}

				// The category scan ends at the first matching category even if no subcategory
				// matched, which leaves found false.
				break;
			}
		}

		// category page could not be found
		if (!found)
		{
			// Page 2 is the fallback when no saved category or subcategory matched.
			loader.loadPage(context, 2);
		}
	}

	public void setFinishOnLogin(boolean finishOnLogin)
	{
		this.finishOnLogin = finishOnLogin;
	}

	/**
	 * Resets the state listener, clears the session, blanks stored account values, then clears and
	 * saves the settings, in that order.
	 */
	public void clearUserData()
	{
		if (callback != null)
		{
			callback.onReset();
		}
		UserSession.getInstance().setSession(UserSession.getInstance().getSession());
		UserSession.getInstance().clearSession();

		// Keys and values are paired by position: 13 keys and 13 empty strings, so a new key needs
		// a matching value.
		String[] keys = new String[] { "masterTkey", "marketingOptIn",
				"SubMovies", "SubTVShows",
				"PrimaryMovies", "PrimaryTVShows",
				"masterPin", "Mobile",
				"Zipcode", "authnDataElement",
				"expirationTime", "token",
				"userTkey" };
		String[] values = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		PreferenceStore.putStrings(HBOApplication.getAppContext(), keys, values);
		// Pin and auto-login are turned off before clear and save persist the settings.
		AppSettings.getInstance().setPinRequired(false);
		AppSettings.getInstance().setAutoLogin(false);

		AppSettings.getInstance().clear();
		AppSettings.getInstance().save();
	}

	/**
	 * params.context must be a FragmentActivity; confirming or cancelling the dialog finishes that
	 * activity, while dismissing does nothing.
	 */
	private void showExitDialog(final LoginParams params)
	{
		AppState.getInstance().exitDialogShown = true;
		new ActionRunner((android.support.v4.app.FragmentActivity) params.context, new ActionListener()
		{
			@Override
			public void onActionDismissed(int actionId)
			{
			}

			@Override
			public void onActionConfirmed(int actionId, View view)
			{
				((Activity) params.context).finish();
			}

			@Override
			public void onActionCancelled(int actionId)
			{
				((Activity) params.context).finish();
			}
		}).run(22);
	}

	/**
	 * Always starts a new LoginTask, since an AsyncTask runs only once; the UI preparation is
	 * skipped when overlayDisabled.
	 */
	public void login(LoginParams params)
	{
		if (!overlayDisabled)
		{
			if (params.progressView != null)
			{
				// The progress view starts hidden and is shown only when the app is offline.
				params.progressView.setVisibility(View.INVISIBLE);
				// start progressbar if ofline.
				if (!AppSettings.getInstance().isOnline())
				{
					params.progressView.setVisibility(View.VISIBLE);
				}
			}
			if (pageLoader != null)
			{
				pageLoader.show(params.context, null, "overlay");
			}
		}
		new LoginTask().execute(params);
	}

	/**
	 * Runs prepareLogin on a background thread, then sendLoginRequest on the UI thread through
	 * onPostExecute.
	 */
	private class LoginTask extends AsyncTask<LoginParams, Void, LoginParams>
	{
		/**
		 * volatile because the page client writes it on the handler's thread while prepareLogin
		 * polls it from the background thread.
		 */
		private volatile boolean pageLoading = false;
		/**
		 * Created when the task is constructed, so it posts to the looper of the thread that
		 * called login.
		 */
		private Handler uiHandler = new Handler();

		@Override
		protected LoginParams doInBackground(LoginParams... params)
		{
			return prepareLogin(params);
		}

		@Override
		protected void onPostExecute(LoginParams result)
		{
			onLoginResult(result);
		}

		protected LoginParams prepareLogin(final LoginParams... params)
		{
			// Gives the response handler a non-null result to compare, and a params object reused
			// after an earlier success counts as not OK until the answer says so.
			params[0].result = "";
			if (LoginUtils.redirectUrl != null)
			{
				final String url = LoginUtils.redirectUrl;
				// Only the client's finish or error callbacks clear this flag. It is set before the
				// page is posted, so a quick finish is not overwritten. The loop below keeps
				// polling every 100 ms until one fires or the page has had its read timeout.
				pageLoading = true;
				uiHandler.post(new Runnable()
				{
					@Override
					@SuppressLint("SetJavaScriptEnabled")
					public void run()
					{
						// Built inside the posted runnable because a WebView must be created and
						// used on its looper thread.
						WebView loginPage = new WebView(params[0].context);
						loginPage.loadUrl(url);
						loginPage.getSettings().setJavaScriptEnabled(true);
						// The client is attached before the runnable returns to the looper, so it
						// is in place for the page's finish or error callbacks.
						loginPage.setWebViewClient(new LoginPageClient());
					}

				});
			}
			// wait until the redirect page has finished or failed loading
			long deadline = SystemClock.uptimeMillis() + HttpTask.READ_TIMEOUT_MS;
			// With no redirect address the flag stays false and the loop exits at once; interrupts
			// are ignored and polling goes on.
			while (pageLoading && SystemClock.uptimeMillis() < deadline)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			return params[0];
		}

		protected void onLoginResult(LoginParams params)
		{
			// Runs the base post-execute step, then sends the login request.
			super.onPostExecute(params);

			sendLoginRequest(params);
		}

		private void sendLoginRequest(final LoginParams params)
		{
			// Submitted through ServiceManager; the listener handles both an answer and a failed
			// call.
			WebLoginRequest request = new WebLoginRequest();
			// setting response listener on requester
			request.setCallback(new ResponseListener()
			{
				@Override
				public void onResponse(ServiceResponse response)
				{
					String result = (((TextResponse) response).getText());
					// A substring test, so any text containing OK counts as success; stored user
					// data is then cleared and the HTTP client reset.
					if (result.contains("OK"))
					{
						LoginUtils.this.clearUserData();
						params.result = "OK";

						if (result.contains("OK") && !AppSettings.getInstance().isOnline())
						{
							// Offline, the main page data is loaded on a separate background task.
							new LoadMainPageTask().execute(new Void[0]);
						}
						HttpClient.reset();
					}
					if (params.progressView != null)
					{
						params.progressView.setVisibility(View.GONE);
					}

					Intent intent = new Intent();
					intent.setAction("finish_logout");
					// The finish_logout broadcast goes out for both OK and non-OK answers.
					params.context.sendBroadcast(intent);

					if (params.button != null)
					{
						params.button.setEnabled(true);
					}
					// After success the order is: a pending login loads the main page, else
					// finishOnLogin continues or finishes, else the navigation callback gets code
					// 1, and with no callback the exit dialog shows.
					if (params.result.equals("OK"))
					{
						String[] keys = new String[] { "Tkey" };
						String[] values = new String[] { "" };
						// Blanks the Tkey value, a key separate from the userTkey blanked in
						// clearUserData.
						PreferenceStore.putStrings(params.context, keys, values);
						if (LoginUtils.pendingLogin)
						{
							if (pageLoader != null)
							{
								pageLoader.show(params.context, null, "overlay");
							}
							loadMainPage(params.context);
							LoginUtils.pendingLogin = false;
						}
						else if (finishOnLogin)
						{
							if (AppSettings.getInstance().isOnline())
							{
								PhoneNavigator phoneNavigator = new PhoneNavigator();
								phoneNavigator.show(params.context, null, "overlay");
								AccountNavigator.start(params.context);
							}
							else
							{
								AppState.getInstance().save();
								((Activity) params.context).finish();
							}
						}
						else
						{
							if (navigationCallback != null)
							{
								navigationCallback.navigate(params.context, 1);
							}
							else
							{
								showExitDialog(params);
							}
						}
					}
					else
					{
						Toast.makeText(HBOApplication.getAppContext(), HBOApplication.getAppContext().getString(R.string.server_communicating_error), Toast.LENGTH_SHORT).show();
						// On a non-OK answer the error is shown, and a logged-in user's activity
						// is finished.
						if (AppSettings.getInstance().isLoggedIn())
						{
							((Activity) params.context).finish();
						}

					}

					if (AppSettings.getInstance().isOnline())
					{
						if (params.progressView != null)
						{
							params.progressView.setVisibility(View.GONE);
						}
					}

				}

				@Override
				public void onError(ServiceResponse response)
				{
					Toast.makeText(HBOApplication.getAppContext(), HBOApplication.getAppContext().getString(R.string.server_communicating_error), Toast.LENGTH_SHORT).show();
					// The progress view, button and overlay are reset as after an answer, so the
					// user can try again.
					if (params.progressView != null)
					{
						params.progressView.setVisibility(View.GONE);
					}
					if (params.button != null)
					{
						params.button.setEnabled(true);
					}
					// Unlike an answer, a failed call sends no finish_logout broadcast and
					// dismisses the overlay directly.
					PhoneNavigator.dismissOverlay();
					if (AppSettings.getInstance().isLoggedIn())
					{
						((Activity) params.context).finish();
					}

				}
			});
			ServiceManager.getInstance().submit(request);
		}

		/**
		 * Only finish and error matter here: either one clears pageLoading so the waiting loop can
		 * end.
		 */
		private class LoginPageClient extends WebViewClient
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				pageLoading = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				pageLoading = false;
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	/**
	 * This will run after successful login.
	 */
	private class LoadMainPageTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Resets AppState, sets up the navigator, runs a full configuration load and saves
		 * AppState, all off the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			AppState.getInstance().reset();
			AppNavigator.init(HBOApplication.getAppContext());

			ConfigLoader configLoader = new ConfigLoader();
			configLoader.loadAll();
			AppState.getInstance().save();
			return null;
		}

	}

	/**
	 * Optional sign, digits, and an optional fraction with at least one digit: "-12.5" and "7"
	 * match, ".5", "12." and "1e3" do not; a null argument throws NullPointerException.
	 */
	public static boolean isNumeric(String str)
	{
		return str.matches("[-+]?\\d+(\\.\\d+)?");
	}

}
