/*
 * Base activity that wires a shared header (logo, settings, kids lock, menu and cast buttons) once
 * content is set, sends clicks by view tag and handles the hardware back, menu and search keys. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, keeps the cast
 * button in step with session and device changes. castActionView and menuButton are assigned only
 * in setupHeader, called from onContentChanged, so cast updates before that do nothing. Kids lock
 * state from DeepLinkUtils blocks the menu and search keys, and on page 6 also blocks back. The
 * handler forwards messages to onHandlerMessage, where NO_ACTION closes the options menu.
 */
package com.taldelin.phone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.actionbar.CastActionView;
import com.taldelin.cast.CastManager;
import com.taldelin.cast.CastSessionManager;
import com.taldelin.core.ActionRunner;
import com.taldelin.session.UserSession;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.login.DisplayUtils;
import com.taldelin.login.FontManager;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.views.OptionsMenu;

/**
 * Base activity providing the shared header, options menu, kids lock and cast
 * button handling.
 */
@SuppressLint({ "Registered", "HandlerLeak" })
public class BaseActivity extends AppCompatActivity implements OnClickListener {

	private static final String LOG_TAG = "BaseActivity";

	// Message code read by onHandlerMessage; a message with what equal to 0 dismisses the options
	// menu.
	public static final int NO_ACTION = 0;

	protected LinearLayout contentLayout;
	protected View menuButton;
	protected ProgressBar progressBar;
	protected CastActionView castActionView;
	// Created on first use by the menu key or the menu click and then reused; onBackPressed and
	// onClick first try to dismiss it, so a press that closes the menu goes no further.
	private OptionsMenu optionsMenu;
	
	private CastReceiver castReceiver;
	
