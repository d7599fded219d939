/*
 * Each tap builds a new PopupMenu from the kids-lock flags last given to updateKidsLock and the
 * sign-in state read at tap time, then sends the picked item to an activity or to the kids-lock
 * toggle. The flags are read only while the menu is built, so an open menu keeps its items until
 * it is dismissed and tapped again.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.taldelin.R;
import com.taldelin.activities.SearchActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.support.AppSettings;
import com.taldelin.tablet.WatchListPage;

/**
 * Portrait menu item: a pull-down menu holding the items the portrait action bar hides
 * (watchlist when signed in, search, settings, and the kids lock when it is shown).
 */
public class PullMenuActionView extends AbstractActionView implements PopupMenu.OnMenuItemClickListener {
	/**
	 * Both flags start false, so until updateKidsLock is called the menu has no lock item and
	 * treats the lock as open.
	 */
	private boolean kidsLockShown;
	private boolean kidsLockClosed;
	/**
	 * The last menu built, kept so that update can dismiss it; null before the first tap.
	 */
	private PopupMenu popup;

	public PullMenuActionView(Context context) {
		super(context);
	}

	@Override
	public void refresh() {
		label.setText(R.string.menu_label_list);
	}

	public void updateKidsLock(boolean show, boolean closed) {
		kidsLockShown = show;
		kidsLockClosed = closed;
	}

	/** Closes the menu after a rotation; the next tap builds it for the new orientation. */
	public void update() {
		if (popup != null) {
			popup.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		popup = new PopupMenu(getContext(), this);
		Menu menu = popup.getMenu();
		// A closed kids lock leaves only the lock item, as it disables the others in landscape.
		if (!kidsLockClosed) {
			if (AppSettings.getInstance().isLoggedIn()) {
				menu.add(Menu.NONE, R.id.menu_watchlist, Menu.NONE, R.string.menu_label_watchlist);
			}
			menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.menu_label_search);
			menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_label_settings);
		}
		// Example: signed out, lock open and shown gives search, settings and the lock item with
		// its off label. Lock closed and shown gives the lock item alone, with its on label.
		if (kidsLockShown) {
			menu.add(Menu.NONE, R.id.menu_kids_lock, Menu.NONE,
					kidsLockClosed ? R.string.menu_label_kids_lock_on : R.string.menu_label_kids_lock_off);
		}
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Context context = getContext();
		switch (item.getItemId()) {
		case R.id.menu_watchlist:
			context.startActivity(new Intent(context, WatchListPage.class));
			break;
		case R.id.menu_search:
			context.startActivity(new Intent(context, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			break;
		case R.id.menu_settings:
			context.startActivity(new Intent(context, SettingsFragmentActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			break;
		// Reached by menu_kids_lock, the only other id this menu adds.
		default:
			DeepLinkUtils.requestToggle(this);
			break;
		}
		return true;
	}
}
