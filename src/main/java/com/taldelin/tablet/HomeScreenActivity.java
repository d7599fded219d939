/*
 * Drives a full-screen GLSurfaceView drawn by a ContentState renderer, with touch, pinch and
 * accelerometer input written straight into the renderer's pan, zoom and tilt fields. onCreate
 * builds the view and either loads the "HO" navigation URL through a PageLoader or leaves that to
 * onResume; on a clean launch it also replays kids-profile or deep-link requests through
 * launchPage, which opens other activities. A main-thread Handler runs delayed work: surface
 * checks that rebuild the view, re-enabling input after rotation, hiding the loading bar and
 * reloading once a network connects. A failed load sets AppState.pendingReload and registers a
 * connectivity receiver, and a completed load unregisters it. The zoom level is saved to shared
 * preferences on pause and scaled by 1.5 between orientations on resume and on rotation.
 */
package com.taldelin.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.MAXGo.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SearchActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.ThemeHelper;
import com.taldelin.data.UserData;
import com.taldelin.data.UserSession;
import com.taldelin.login.CacheManager;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.AppState.PageType;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.DeepLinkHandler;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.deeplink.RequestParams;
import com.taldelin.tablet.renderer.ContentState;
import com.taldelin.tablet.watchlist.PageLoader;
import com.taldelin.tablet.watchlist.PageLoader.PageLoadListener;
import android.view.GestureDetector;

