package com.taldelin.tablet;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.activities.ParentalControlsMaintenanceView;
import com.taldelin.api.ConfigRequest;
import com.taldelin.api.SessionRequest;
import com.taldelin.api.UserProfileRequest;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.api.response.ResultResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.ConnectionState;
import com.taldelin.core.LaunchCoreActivity;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.AppContainer;
import com.taldelin.data.UserSession;
import com.taldelin.cache.ImageCache;
import com.taldelin.support.AppState;
import com.taldelin.support.ImageLoader;
import com.taldelin.support.ProfileManager;
import com.taldelin.support.SessionCleaner;
import com.taldelin.support.AppSettings;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.model.AccountInfo2;
import com.taldelin.tablet.fetch.ContentCache;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.tablet.views.FacebookShareDialog;
import com.taldelin.login.PreferenceStore;
import com.taldelin.util.AppStateHelper;
import com.taldelin.util.DateParser;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.NetworkUtils;
import com.taldelin.util.UserDataCleaner;

import java.util.Calendar;

/**
 * Launch activity that checks the stored session state and then forwards
 * the page navigation to the Home page.
 */
@SuppressLint("Registered")
public class MainLaunchCoreActivity extends LaunchCoreActivity {
	/** LOG_TAG is used for logging */
	private static final String LOG_TAG = "MainLaunchCoreActivity";
	/** Content-loading flag; the phone category page clears it. */
	public static boolean contentLoading;
	/**
	 * Kept so a back press can cancel the session check while it is running.
	 */
	private AsyncTask<Void, Void, Boolean> launchTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// cancel(true) keeps onPostExecute from running, so handleResult and proceedToHome are
		// skipped. Requests already queued by hasValidSession are not withdrawn, and their
		// callbacks can still call proceedToHome.
		if (launchTask != null) {
			launchTask.cancel(true);
			launchTask = null;
		}
	}

	/**
	 * Overrides super method to perform MainLaunchCoreActivity specific
	 * initialization
	 */
	@Override
	protected void initContentView() {
		ConnectionState.getInstance().setupWindow(getWindow());
		setContentView(R.layout.activity_main_launch_core);
	}

	/**
	 * Overrides super method to perform MainLaunchCoreActivity specific
	 * navigation
	 */
	@Override
	protected void onLaunch() {
		prepareLaunch();
		restoreState();
		
		// Start a token check task
		if( NetworkUtils.isConnected() ) {
	        startTokenCheck();
		} else {
			Toast.makeText(getApplicationContext(),
			               getString(R.string.internet_connection_required),
			               Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	
	/**
	 * Resets the various playback values that require resetting.
	 */
	public static void resetPlaybackState(){
		if(FacebookShareDialog.current != null)
		{
			// The listener is detached and the start time zeroed before the shared dialog
			// reference is dropped.
			FacebookShareDialog.current.setListener(null);
			FacebookShareDialog.current.setStartTime(0L);
			FacebookShareDialog.current = null;
		}
		DeviceUtils.playbackProgress = 0;
		DeviceUtils.playbackPosition = 0;
		DeviceUtils.playbackIndex = 0;
	}
	
	/**
	 * Clears all the user's session data
	 */
	private void clearSession() {
		// clear user session and account context
		AppSettings.getInstance().setActive(false);
		AccountInfo2.getInstance().clear();
		AppContainer.getInstance().clear();
		WatchListManager.getInstance().release();
		resetPlaybackState();
		ContentCache.getInstance().clear();

		// Clear app states
		AppState.getInstance().clear();
		ImageLoader.getInstance().clear();
		ProfileManager.getInstance().clear();
		
		ParentalControlsMaintenanceView.releaseStatics();
		AppStateHelper.reset();
		ImageCache.getInstance().clear();
		
		//clear the flag
		DeviceUtils.pendingPlayback = false;
		DeviceUtils.pendingResume = false;
	}

	/**
	 * Starts a background check of the stored token and expiration time.
	 */
	private void startTokenCheck() {
		// hasValidSession runs off the UI thread and may queue requests. A true result leaves
		// navigation to those request callbacks; only false goes home directly.
		launchTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkSession(params);
			}

			/**
			 * The system calls this to perform work in the UI thread and
			 * delivers the result from doInBackground()
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			/**
			 * Checks current UserSession is valid
			 */
			protected Boolean checkSession(Void... params) {
				return hasValidSession();
			}

			/**
			 * Handles result
			 */
			protected void handleResult(Boolean result) {
				super.onPostExecute(result);

				if (!result) {
					proceedToHome();
				}
			}

		};
		// Passes one null element; the params are never read.
		launchTask.execute(new Void[]{null});
	}

	/**
	 * Checks current UserSession is valid
	 * @return true if UserSession is valid
	 */
	protected boolean hasValidSession() {
		String token = PreferenceStore.getString(
				getApplicationContext(), "token");
		String expirationTime = PreferenceStore.getString(
				getApplicationContext(), "expirationTime");
		try {
			// Both stored values must be non-empty. An expiration that does not parse as a long
			// falls through to the invalid-session path.
			if (token.length() != 0 && expirationTime.length() != 0) {
				long ptime = Long.parseLong(DateParser.parseExpiration(expirationTime));

				// A lastLaunchTime below 1 skips the profile-only path and forces a full session
				// refresh; 7200000 ms is two hours.
				if (DateParser.currentTime() < ptime) {
					// reuse the session if the last launch was within two hours
					if (lastLaunchTime >= 1
							&& Calendar.getInstance().getTimeInMillis() - lastLaunchTime <= 7200000L) {
						fetchUserProfile();
						return true;
					}
					return refreshUserData(getApplication(), "appLaunch");
				}
			}
		} catch (NumberFormatException e) {
		}
		// The user state is reset only when not logged in; the HTTP session is reset in every
		// invalid case.
		if (!AppSettings.getInstance().isLoggedIn()) {
			AppState.getInstance().resetUser();
		}
		HttpClient.reset();
		return false;
	}

	/**
	 * Refresh user data
	 * @param application
	 * @param refreshState
	 * @return true when a session request was queued; an empty affiliate code queues none
	 */
	private boolean refreshUserData(Application application, String refreshState) {
		if (refreshState != null && application != null) {
			if (refreshState == "recoveryLogin") {
				AppState.getInstance().relaunch(application);
			}

			String affliateCode = UserSession.getInstance().getAccountInfo()
					.getAffiliateCode();
			if (affliateCode == null || affliateCode.length() >= 1) {
				SessionRequest sessionRequest = new SessionRequest();
				sessionRequest.setCallback(responseCallback);
				ServiceManager.getInstance().submit(
						sessionRequest);
				return true;
			}
		}
		return false;
	}

	/**
	 * Chains the launch requests. Response 35 queues a ConfigRequest, 41 with "success" fetches
	 * the profile, and 38 applies the profile and goes home. Any error goes straight home.
	 */
	ResponseListener responseCallback = new ResponseListener() {

		@Override
		public void onResponse(ServiceResponse serviceResponse) {
			switch (serviceResponse.getType()) {
			case 35:
				AppSettings.getInstance().setActive(true);
				ConfigRequest configRequest = new ConfigRequest();
				configRequest.setCallback(responseCallback);
				ServiceManager.getInstance().submit(configRequest);
				break;
			case 38:
				ProfileResponse profileResponse = (ProfileResponse) serviceResponse;
				AccountInfo accountInfo = profileResponse.getAccountInfo();
				// A profile without an error marks the user logged in. An error wipes session,
				// user data and HTTP state, then still goes home.
				if(null == accountInfo.getError()) {
					UserSession.getInstance().setAccountInfo(accountInfo);
					AppSettings.getInstance().setLoggedIn(true);
					// pre-load watch list
					WatchListManager.getInstance().onComplete();
					PreferenceStore.putStrings(HBOApplication.getInstance(), 
							new String[] {"selectedAffliateCode"}, 
							new String[] {accountInfo.getAffiliateCode()});							
					// Proceed to Home
					proceedToHome();
				} else {
					// Not logged in user profile.
					clearSession();
					new UserDataCleaner().clear();
	            	AppState.getInstance().resetUser();
					HttpClient.reset();
	            	proceedToHome();
				}
				break;
			case 41:
				if (((ResultResponse) serviceResponse).getResult().contains(
						"success")) {
					fetchUserProfile();
				} else {
					/* The isSubscriber call failed. */
					proceedToHome();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(ServiceResponse serviceResponse) {
			proceedToHome();
		}
	};

	/**
	 * Fetches user profile
	 */
	private void fetchUserProfile() {
		UserProfileRequest userProfileRequest = new UserProfileRequest();
		userProfileRequest.setCallback(responseCallback);
		ServiceManager.getInstance().submit(userProfileRequest);
	}

	/**
	 * Switches to HomeScreen
	 */
	private void proceedToHome() {
		// new Handler() binds to the calling thread's looper, so this method must run on a looper
		// thread such as the UI thread.
		WatchListManager.getInstance().handler = new Handler();
		/*
		 * make sure when we come into app that even if our last state was stored,
		 * we clean it out by default
		 */
		try {
			String lastPage = UserSession.getInstance().getAccountInfo()
					.getLastPage();
			// Saved state is cleared only when the account records a last page; any exception,
			// e.g. no account info yet, skips the clearing.
			if (lastPage != null && lastPage.length() > 0) {
				AppStateHelper.clearSavedState(getApplicationContext());
			}
		} catch (Exception e) {
			//do nothing here, shouldn't matter
		}
		
		// Deep links open home only after cleanup completes. Other launches open it only when
		// cleanup is skipped, so a skipped deep link opens nothing here.
		boolean deepLink = getIntent().getBooleanExtra("com.taldelin.deeplinking", false);
		new SessionCleaner(new SessionCleaner.Listener() {
			
			@Override
			public void onSkipped() {
				if(!deepLink) {
					openHomeScreen();					
				}				
			}
			
			@Override
			public void onStarted() {
			}

			@Override
			public void onCompleted() {
				MainLaunchCoreActivity.this.completeLaunch();
				if(deepLink) {
					openHomeScreen();					
				}
				
			}
			
			@Override
			public void onResponse(int responseType, Bundle payLoad) {
				// Response type 4 asks for the current page, answered with page 20.
				if(responseType == 4) {
					//pass back the current page
					MainLaunchCoreActivity.this.setCurrentPage(20);
				}				
			}
		}).start();			
	}

	/**
	 * Open the home screen activity
	 */
	private void openHomeScreen() {
		Intent intent = new Intent(this, HomeScreenActivity.class);
		// CLEAR_TOP plus finish() leaves this launch activity out of the back stack; "cleanLaunch"
		// tells the home screen how it was started.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("cleanLaunch", true);
		startActivity(intent);
		finish();
	
	}
}
