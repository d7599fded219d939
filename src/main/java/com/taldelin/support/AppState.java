/*
 * Singleton snapshot of navigation: pages change by assigning the public fields directly, and a
 * few static flags ask every page to reload. getInstance() reads the saved category, sub category,
 * tab and collection from the preferences once, turning empty strings into null. save() and
 * commitState() write the same four values under SAVED_KEYS in the same order. saveState() marks
 * an outgoing Bundle, and shouldRelaunch() pairs that mark with a null currentPage to detect a
 * screen rebuilt in a new process. The reset methods nest: clear() runs reset() and resetUser(),
 * and these call the narrower clearing methods.
 */
package com.taldelin.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldelin.HBOApplication;
import com.taldelin.login.PreferenceStore;

import java.util.Locale;

/**
 * Where the user is in the app: the page, category, tab and settings section, the names page
 * metrics use, and pending work. The last visited category, tab and collection are kept in the
 * preferences (save()).
 */
public class AppState {
	/** Preference keys of the saved state; AppStateHelper clears them. */
	public static final String[] SAVED_KEYS = { "KEY_CURRENT_CATEGORY", "KEY_CURRENT_SUB_CATEGORY",
			"KEY_LAST_VISITED_TAB", "KEY_LAST_VISITED_COLLECTION_TKEY" };
	/**
	 * Bundle key of the marker that saveState() writes and shouldRelaunch() looks for.
	 */
	private static final String STATE_SAVED = "com.taldelin.support.AppState";

	public enum PageType {
		HomePage, WelcomePage, ContentPage, DetailPage, ProductInfoPage, ProductInfoCardPage, WatchlistPage, SettingsPage
	}

	public enum SettingsSection {
		GoProfile, AccessPin, ParentalControl, SeriesPass, Preferences, Help, PrivacyPolicy, ServerOffset, TermsofUse,
		LegalNotices, Version
	}

	/** What a content list holds: collections (sections) or single features. */
	public enum ContentSection {
		SECTION_CONTENT, FEATURE_INFO
	}

	/**
	 * clear() never resets these statics; refresh() is what raises the refresh flags.
	 */
	public static boolean reloadRequested;
	public static boolean listMode;
	public static boolean pullDownMenuOpened;
	public static boolean refreshHome;
	public static boolean refreshSeries;
	public static boolean refreshMovies;
	public static boolean refreshMenu;
	/** The content filter of the parental ratings. */
	public static String currentFilter;

	private static AppState instance;

	public PageType currentPage;
	public PageType previousPage;
	public PageType lastPage;
	public SettingsSection currentSettingsSection;
	public String currentCategory;
	public String currentSubCategory;
	public String currentTabName;
	public String tabName;
	public String languageCode;
	public String countryCode;
	public String pullDownSubType;
	public String pageName;
	public String detailPageName;
	public String detailSection;
	public String detailTitle;
	public String detailSubtitle;
	public String selectedSetting;
	public String selectedSettingTitle;
	public String topNavName;
	public String subNavName;
	public String pendingAction;
	public String pendingContentId;
	public String section;
	public String subSection;
	public String category;
	public String subCategory;
	public String lastVisitedTab;
	public String lastVisitedCollection;
	public int currentState;
	public int registrationState;
	public boolean pendingReload;
	public boolean pendingLoad;
	public boolean exitDialogShown;
	public boolean overlayPending;
	public boolean kidsLockChanged;
	public boolean navigationReloaded;
	public Object selectedSection;

