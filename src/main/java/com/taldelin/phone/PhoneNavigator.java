/*
 * Maps page ids to activities in one switch and launches them, closing the shared progress overlay
 * first; an id without a case is ignored and the overlay stays open. As an OverlayHandler it also
 * shows either the progress dialog or, for type "genre", a list of the pull-down tab's child
 * categories. The overlay is a static Dialog, so every instance and static call sees the same one.
 */
package com.taldelin.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.SearchActivity;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.dialogs.TabView;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.listeners.OverlayHandler;
import com.taldelin.tablet.ContentPageActivity;
import com.taldelin.tablet.DetailPageActivity;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.tablet.ProductInfoActivity;
import com.taldelin.tablet.WatchListPage;

import java.util.List;

/**
 * Page router of the login and phone flows: opens a screen by page id (2 home, 3 watchlist,
 * 6 category, 8 product, 9 search, 14 settings, 15 series/collection, 23/24 sign-in) and shows the
 * progress overlay and the genre picker.
 */
public class PhoneNavigator implements OverlayHandler {
	/** The progress overlay; the next page opened closes it. */
	private static Dialog overlay;

	public static void navigate(Activity activity, int page) {
		openPage(activity, page, null, null, null);
	}

	public static void openPhoneScreen(Context context, int page, String value) {
		openPage(context, page, value, null, null);
	}

	/**
	 * id becomes the product key or the series key depending on the page; position is not passed
	 * on.
	 */
	public static void openDetail(Context context, int page, String id, String type, String title, int position) {
		openPage(context, page, id, type, title);
	}

	/**
	 * Always opens page 23, the user sign-in.
	 */
	public static void openSignIn(Context context, Object data, Object extra) {
		openPage(context, 23, null, null, null);
	}

	/** The video playback choice: item 1 streams over 3G too, item 0 is Wi-Fi only. */
	public static void openOptionPicker(Context context, int checked, Object data, String title) {
		// The order of the items fixes the meaning of which: 0 is Wi-Fi only, 1 is 3G.
		String[] options = new String[] { context.getString(R.string.wifi_only), context.getString(R.string.three_g) };
		new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saved as the boolean preference "3G"; the dialog closes on the first
						// pick.
						PreferenceStore.putBoolean("3G", which == 1);
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void loadPage(Context context, int page) {
		openPage(context, page, null, null, null);
	}

	@Override
	public void show(Context context, Object data, String type) {
		if ("genre".equals(type)) {
			showGenrePicker(context);
		} else if (context instanceof Activity && !((Activity) context).isFinishing()) {
			// Any earlier overlay is closed first, so only one is ever referenced.
			dismissOverlay();
			overlay = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true);
		}
	}

	public static void dismissOverlay() {
		if (overlay != null && overlay.isShowing()) {
			overlay.dismiss();
		}
		// The reference is cleared even when the dialog was not showing, so a dialog closed
		// elsewhere is not kept.
		overlay = null;
	}

	/** Lists the genres of the pull-down tab; a pick becomes the selected category and opens that tab. */
	private void showGenrePicker(Context context) {
		final CategoryTabs tabs = CategoryTabs.getInstance();
		// With no tab host, or a pull-down tab without children, nothing is shown.
		if (tabs.tabHost == null) {
			return;
		}
		// The child at pullDownTabIndex is cast to TabView; its tab element holds the genres and
		// the dialog title.
		NavElement pullDown = ((TabView) tabs.tabHost.getTabWidget().getChildAt(tabs.pullDownTabIndex)).tab;
		final List<NavElement> genres = pullDown.children;
		if (genres == null) {
			return;
		}
		String[] titles = new String[genres.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = genres.get(i).title;
		}
		new AlertDialog.Builder(context).setTitle(pullDown.title)
				.setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pick is stored on the shared CategoryTabs before the switch to the
						// pull-down tab.
						tabs.selectedCategory = genres.get(which);
						tabs.tabHost.setCurrentTab(tabs.pullDownTabIndex);
					}
				}).show();
	}

	private static void openPage(Context context, int page, String id, String type, String title) {
		Intent intent;
		switch (page) {
		case 2:
			intent = new Intent(context, HomeScreenActivity.class);
			// Clear-top with single-top brings an existing home screen forward and closes what is
			// above it, instead of stacking another home.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		case 3:
			intent = new Intent(context, WatchListPage.class);
			break;
		case 6:
			intent = new Intent(context, ContentPageActivity.class);
			break;
		case 8:
			intent = new Intent(context, ProductInfoActivity.class);
			// Page 8 carries the product key; page 15 carries key, type and title under its own
			// extra names.
			intent.putExtra("productTKey", id);
			break;
		case 9:
			intent = new Intent(context, SearchActivity.class);
			break;
		case 14:
			intent = new Intent(context, SettingsFragmentActivity.class);
			break;
		case 15:
			intent = new Intent(context, DetailPageActivity.class);
			intent.putExtra("series_tkey", id);
			intent.putExtra("product_type", type);
			intent.putExtra("pageTitle", title);
			break;
		case 23:
		case 24:
			// Pages 23 and 24 open the same login activity with the same login type.
			intent = new Intent(context, LoginActivity.class);
			intent.putExtra("loginType", "loginUser");
			break;
		default:
			// Unknown pages return before dismissOverlay, so the progress overlay stays up.
			return;
		}
		dismissOverlay();
		if (!(context instanceof Activity)) {
			// A non-activity context has no task to join, so a new one is needed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