	// Session updates only refresh the cast icon, while device online or offline events re-decide
	// whether it is shown; action names are matched ignoring case.
	private class CastReceiver  extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null){
				if(action.equalsIgnoreCase("com.taldelin.intent.castSessionUpdate")){
					refreshCastView();
				}
				else if(action.equalsIgnoreCase("com.taldelin.intent.castDeviceOnline") || action.equalsIgnoreCase("com.taldelin.intent.castDeviceOffline")){
					updateCastVisibility();
				}
				
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castReceiver = new CastReceiver();
		IntentFilter castFilter = new IntentFilter();		
		castFilter.addAction("com.taldelin.intent.castSessionUpdate");
		castFilter.addAction("com.taldelin.intent.castDeviceOffline");
		castFilter.addAction("com.taldelin.intent.castDeviceOnline");
		// Only in-process local broadcasts reach this receiver; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(castReceiver, castFilter);

	}

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			BaseActivity.this.onHandlerMessage(message);
		}
	};

	@Override
	protected void onResume(){ 
		// Deep link action 21 runs on every resume, but only when deep links are enabled, the user
		// is signed in and the current user is valid.
		if (AppSettings.getInstance().isDeepLinkEnabled() && AppSettings.getInstance().isSignedIn()) {
			if (UserSession.getInstance().getCurrentUser().isValid()) {
				new ActionRunner(this).run(21);
				
			}
		}
		updateKidsLockVisibility();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true on the paths that consume the key; every other path returns the superclass
		// result.
		boolean retValue = true;

		/*
		 * Case A : Back key in the category grid: if a category detail is
		 * shown, it is closed instead of leaving the page.
		 * 
		 * Case B : Menu key toggles the options menu.
		 * 
		 * Case C : Search key opens the profile page.
		 * 
		 * All three are ignored while the kids lock is active.
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Case A
			if (AppState.getInstance().currentPage == 6
					&& CategoryDetailFragment.gridCloseReceiver != null
					&& CategoryDetailFragment.gridCloseFilter != null) {
				// The grid-close receiver is registered before the broadcast is sent; it is
				// unregistered only when no detail view is open, and the back key then falls
				// through to the default handling.
				registerReceiver(CategoryDetailFragment.gridCloseReceiver,
						CategoryDetailFragment.gridCloseFilter);
				if (CategoryDetailFragment.inDetailView) {
					try {
						Intent catGridClosedIntent = new Intent();
						catGridClosedIntent.setAction("RemoveGridView");
						sendBroadcast(catGridClosedIntent);
						// Returning true consumes the back key, and an exception while sending
						// still consumes it.
						return retValue;
					} catch (Exception e) {
						return retValue;
					}

				} else {
					unregisterReceiver(CategoryDetailFragment.gridCloseReceiver);
				}

			}

		}
		// Case B
		else if (keyCode == KeyEvent.KEYCODE_MENU) {

			// While kids locked, the menu key falls through to the superclass.
			if (!DeepLinkUtils.isKidsLocked()) {
				if (optionsMenu == null) {
					optionsMenu = new OptionsMenu(this, progressBar);
					optionsMenu.setListener(this);
				}
				// menuButton is null until setupHeader has found a header with a menu view.
				optionsMenu.toggle(menuButton, true);
			}

		// Case C
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (!DeepLinkUtils.isKidsLocked()) {
				// handleMenuKey navigates to page 9 and returns true, so the search key is
				// consumed.
				return handleMenuKey();
			}
		}
		
		retValue = super.onKeyDown(keyCode, event);
		return retValue;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (optionsMenu != null && optionsMenu.dismissMenu()) {
			return;
		}
		// On page 6 with kids lock on, back does nothing; otherwise it is tracked before the
		// normal handling.
		if (!isInKidsMode()) {
			Analytics.getInstance().trackBack();
			super.onBackPressed();
		}
	}

	// Only page 6 counts as kids mode, so the kids lock blocks back nowhere else.
	private boolean isInKidsMode() {
		boolean kidsMode = false;
		if (AppState.getInstance().currentPage == 6) {
			kidsMode = DeepLinkUtils.isKidsLocked();
		}
		return kidsMode;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		contentLayout = null;
		
		if(castReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(castReceiver);

	}

	@Override
	public void onClick(View v) {
		// Every view using this listener needs a tag; a null tag throws here.
		String tag = v.getTag().toString();

		// Any click while the options menu is open only closes it, even a click on the menu
		// button.
		if (optionsMenu != null && optionsMenu.dismissMenu()) {
			return;
		}

		switch (tag) {
		case "menu": {
			if (optionsMenu == null) {
				optionsMenu = new OptionsMenu(this, progressBar);
				optionsMenu.setListener(this);

			}
			optionsMenu.toggle(v, false);
			break;
		}
		case "hbo_logo": {
			// The logo opens page 2 unless the user is signed in and the first category tab is
			// hidden.
			if (!AppSettings.getInstance().isSignedIn()
					|| !CategoryTabs.getInstance().hasHiddenFirstCategory()) {
				PhoneNavigator.navigate(this, 2);
			}
			break;
		}
		case "settings": {
			PhoneNavigator.navigate(this, 14);
			break;
		}
		case "kids_lock": {

			// The toggle runs from the task's onExecute callback rather than directly in the
			// click.
			DeepLinkUtils.KidsLockToggleTask kidsLockToggle = new DeepLinkUtils.KidsLockToggleTask(
					this) {

				@Override
				protected void onExecute() {
					toggleKidsLock();

				}
			};

			kidsLockToggle.start();

			break;
		}
		default:
			break;
		}

	}

	@Override
	public void onContentChanged() {

		// This runs after setContentView, so the header views can be found.
		setupHeader();

		updateEnvironmentLabel();

	}

	private void updateEnvironmentLabel() {
		// Only non-production settings show the environment name, and only when the layout has
		// that label.
		if (!AppSettings.getInstance().isProduction()) {
			TextView environmentLabel = (TextView) findViewById(R.id.environment);

			if (environmentLabel != null) {
				environmentLabel.setText(AppSettings.getInstance().getEnvironmentName());
			}
		}
	}

	private void setupHeader() {

		RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.header);

		// Without a header container no buttons are wired and castActionView stays null.
		if (headerContainer != null) {
			TextView pageName = (TextView) findViewById(R.id.pagename);

			if (pageName != null) {

				pageName.setTypeface(FontManager.getTitleTypeface());

			}
			View settingsButton = findViewById(R.id.settings);

			View kidsLockButton = findViewById(R.id.kids_lock);
			View header = findViewById(R.id.header_logo);
			menuButton = findViewById(R.id.menu);
			if(header!=null)
			{
				header.setOnClickListener(this);
			}
			if (kidsLockButton != null) {
				kidsLockButton.setOnClickListener(this);
			}
			if(settingsButton != null)
			{
				settingsButton.setOnClickListener(this);

			}
			// A hidden menu button still gets the click listener.
			if (DisplayUtils.isMenuHidden() && menuButton != null) {
				menuButton.setVisibility(View.GONE);
			}

			if (menuButton != null) {
				menuButton.setOnClickListener(this);
			}

			castActionView = (CastActionView) findViewById(R.id.cast);
			
			// Refresh first; updateCastVisibility refreshes again when a device is available.
			refreshCastView();
			updateCastVisibility();
		}

	}

	protected void toggleKidsLock() {

		// Action 34 runs only when checkKidsLock returns true and parental control is enabled.
		if (DeepLinkUtils.checkKidsLock(this)) {
			if (AppSettings.getInstance().isParentalControlEnabled()) {
				new ActionRunner(this).run(34);
			}
		}

	}

	protected void updateKidsLockVisibility() {

		View kidsLock = findViewById(R.id.kids_lock);

		if (kidsLock != null) {

			DeepLinkUtils.updateKidsLockIcon(kidsLock);

		}
	}

	protected void setTitleText(String title) {
		TextView pageTitle = (TextView) findViewById(R.id.pagename);
		if (pageTitle != null) {
			pageTitle.setText(title);
		}
	}

	protected void setHeaderLogo(int resid) {
		ImageView logo = (ImageView) findViewById(R.id.header_logo);
		if (logo != null) {
			logo.setBackgroundResource(resid);
		}
	}

	protected boolean handleMenuKey() {
		// The tabs' updatingTabs flag is set before navigating to page 9.
		CategoryTabs.getInstance().updatingTabs = true;
		PhoneNavigator.navigate(this, 9);
		return true;
	}

	private void onHandlerMessage(Message message) {

		switch (message.what) {
		case NO_ACTION:
			if (optionsMenu != null) {
				optionsMenu.dismissMenu();
			}
			break;
		default:
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On each focus change the logo layout is rebuilt: a non-empty title puts it left of the
		// icon layout, vertically centred; an empty title centres it in its parent.
		RelativeLayout logo_layout = (RelativeLayout) findViewById(R.id.parent_logoLayout);
		TextView title = (TextView) findViewById(R.id.pagename);
		if (title != null && logo_layout != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			if (title.getText().length() > 0) {
				params.addRule(RelativeLayout.LEFT_OF, R.id.icon_layout);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			logo_layout.setLayoutParams(params);
		}

	}
	
	private void updateCastVisibility(){
		if(castActionView == null)
			return;
		// The Boolean is unboxed in the if below.
		Boolean status = CastManager.getInstance().isDeviceAvailable();
		if (castActionView != null) {
			if(status){
				castActionView.setVisibility(View.VISIBLE);
				refreshCastView();
				}
			else{
				// When no device is available the button is hidden and reset only if no cast
				// session is connected, so a live session keeps it visible.
				if (!CastSessionManager.getInstance().isConnected()) {
					castActionView.setVisibility(View.GONE);
					castActionView.reset();
				}
			}
		}
	}
	
	private void refreshCastView(){
		// Guards calls made before setupHeader or when the layout has no cast view.
		if (castActionView != null) {
			castActionView.refresh();
		}
	}

}
