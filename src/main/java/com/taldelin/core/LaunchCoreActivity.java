/*
 * onCreate calls initContentView and then onLaunch, both left to the subclass. A subclass uses
 * prepareLaunch to load the navigation config and pass the start intent to DeepLinkHandler, and
 * restoreState to read the stored time of the last launch. completeLaunch stores the current time
 * and, for a normal start, replaces this activity with the home screen.
 */
package com.taldelin.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldelin.login.PreferenceStore;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.deeplink.DeepLinkHandler;
import com.taldelin.tablet.HomeScreenActivity;

/**
 * Base of the launch activity: onCreate sets the content view and then starts the launch. It loads
 * the navigation, keeps the time of the last completed launch and hands a deep link in the start
 * intent to DeepLinkHandler, which the home screen resolves.
 */
public abstract class LaunchCoreActivity extends Activity {
	private static final String KEY_LAST_LAUNCH = "lastLaunchTime";
	/** Time in ms of the last completed launch; below 1 when there was none. */
	protected long lastLaunchTime;
	/** The page the launch reports as current. */
	protected int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView();
		onLaunch();
	}

	protected abstract void initContentView();

	protected abstract void onLaunch();

	/** Loads the navigation ahead of the launch's session check and keeps a deep link in the start intent. */
	protected void prepareLaunch() {
		new ConfigLoader().load();
		DeepLinkHandler.getInstance().handleIntent(getIntent());
	}

	protected void restoreState() {
		try {
			// An empty or non-numeric stored string throws here and leaves 0, so a first launch
			// reads as no launch at all.
			lastLaunchTime = Long.parseLong(PreferenceStore.getString(this, KEY_LAST_LAUNCH));
		} catch (NumberFormatException e) {
			lastLaunchTime = 0;
		}
	}

	/**
	 * Ends a launch whose clean-up ran: keeps its time and, unless the start was a deep link (the
	 * launcher opens home for it), opens the home screen as a clean launch.
	 */
	protected void completeLaunch() {
		PreferenceStore.putStrings(this, new String[] {KEY_LAST_LAUNCH},
				new String[] {String.valueOf(System.currentTimeMillis())});
		// When the deep-linking extra is true, the activity stays and nothing opens here.
		// Otherwise CLEAR_TOP removes activities above an existing home screen, the extra marks a
		// clean launch, and finish drops this activity from the back stack.
		if (!getIntent().getBooleanExtra("com.taldelin.deeplinking", false)) {
			startActivity(new Intent(this, HomeScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("cleanLaunch", true));
			finish();
		}
	}

	protected void setCurrentPage(int page) {
		currentPage = page;
	}
}