/**
 * Implements SurfaceHolder.Callback only so it can be added to the GL view's holder in
 * buildGlView; the three surface callbacks are empty.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class HomeScreenActivity extends HBOActionBarActivity implements
		SensorEventListener, Callback {

	private static final String PAGE_NAME = "HomeScreenPage";
	
	// Static, so it is shared across instances; each setupScreen replaces it.
	private static ProgressBar loadingBar = null;
	// Equal in value to Configuration.ORIENTATION_LANDSCAPE, so saveZoomPrefs writes a code that
	// restoreZoomPrefs can compare directly with the current configuration's orientation.
	private static final int MODE_LANDSCAPE_CODE = 2;
	private static final int MODE_PORTRAIT_CODE = 3;
	
	// Sent 600 ms after a configuration change to turn renderer input back on.
	private static final int MSG_RESUME_RENDER = 101;

	// Public so it can be sent from outside this class; the handler it goes to is passed to the
	// renderer in buildGlView.
	public static final int MSG_HIDE_LOADING = 102;
	private static final int MSG_RELOAD_PAGE = 103;
	// Sent 500 ms after each onResume; the handler rebuilds the GL view when its surface is
	// missing or invalid.
	private static final int MSG_CHECK_SURFACE = 104;
	
	private SensorManager sensorManager;
	private GestureDetector gestureDetector;

	private GLSurfaceView glView;
	private ContentState renderer;
	private RelativeLayout rootLayout;
	// True until the first onResume that shows the subscriber overlay path; reset by each
	// setupScreen.
	private boolean firstResume = true;
	// Static and public; set true by buildGlView and onResume, and cleared in onPause unless
	// ContentState.keepSession is set.
	public static boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.getInstance().applyTheme(getWindow());
		// When AppState reports the saved state cannot be used, the activity restarts the app from
		// its launcher intent with CLEAR_TOP and finishes without building any view.
		if (AppState.getInstance().shouldRelaunch(savedInstanceState)) {
			PackageManager pm = getBaseContext().getPackageManager();
			Intent i = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

		} else {
			AppSettings.getInstance().setLoading(true);
			AppState.getInstance().currentCategory = getString(R.string.category_home);
			AppState.getInstance().currentSubCategory = null;
			
			setupScreen();

			// On a clean launch the page loads at once and launch extras are replayed. Otherwise
			// the page loads only if user data is already present; if not, pendingReturnFromLogin
			// makes the next onResume start a background refresh.
			boolean isCleanLaunch = getIntent().getBooleanExtra("cleanLaunch", false);
			if (isCleanLaunch) {
				loadHomePage();
				handleLaunchExtras();

				if (AppSettings.getInstance().isLoggedIn()) {
					PageMetrics.trackPage(PageMetrics.getPageKey());
				}

			} else if (UserSession.getInstance().getUserData().isLoaded()) {
				loadHomePage();
			} else {
				pendingReturnFromLogin = true;
			}
		}
	}

	// Must run before anything reads renderer or glView: onResume, onPause and the zoom helpers
	// use both without creating them.
	private void setupScreen() {
		DeviceUtils.refreshDisplayMetrics(getApplicationContext(),PAGE_NAME);

		firstResume = true;		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		pageLoader = new PageLoader();		

		buildGlView();

		loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		loadingBar.setVisibility(View.VISIBLE);

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// rootLayout is created by buildGlView above, so that call has to come first.
		rootLayout.addView(loadingBar, params);
	}

	// Keeps an existing renderer and only re-runs its setup and load, but always makes a new
	// GLSurfaceView and a new root layout. A rebuild after setupScreen therefore drops the loading
	// bar from the screen, since only setupScreen adds it.
	private void buildGlView() {
		if (glView != null) {
			glView = null;
		}

		if (renderer == null) {
			renderer = new ContentState(this, handler);
		}

		renderer.setup();
		renderer.load();

		glView = new GLSurfaceView(this);
		glView.getHolder().addCallback(this);
		// setPreserveEGLContextOnPause is called only when ThemeHelper reports GL support; the
		// same check gates every glView.onResume and onPause call.
		glView.setRenderer(renderer);

		if (ThemeHelper.getInstance().isGlSupported()) {
			glView.setPreserveEGLContextOnPause(true);
		}

		// Any previous layout is emptied before being replaced, so the old GL view is detached
		// from it before setContentView installs the new one.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		rootLayout = new RelativeLayout(getApplicationContext());
		rootLayout.addView(glView);
		setContentView(rootLayout);
		setupTouchListeners();
		isRunning = true;
		launchingPage = false;

		// Clears the pending page in AppState and commits it, so each rebuild starts with no page
		// queued there.
		AppState.getInstance().clearPendingPage();
		AppState.getInstance().commitState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A pending restart takes priority over everything else on resume: the app relaunches and
		// this activity finishes before any sensor or view work.
		if (AppSettings.getInstance().isRestartPending()) {
			AppState.getInstance().relaunch(this);
			finish();
			return;
		}
		// Delay for rendering HomeScreen
		handler.sendEmptyMessageDelayed(MSG_CHECK_SURFACE, 500);
		AppState.getInstance().currentPage = PageType.HomePage;
		AppState.getInstance().lastPage = PageType.HomePage;

		Analytics.getInstance().reset();

		// An empty stored "isFirstInstall" string opens WelcomeActivity; keepSession is set first
		// so the onPause that follows leaves isRunning true.
		if (PreferenceStore.getString(getApplicationContext(), "isFirstInstall").length() == 0) {
			ContentState.keepSession = true;
			Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
			startActivity(intent);
		}

		// Runs before any pending reload, so a zoom saved in the other orientation is rescaled
		// before the page is drawn again.
		restoreZoomPrefs();

		// A reload that loaded the page skips the exit and refresh checks. Otherwise the activity
		// may finish, or refresh its data on a background thread when returning from login or when
		// data is not yet loaded.
		if (!reloadPendingPage()) {
			if (AppSettings.getInstance().shouldExit()) {
				finish();
				return;
			} else if (pendingReturnFromLogin || !AppSettings.getInstance().isDataLoaded()) {
				pendingReturnFromLogin = false;
				AppSettings.getInstance().setLoading(true);

				UserData userData = UserSession.getInstance().getUserData();
				// The GL view is rebuilt only when there are no entries, whether the list is null
				// or empty.
				if ((userData.entries == null) || (userData.entries != null && userData.entries.size() == 0)) {
					buildGlView();
				}
				(new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						pageLoader.refresh();
						return null;
					}

				}).execute(null, null);
			}
		}

		// Registered on every resume and unregistered on every pause, so tilt readings arrive only
		// while the activity is in the foreground.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		isRunning = true;

		String category = AccountManager.getInstance().getDisplayName(
				"HO");

		// launchPage sets skipNextPageSetup when it opens a category page, so the next resume
		// keeps that category in AppState instead of resetting it to the home display name.
		if (skipNextPageSetup) {
			skipNextPageSetup = false;
		} else {
			AppState.getInstance().currentCategory = category;
			AppState.getInstance().currentSubCategory = null;
			AppState.getInstance().selectedSection = null;
		}
		AppState.getInstance().commitState();
		setPrimaryTitle(category);

		// Either branch leaves launchingPage false; sub-page tracking happens only on a resume
		// with no launched page pending.
		if (!launchingPage) {
			PageMetrics.trackSubPage();
			launchingPage = false;
		} else {
			if (launchingPage) {
				launchingPage = false;
			}
		}

		// On a normal resume the overlay with id 21 is shown on the first resume or when a refresh
		// is needed, and only for logged-in users with an active subscription. After a launch
		// restore, a page load is marked pending and the restore flag is cleared.
		if (!restoringFromLaunch) {
			if (firstResume || AppSettings.getInstance().needsRefresh()) {
				if (AppSettings.getInstance().isLoggedIn()
						&& UserSession.getInstance().getSubscription()
								.hasActiveSubscription()) {
					showOverlay(21);
				}

				firstResume = false;
				AppSettings.getInstance().setPendingPageLoad(false);
			}

		} else {
			AppSettings.getInstance().setPendingPageLoad(true);

			firstResume = false;
			restoringFromLaunch = false;
		}
		ContentState.pendingOrientationCheck = false;

		if (renderer != null) {
			renderer.renderPaused = false;
		}
		
		// Continuous rendering while in the foreground; onPause switches back to drawing only when
		// requested.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		if (ThemeHelper.getInstance().isGlSupported()) {
			glView.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// AppState writes its state into the bundle and returns it, and that result is passed on
		// to the superclass.
		super.onSaveInstanceState(AppState.getInstance().saveState(outState));
	}

	@Override
	protected void onPause() {
		super.onPause();

		sensorManager.unregisterListener(this);
		
		if (!ContentState.keepSession) {
			isRunning = false;
		}
		
		saveZoomPrefs();
		
		// The GL view is paused only when the renderer itself reports it is paused.
		if (ThemeHelper.getInstance().isGlSupported() && renderer != null && renderer.renderPaused) {
			glView.onPause();
		}
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops any loading in progress, flushes the cache and clears the loading flag on every
		// stop, not only on destroy.
		if (pageLoader != null) {
			pageLoader.stop();
		}
		
		CacheManager.getInstance().flush();
		AppSettings.getInstance().setLoading(false);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (glView != null) {
			glView.invalidate();
			glView = null;
		}

		if (sensorManager != null) {
			sensorManager = null;
		}

		if (renderer != null) {
			renderer.release();
			renderer = null;
		}

		// The surface check queued by onResume would rebuild the view and renderer.
		handler.removeMessages(MSG_CHECK_SURFACE);

		clearZoomPrefs();
		
		
		unregisterConnectivityReceiver();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The renderer is paused while display metrics are refreshed for the new orientation, then
		// resumed; the zoom is rescaled afterwards.
		if (renderer != null) {
			renderer.pause();
		}

		DeviceUtils.refreshDisplayMetrics(getApplicationContext(), PAGE_NAME+"2");

		if (renderer != null) {
			renderer.resume();
		}

		adjustZoomForOrientation(newConfig);
		if (ThemeHelper.getInstance().isGlSupported() && renderer.renderPaused) {
			glView.onResume();
		}
		handler.sendEmptyMessageDelayed(MSG_RESUME_RENDER, 600);
		
	}

	// Each counter counts consecutive readings past the threshold in one direction; tilt is
	// applied only once the count passes threshold2.
	private int tiltDownCount = 0;
	private int tiltUpCount = 0;
	private int tiltLeftCount = 0;
	private int tiltRightCount = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Only acts while the renderer accepts input. Landscape reads axis 1 with a threshold of 1,
	// portrait reads axis 0 with 1.5. With threshold2 = 3, readings one to four only raise the
	// counter from 0 to 4, and the fifth reading in a row sets tiltAmount to 1 or -1. Counters and
	// tilt reset only when a reading falls inside the neutral band.
	@Override
	public void onSensorChanged(SensorEvent event) {
		int threshold = 1;
		int threshold2 = 3;

		if (renderer != null && renderer.inputEnabled) {
			if (DeviceUtils.isLandscape) {
				if (event.values[1] > threshold) {
					if (tiltUpCount <= threshold2) {
						tiltUpCount++;
					} else {
						renderer.tiltAmount = 1;
					}
				} else if (event.values[1] < -threshold) {
					if (tiltDownCount <= threshold2) {
						tiltDownCount++;
					} else {
						renderer.tiltAmount = -1;
					}
				} else {
					tiltDownCount = tiltUpCount = 0;
					renderer.tiltAmount = 0;
				}
			} else {
				if (event.values[0] > threshold + 0.5) {
					if (tiltRightCount <= threshold2) {
						tiltRightCount++;
					} else {
						renderer.tiltAmount = 1;
					}
				} else if (event.values[0] < -(threshold + 0.5)) {
					if (tiltLeftCount <= threshold2) {
						tiltLeftCount++;
					} else {
						renderer.tiltAmount = -1;
					}
				} else {
					tiltLeftCount = tiltRightCount = 0;
					renderer.tiltAmount = 0;
				}
			}
		}

	}

	/**
	 * Handle Connectivity Receiver
	 *
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] info = cm.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo netInfo : info) {
						if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
							handler.sendEmptyMessage(MSG_RELOAD_PAGE);
							break;
						}
					}
				}
			}
		}

	}

	// REORDER_TO_FRONT brings an existing SearchActivity forward instead of stacking a new one;
	// returning false reports that no system search was started.
	@Override
	public boolean onSearchRequested() {

		Intent i = new Intent(getApplicationContext(), SearchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	private synchronized boolean reloadPendingPage() {
		boolean pageLoaded = false;

		// pendingReload is set by onLoadFailed and Refresher. It is cleared before reloading, so a
		// second MSG_RELOAD_PAGE queued behind this one does nothing. Returns false when nothing was
		// pending.
		if (AppState.getInstance().pendingReload) {
			onNetworkRestored();

			AppState.getInstance().pendingReload = false;
			AppSettings.getInstance().setLoading(true);

			if (renderer != null) {
				renderer.setup();
				renderer.load();
			}

			// The return value is whatever loadHomePage reports, so a pending reload whose
			// navigation entry is missing still returns false.
			pageLoaded = loadHomePage();
		}

		return pageLoaded;
	}

	// Created without a looper argument, so it runs on the thread that builds the activity, and
	// all messages here are handled one at a time there.
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Re-enables input after rotation; the GL view is paused again if the renderer is
			// still paused.
			case MSG_RESUME_RENDER: 
				if (renderer != null) {
					renderer.inputEnabled = true;
					if (ThemeHelper.getInstance().isGlSupported() && renderer.renderPaused) {
						glView.onPause();
					}
				}
				break;
			case MSG_HIDE_LOADING:
				loadingBar.setVisibility(View.INVISIBLE);
				break;

			case MSG_RELOAD_PAGE:
				reloadPendingPage();
				break;
				
			case MSG_CHECK_SURFACE:
				// Does nothing while rendering is disabled; otherwise a missing view, a null
				// surface or an invalid surface each trigger a full rebuild.
				if (AppSettings.getInstance().isRenderingEnabled()) {
					if (glView != null) {
						Surface surface = glView.getHolder().getSurface();
						if (surface == null) {
							buildGlView();
						} else if (!surface.isValid()) {
							buildGlView();
						}
					} else {
						buildGlView();
					}
				}
				break;
				
			default: break;
			}
		}

	};

	// Looks up the "HO" navigation element and loads its URL, with the page load listener attached
	// first so failures arm a reload. If the element is missing the activity finishes; that case
	// and a null AccountManager both return false.
	private boolean loadHomePage() {
		AccountManager am = AccountManager.getInstance();

		if (am != null) {
			NavElement nav = am.getNavElement("HO");

			if (nav != null) {
				pageLoader.setListener(pageLoadListener);
				return pageLoader.loadUrl(nav.url);
			} else {
				finish();
			}
		}
		return false;
	}

	// Flags set by launchPage and handleLaunchExtras and read once by the next onResume, which
	// clears them.
	private boolean skipNextPageSetup = false;
	private boolean launchingPage = false;
	private boolean restoringFromLaunch = false;

	// A kids profile queues a category request for "Kids"; otherwise the deep-link handler
	// resolves one. The last request from Analytics is launched either way: a type of -1 sets no
	// flags and falls to launchPage's default, which does nothing. Each chained request after it
	// is prepared and launched in order, and marks the launch as being restored.
	private void handleLaunchExtras() {
		RequestParams params = null;

		if (DeepLinkUtils.isKidsProfile()) {
			params = new RequestParams();
			// category page request
			params.setType(1);
			params.put("currentCategory", "Kids");
			Analytics.getInstance().pushState(params);
		} else {
			DeepLinkHandler.getInstance().resolve();
		}

		params = Analytics.getInstance().getLastRequest();
		if (params.getType() != -1) {
			launchingPage = true;
			restoringFromLaunch = true;
			AppSettings.getInstance().setLoading(false);
		}

		params.prepare();
		launchPage(params);

		while (params.hasNext()) {
			restoringFromLaunch = true;
			params = params.next();
			params.prepare();
			launchPage(params);
		}
	}

	// Type codes: 0 episode, 1 category page, 2 detail page, 3 watchlist, 4 login, 5 search, 6
	// settings; any other value does nothing. Only the category case changes this activity's
	// state.
	public void launchPage(RequestParams params) {
		switch (params.getType()) {
		case 0: // episode
			Intent epIntent = new Intent(getApplicationContext(),ProductInfoActivity.class);
			epIntent.putExtra("productTKey", params.getParam("productTKey"));
			epIntent.putExtra("video_tKey", params.getParam("video_tKey"));
			epIntent.putExtra("video_type", params.getParam("video_type"));
			epIntent.putExtra("video_lang", params.getParam("video_lang"));
			startActivity(epIntent);
			break;

		case 1: // category page
			AccountManager am = AccountManager.getInstance();

			if (am != null) {
				NavElement nav = am.findElement(params.getParam("currentCategory"));
				if (nav != null) {
					String category = nav.title;
					String url = nav.url;

					skipNextPageSetup = true;
					AppState.getInstance().currentCategory = category;
					AppState.getInstance().currentSubCategory = params.getParam("currentSubCategory");

					Intent cpIntent = new Intent(getApplicationContext(),ContentPageActivity.class);
					cpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					cpIntent.putExtra("currentCategory", category);
					cpIntent.putExtra("currentSubCategory",params.getParam("currentSubCategory"));

					cpIntent.putExtra("urlToLoad", url);
					startActivity(cpIntent);
				} else {
					launchingPage = false;
					restoringFromLaunch = false;
				}
			}
			break;

		case 2: // detail page
			Intent detailPage = new Intent(getApplicationContext(),DetailPageActivity.class);
			detailPage.putExtra("series_tkey", params.getParam("series_tkey"));
			detailPage.putExtra("pageTitle", params.getParam("pageTitle"));
			detailPage.putExtra("product_type",params.getParam("product_type"));
			detailPage.putExtra("initial_season",params.getParam("initial_season"));

			startActivity(detailPage);
			break;

		case 3: // watchlist
			// Only logged-in users get the watchlist; the login page (case 4) only opens for
			// logged-out users.
			if (AppSettings.getInstance().isLoggedIn()) {
				Intent watchlistIntent = new Intent(getApplicationContext(),
						WatchListPage.class);
				startActivity(watchlistIntent);
			}
			break;

		case 4: // login
			if (!AppSettings.getInstance().isLoggedIn()) {
				Intent lgIntent = new Intent(getApplicationContext(),LoginActivity.class);
				lgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				lgIntent.putExtra("loginType", "loginUser");
				startActivity(lgIntent);
			}
			break;

		case 5: // search
			Intent seIntent = new Intent(getApplicationContext(), SearchActivity.class);
			seIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			seIntent.putExtra("searchKeyword", params.getParam("searchKeyword"));
			startActivity(seIntent);
			break;
			
		case 6: // settings
			Intent saIntent = new Intent(getApplicationContext(), SettingsFragmentActivity.class);
			saIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(saIntent);
			break;
			
		default:
			break;
		}
	}

	// Gestures reach this listener only while no pinch is active, because onTouch feeds the
	// detector only when isPinching is false.
	private GestureDetector.SimpleOnGestureListener gestureCallback = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (renderer != null) {
				renderer.fling(velocityX, velocityY);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (renderer != null) {
				// The divisor is 44 × (boost − 2); with a boost of 4 it is 88, so a 44-pixel
				// scroll gives a pan of 0.5, negated for X. Scrolling also turns off tilt input
				// until the finger lifts.
				float boost = (DeviceUtils.getScreenMetric() / 53);

				renderer.panX = -(distanceX / (44 * (boost - 2)));
				renderer.panY = (distanceY / (44 * (boost - 2)));

				renderer.inputEnabled = false;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (renderer != null) {
				if (!isPinching) {
					renderer.tap(e.getX(), e.getY());
				} else {
					isPinching = true;
					renderer.pause();
					renderer.inputEnabled = true;
				}
			}

			return super.onSingleTapUp(e);
		}

	};

	private boolean isPinching = false;

	// Every ACTION_DOWN pauses the renderer and clears isPinching, so each new touch starts as a
	// possible tap, scroll or fling until a second finger makes it a pinch.
	private void setupTouchListeners() {
		gestureDetector = new GestureDetector(getApplicationContext(), gestureCallback, null, false);
		glView.setOnTouchListener(new OnTouchListener() {
			private float currentDistance, lastDistance;
			private boolean pinchActive;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;

				if (renderer != null) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						renderer.pause();
						isPinching = false;
						break;
					case MotionEvent.ACTION_UP:
						pinchActive = false;
						currentDistance = 0;

						// re-enable tilt input a few seconds after the finger is lifted
						(new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {

								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								if (renderer != null) {
									renderer.inputEnabled = true;
								}
							}

						}).execute(null, null, null);

						break;
					// A pinch starts only when exactly two pointers are down; a third finger
					// cancels it.
					case MotionEvent.ACTION_POINTER_DOWN:
						lastDistance = spacing(event);
						pinchActive = true;
						if (event.getPointerCount() < 2 || event.getPointerCount() > 2) {
							pinchActive = false;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// After the first move the previous spacing becomes the baseline, so each
						// zoom step compares consecutive moves. This path returns the zoom result
						// directly and skips the gesture detector.
						if (pinchActive && event.getPointerCount() == 2) {
							isPinching = true;
							if (currentDistance > 0) {
								lastDistance = currentDistance;
							}
							currentDistance = spacing(event);
							return applyZoomGesture(lastDistance,
									currentDistance);
						}
						break;
					default:
						break;
					}

					if (!isPinching) {
						gestureDetector.onTouchEvent(event);
					}
					consumed = true;
				}

				return consumed;
			}

			@SuppressLint("FloatMath")
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);
			}
		});
	}

	// Spreading the fingers by more than 2 pixels between moves steps zoomLevel up by 0.15,
	// pinching in steps it down. The bound is checked before the step, so the level can end up to
	// 0.15 past it: -5.05 against a maximum of -5 becomes -4.9. Returns true only when the change
	// is within 2 pixels and the zoom is left alone.
	private boolean applyZoomGesture(float lastDistance, float currentDistance) {
		boolean consumed = false;

		if (renderer != null) {
			renderer.inputEnabled = false;

			if (lastDistance - currentDistance > 2) {
				if (renderer.zoomLevel >= getMinZoom()) {
					renderer.zoomLevel -= 0.15f;
				}
			} else if (lastDistance - currentDistance < -2) {
				if (renderer.zoomLevel <= getMaxZoom()) {
					renderer.zoomLevel += 0.15f;
				}
			} else {
				consumed = true;
			}
		}

		return consumed;
	}

	// Zoom levels are negative. Portrait bounds are the landscape bounds times the 1.5 zoom
	// factor: -10 becomes -15 and -9.5 becomes -14.25, matching the rescaling done on rotation.
	public float getMinZoom() {
		if(DeviceUtils.isLandscape) {
			if (AppSettings.getInstance().isWideScreen()) {
				return -9.5f;
				
			}
			return -10f;
		} else {
			if (AppSettings.getInstance().isWideScreen()) {
				return -14.25f;
			}
			return -15f;
		}
		
	}

	// Likewise -5 × 1.5 = -7.5 and -5.5 × 1.5 = -8.25 for portrait. The widescreen range is
	// narrower, 4 instead of 5 in landscape.
	public float getMaxZoom() {
		
		if(DeviceUtils.isLandscape) {
			if (AppSettings.getInstance().isWideScreen()) {
				return -5.5f;
				
			}
			return -5f;
			
		} else {
			if (AppSettings.getInstance().isWideScreen()) {
				return -8.25f;
			}
			
			return -7.5f;
		}
	}

	// On the home page, rotating to portrait multiplies by 1.5 (-6 becomes -9) and rotating to
	// landscape divides. Coming from another page, the level is rescaled only when keepSession is
	// set, using the previous orientation instead of the new one.
	private void adjustZoomForOrientation(Configuration newConfig) {
		if (renderer != null) {
			if (AppState.getInstance().lastPage == PageType.HomePage) {
				if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
					renderer.zoomLevel *= (getZoomFactor());
				} else {
					renderer.zoomLevel /= (getZoomFactor());
				}
			} else {
				if (ContentState.keepSession) {
					if (DeviceUtils.wasLandscape) {
						renderer.zoomLevel /= (getZoomFactor());
					} else {
						renderer.zoomLevel *= (getZoomFactor());
					}
				}
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void saveZoomPrefs() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Landscape stores 2 and portrait stores Configuration.ORIENTATION_PORTRAIT; commit writes
		// both values synchronously before onPause returns.
		int orientationCode = DeviceUtils.isLandscape ? MODE_LANDSCAPE_CODE : Configuration.ORIENTATION_PORTRAIT;
		Editor edit = prefs.edit();

		edit.putInt("homeScreenOrientation", orientationCode);
		if (renderer != null) {
			edit.putFloat("homeScreenZoomValue", renderer.zoomLevel);
		}

		edit.commit();
	}

	// Both stored values must differ from the -1 markers. When the saved orientation differs from
	// the current one, a portrait value is divided by 1.5 and a landscape value multiplied, e.g. a
	// portrait -12 becomes -8. renderer must already exist, since this writes to it unchecked.
	private void restoreZoomPrefs() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		int orientationCode = prefs.getInt("homeScreenOrientation", -1);
		float zoomValue = prefs.getFloat("homeScreenZoomValue", -1);
		if (orientationCode != -1 && zoomValue != -1) {
			if (orientationCode != getResources().getConfiguration().orientation) {
				if (orientationCode == Configuration.ORIENTATION_PORTRAIT) {
					zoomValue /= getZoomFactor();
				} else {
					zoomValue *= getZoomFactor();
				}
				
				renderer.zoomLevel = zoomValue;
			}
		}
	}

	// 1.5 whenever a renderer exists, whether or not the screen is wide; 0 without a renderer.
	private float getZoomFactor() {
		if (renderer != null) {
			if (AppSettings.getInstance().isWideScreen()) {
				return 1.5f;
			} else {
				return 1.5f;
			}
		}
		return 0;
	}

	// Writes the -1 markers that restoreZoomPrefs treats as nothing saved.
	@SuppressLint("CommitPrefEdits")
	private void clearZoomPrefs() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putInt("homeScreenOrientation", -1);
		edit.putFloat("homeScreenZoomValue", -1);
		edit.commit();
	}

	// Synchronized and guarded by the null check, so repeated load failures register one receiver
	// at most; unregisterConnectivityReceiver clears the field so a later failure can register
	// again.
	private synchronized void registerConnectivityReceiver() {
		if (connectivityReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			connectivityReceiver = new ConnectivityReceiver();
			registerReceiver(connectivityReceiver, filter);
		}
	}

	private synchronized void unregisterConnectivityReceiver() {
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}
	

	private ConnectivityReceiver connectivityReceiver = null;
	private PageLoader pageLoader = null;

	// Attached to the PageLoader in loadHomePage before every load.
	private PageLoadListener pageLoadListener = new PageLoadListener() {

		@Override
		public void onLoadComplete() {
			// A completed load stops listening for connectivity changes. A failed load arms the
			// reload and listens, so the page loads again once a network is connected.
			unregisterConnectivityReceiver();
		}

		@Override
		public void onLoadFailed() {
			// A failure also moves to the next available page when user data is already loaded.
			AppState.getInstance().pendingReload = true;
			registerConnectivityReceiver();

			if (UserSession.getInstance().getUserData().isLoaded()) {
				launchNextAvailablePage();
			}
		}

		@Override
		public void onLoadStarted(Bundle info) {

		}

	};

	// Passed to ActionRunner by showOverlay; confirming or dismissing the overlay unlocks the
	// screen.
	private ActionListener dialogListener = new ActionListener() {

		@Override
		public void onActionConfirmed(int actionCode, View buttonView) {
			AppSettings.getInstance().setScreenLocked(false);
		}

		@Override
		public void onActionShown(int actionCode) {
		}

		@Override
		public void onActionDismissed(int actionCode) {
			AppSettings.getInstance().setScreenLocked(false);
		}

	};

	// Static, so it is shared across instances; onCreate sets it when user data is not yet loaded,
	// and onResume clears it when it starts the refresh.
	private static boolean pendingReturnFromLogin = false;

	@Override
	protected void onPrimaryNavigationItemSelected(String text, int position) {
		super.onPrimaryNavigationItemSelected(text, position);

		// Picking the entry whose text matches the home display name, ignoring case, does nothing;
		// any other entry opens ContentPageActivity with CLEAR_TOP. A null display name also does
		// nothing.
		String currentCategory = AccountManager.getInstance().getDisplayName("HO");

		if ((currentCategory != null) && !text.equalsIgnoreCase(currentCategory)) {
			Intent intent = new Intent(getApplicationContext(), ContentPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("currentCategory", text);
			startActivity(intent);
		}
	}

	private void showOverlay(int overlayId) {
		// Not shown while the activity is finishing.
		if (!isFinishing()) {
			new ActionRunner(this, dialogListener).run(overlayId);
		}
	}
}