	public static synchronized AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
			// Loading sits inside the null check, so the preferences are read only once per
			// process.
			instance.load();
		}
		return instance;
	}

	private AppState() {
		// Language and country are taken from the default locale when the instance is created, and
		// this class never refreshes them.
		languageCode = Locale.getDefault().getLanguage();
		countryCode = Locale.getDefault().getCountry();
	}

	/** A parental PIN is four digits. */
	public static boolean isValidPin(String pin) {
		// matches() must cover the whole string, so "1234" passes while "12345", "12a4", "" and
		// null fail.
		return pin != null && pin.matches("\\d{4}");
	}

	private void load() {
		Context context = HBOApplication.getAppContext();
		// The indexes follow the SAVED_KEYS order, which the value array in save() repeats;
		// reordering one means reordering the other.
		currentCategory = emptyToNull(PreferenceStore.getString(context, SAVED_KEYS[0]));
		currentSubCategory = emptyToNull(PreferenceStore.getString(context, SAVED_KEYS[1]));
		lastVisitedTab = emptyToNull(PreferenceStore.getString(context, SAVED_KEYS[2]));
		lastVisitedCollection = emptyToNull(PreferenceStore.getString(context, SAVED_KEYS[3]));
	}

	private static String emptyToNull(String value) {
		// Empty stored values become null, so a key that was never saved looks the same as a
		// cleared one.
		return value.length() == 0 ? null : value;
	}

	/** Stores the current category and the last visited tab and collection. */
	public void save() {
		PreferenceStore.putStrings(HBOApplication.getAppContext(), SAVED_KEYS,
				new String[] { currentCategory, currentSubCategory, lastVisitedTab, lastVisitedCollection });
	}

	/** Commits the current selection to the preferences. */
	public void commitState() {
		save();
	}

	/**
	 * True when a screen is recreated from a saved state after the process was restarted: the
	 * state it relies on is gone, so the app starts again from the launcher.
	 */
	public boolean shouldRelaunch(Bundle savedState) {
		// A new process starts with currentPage null while the bundle still carries the marker
		// from saveState(). In a live process currentPage is already set once a page has been
		// entered, so rotation alone returns false.
		return savedState != null && savedState.getBoolean(STATE_SAVED) && currentPage == null;
	}

	/** Adds the page state to the bundle (a new one when null) and returns it. */
	public Bundle saveState(Bundle outState) {
		Bundle state = outState == null ? new Bundle() : outState;
		// shouldRelaunch() checks only this marker; the category values written beside it are not
		// read back in this class.
		state.putBoolean(STATE_SAVED, true);
		state.putString("currentCategory", currentCategory);
		state.putString("currentSubCategory", currentSubCategory);
		state.putString("tabName", tabName);
		return state;
	}

	/** Starts the app again from its launcher, above nothing else. */
	public void relaunch(Context context) {
		// The restart flag is cleared before launching so that the relaunched home screen does not
		// relaunch yet again.
		AppSettings.getInstance().setRestarted(false);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK lets a non-activity context start the launch, and CLEAR_TASK removes the
		// existing activities so the launcher activity stands alone.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public void clearPendingPage() {
		pendingLoad = false;
		pendingAction = null;
		pendingContentId = null;
	}

	/** Clears the chosen category, sub category and tab. */
	public void clearSelection() {
		currentCategory = null;
		currentSubCategory = null;
		currentTabName = null;
	}

	/** Drops the remembered detail page and last visited tab and collection. */
	public void clearCache() {
		detailPageName = null;
		detailSection = null;
		detailTitle = null;
		detailSubtitle = null;
		lastVisitedTab = null;
		lastVisitedCollection = null;
	}

	/** Forgets the menu position; the action bar rebuilds its navigation. */
	public void resetNavigation() {
		clearSelection();
		tabName = null;
		topNavName = null;
		subNavName = null;
		selectedSection = null;
		navigationReloaded = true;
	}

	/** Forgets what belongs to the signed-in user. */
	public void resetUser() {
		registrationState = 0;
		clearPendingPage();
		clearCache();
		selectedSetting = null;
		selectedSettingTitle = null;
		currentSettingsSection = null;
	}

	/** Back to the start page: navigation, page names and the page state code are reset. */
	public void reset() {
		resetNavigation();
		pullDownSubType = null;
		pageName = null;
		currentState = 0;
	}

	/** Asks every page to reload its content. */
	public void refresh() {
		reloadRequested = true;
		refreshHome = true;
		refreshSeries = true;
		refreshMovies = true;
		refreshMenu = true;
	}

	/** Everything back to a fresh start. */
	public void clear() {
		// currentPage is nulled here, so shouldRelaunch() treats the next marked bundle as a fresh
		// process. The static flags and the preferences are left untouched.
		reset();
		resetUser();
		currentPage = null;
		previousPage = null;
		lastPage = null;
		pendingReload = false;
		exitDialogShown = false;
		overlayPending = false;
		kidsLockChanged = false;
		navigationReloaded = false;
	}
}
