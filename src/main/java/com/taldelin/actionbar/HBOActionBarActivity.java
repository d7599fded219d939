/*
 * Builds and maintains a shared action bar for the activities that extend this class. onCreate
 * sets up a logo, a custom two-level category navigation view and a local broadcast receiver.
 * onCreateOptionsMenu looks up the menu items and shows a different set for each orientation.
 * Category lists come from AccountManager's menu tree and are filtered by login state, kids lock
 * and out-of-home mode. They are shown in popups whose clicks call overridable selection hooks.
 * The home and up paths update AppSettings, AppState and UserSession before starting the home or
 * content activity, and broadcasts from elsewhere trigger reloads, cast button updates and
 * kids-lock toggles.
 */
package com.taldelin.actionbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.cast.CastManager;
import com.taldelin.cast.CastSessionManager;
import com.taldelin.core.ActionRunner;
import com.taldelin.logging.Logger;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.CustomTypefaceSpan;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.Analytics;
import com.taldelin.tablet.ContentPageActivity;
import com.taldelin.tablet.HomeScreenActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The base activity for screens with this action bar; subclasses customise it through the
 * protected hooks and the kidsLockable flag.
 */
public class HBOActionBarActivity extends AppCompatActivity {
    /**
     * Stays null when the action bar is disabled in AppSettings or unavailable, and then onCreate
     * returns before any views or the receiver are set up.
     */
    protected android.support.v7.app.ActionBar actionBar;
    private static final String TAG = "HBOActionBarActivity";
    /**
     * Orders navigation elements by sortKey, not by title, so every element passed to it needs a
     * non-null sortKey.
     */
    private static Comparator<NavElement> TITLE_COMPARATOR = new Comparator<NavElement>() {
        @Override
        public int compare(NavElement a, NavElement b) {
            return a.sortKey.compareTo(b.sortKey);
        }
    };
    /**
     * Defaults to false; subclasses opt in through setKidsLockable, and updateMenuItems reads it
     * to decide whether the kids lock item may appear.
     */
    private boolean kidsLockable;
    private TextView primaryText;
    private TextView secondaryText;
    private View secondaryDivider;
    private MenuItem listItem;
    private MenuItem watchlistItem;
    private MenuItem searchItem;
    private MenuItem settingsItem;
    private MenuItem kidsLockItem;
    private MenuItem castItem;
    private MenuItem signInItem;
    private ActionBarReceiver receiver;
    private boolean isLandscape;
    private PopupWindow primaryPopup;
    private PopupWindow secondaryPopup;
    /**
     * The filtered primary titles from the last initPrimaryNavigation call;
     * launchNextAvailablePage can remove the home entry from this list in place.
     */
    private List<String> categories;
    /**
     * A width in dp, converted with DeviceUtils.dpToPx each time a popup is built.
     */
    private final int POPUP_WIDTH = 192;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = null;

        // Only proceed if we got our action bar.
        if (com.taldelin.support.AppSettings.getInstance().isActionBarEnabled()) {
            actionBar = getSupportActionBar();
        }

        if (actionBar == null) {
            return;
        }

        // Shows the logo as the up indicator and turns the logo flag off. onOptionsItemSelected
        // then treats home as up navigation until resetActionBar turns the flag on again.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setLogo(getLogoDrawable());

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_dropdown_navigation);
        actionBar.setDisplayShowCustomEnabled(true);

        // The three views come from the inflated custom layout and are reused by the navigation
        // methods; secondaryDivider is null-checked later.
        View navView = actionBar.getCustomView();
        primaryText = (TextView) navView.findViewById(R.id.primary);
        secondaryText = (TextView) navView.findViewById(R.id.secondary);
        secondaryDivider = navView.findViewById(R.id.secondaryDivider);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(getLogoDrawable());
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(android.R.color.transparent);

        // Needs primaryText, found above, because it attaches the click listener that opens the
        // primary popup.
        initPrimaryNavigation();

        isLandscape = this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // Listens for six local actions, each handled in ActionBarReceiver; onDestroy unregisters
        // it only when it was created here.
        receiver = new ActionBarReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taldelin.intent.castDeviceOffline");
        filter.addAction("com.taldelin.intent.castDeviceOnline");
        filter.addAction("com.taldelin.intent.castSessionUpdate");
        filter.addAction("com.taldelin.intent.reloadActionBar");
        filter.addAction("com.taldelin.intent.toggleKidsLock");
        filter.addAction("com.taldelin.intent.watchlistupdate");

        LocalBroadcastManager.getInstance(this)
         .registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        // Runs after every resume so the kids lock state, which may change in other screens, is
        // shown correctly. Before the menu is created the item fields are null and the helpers
        // skip them.
        super.onPostResume();

        // Make sure we're up to date.
        updateMenuItems();
    }

    /**
     * Works out from DeepLinkUtils whether the kids lock item shows and whether the lock is
     * closed. In landscape it toggles the individual items; in portrait it passes both flags to
     * the pull menu's action view.
     */
    protected void updateMenuItems() {
        boolean showKidsLockClosed = DeepLinkUtils.isKidsLockClosed();
        boolean showKidsLockItem = DeepLinkUtils.isKidsLockItemVisible();

        // In an activity that cannot be locked, a closed lock still forces the item visible so the
        // user can open it, and is logged as a warning. An open lock's item is hidden there.
        if (!isKidsLockable()) {
            if (showKidsLockClosed) {
                Logger.warn(TAG, "showKidsLockClosed in unlockable activity!");
                showKidsLockItem = true;
            } else if (showKidsLockItem) {
                showKidsLockItem = false;
            }
        }

        if (isLandscape) {
            // A closed lock disables watchlist, search and settings through their action views
            // rather than hiding them.
            setMenuItemEnabled(watchlistItem, !showKidsLockClosed);
            setMenuItemEnabled(searchItem, !showKidsLockClosed);
            setMenuItemEnabled(settingsItem, !showKidsLockClosed);

            if (showKidsLockItem) {
                showMenuItem(kidsLockItem);
                refreshActionItem(kidsLockItem);

                // The hint action runs on every update while the item is visible and the hint
                // setting is on.
                if (AppSettings.getInstance().isKidsLockHintEnabled()) {
                    new ActionRunner(this).run(34);
                }
            } else {
                hideMenuItem(kidsLockItem);
            }
        } else {
            if (listItem != null) {
                PullMenuActionView listView = (PullMenuActionView) MenuItemCompat.getActionView(listItem);
                listView.updateKidsLock(showKidsLockItem, showKidsLockClosed);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reached when the activity handles configuration changes itself. The flag must be
        // updated before refreshMenuForOrientation, which reads it.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        refreshMenuForOrientation();

        if (listItem != null) {
            ((PullMenuActionView) MenuItemCompat.getActionView(listItem)).update();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an action bar no menu is inflated, so every item field stays null and the
        // null-checking helpers do nothing.
        if (actionBar == null) {
            return super.onCreateOptionsMenu(menu);
        }

        this.getMenuInflater()
            .inflate(R.menu.action_menu, menu);

        castItem = menu.findItem(R.id.menu_cast);
        watchlistItem = menu.findItem(R.id.menu_watchlist);
        searchItem = menu.findItem(R.id.menu_search);
        settingsItem = menu.findItem(R.id.menu_settings);
        kidsLockItem = menu.findItem(R.id.menu_kids_lock);
        listItem = menu.findItem(R.id.menu_list);
        signInItem = menu.findItem(R.id.menu_signin);

        updateCastButton();
        refreshMenuForOrientation();
        // Subclasses override onNavigationReady to act once the menu items exist.
        onNavigationReady();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the logo is in use (resetActionBar turns it on), home closes
                // this activity; otherwise it goes through handleUpNavigation, which does nothing
                // while the kids lock is closed.
                if ((actionBar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_USE_LOGO) != 0) {
                    closeActivity();
                } else {
                    handleUpNavigation();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Portrait collapses everything into the list item; landscape shows search and settings, shows
     * watchlist only when logged in, and leaves the kids lock item to updateMenuItems, which runs
     * last.
     */
    private void refreshMenuForOrientation() {
        if (!isLandscape) {
            hideMenuItem(settingsItem);
            hideMenuItem(searchItem);
            hideMenuItem(kidsLockItem);
            hideMenuItem(watchlistItem);
            showMenuItem(listItem);
        } else {
            updateWatchlistVisibility();
            hideMenuItem(kidsLockItem);
            showMenuItem(searchItem);
            showMenuItem(settingsItem);
            hideMenuItem(listItem);
        }

        updateMenuItems();
    }

    private boolean isKidsLockable() {
        return kidsLockable;
    }

    protected void setKidsLockable(boolean kidsLockable) {
        this.kidsLockable = kidsLockable;
    }

    protected void enterTitleMode() {
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Filters in order: missing displayMode or title, kids lock (only code KID kept), out of home
     * (code HO dropped), then login rules. Logged in keeps only DISPLAY_ALWAYS and drops LN when
     * live now is restricted for the user. Logged out keeps everything but DISPLAY_NEVER. Returns
     * an empty list when there is no menu tree.
     */
    private static List<String> getPrimaryCategories(boolean isKidsLockEnabled) {
        List<String> list = new ArrayList<>();
        List<NavElement> nav = AccountManager.getInstance()
                                             .getMenuItems();

        if (nav != null) {
            // This sorts the list returned by getMenuItems in place. Sorting runs before any
            // filtering, so every element needs a non-null sortKey, or compareTo throws.
            Collections.sort(nav, TITLE_COMPARATOR);

            for (NavElement navigationItem : nav) {
                if (navigationItem.displayMode == null || navigationItem.title == null) {
                    continue;
                }

                // Filter only kids content if kids lock is enabled.
                if (isKidsLockEnabled && !navigationItem.code.equalsIgnoreCase("KID")) {
                    continue;
                }

                // Filter out the home category when out of home.
                if (AppSettings.getInstance().isOutOfHome() && navigationItem.code.equalsIgnoreCase("HO")) {
                    continue;
                }

                if (AppSettings.getInstance()
                               .isLoggedIn()) {
                    if (navigationItem.displayMode.equals("DISPLAY_ALWAYS")) {
                        // Skip the live now category when it is restricted for the user.
                        if (UserSession.getInstance()
                                       .getUser()
                                       .isLiveNowRestricted() && navigationItem.code.equalsIgnoreCase("LN")) {
                            continue;
                        }

                        list.add(navigationItem.title);
                    }
                } else if (!navigationItem.displayMode.equals("DISPLAY_NEVER")) {
                    list.add(navigationItem.title);
                }
            }
        }

        return list;
    }

    /**
     * Returns the visible titles of the children of the element found for key, sorted by sortKey
     * with the same login rules as the primary list. The result is empty when there is no menu
     * tree, no such element or no children.
     */
    private static List<String> getSecondaryCategories(String key) {
        List<String> list = new ArrayList<>();
        AccountManager accountManager = AccountManager.getInstance();

        if (accountManager.getMenuItems() != null) {
            NavElement parent = accountManager.findElement(key);

            if (parent != null && parent.children != null) {
                List<NavElement> secondaryNav = accountManager.findElement(key).children;
                // Sorts the element's own children list in place, and does so before the null
                // checks in the loop.
                Collections.sort(secondaryNav, TITLE_COMPARATOR);

                for (NavElement navigationItem : secondaryNav) {
                    if (navigationItem == null || navigationItem.displayMode == null || navigationItem.title == null) {
                        continue;
                    }

                    if (AppSettings.getInstance()
                                   .isLoggedIn()) {
                        if (navigationItem.displayMode.equals("DISPLAY_ALWAYS")) {
                            list.add(navigationItem.title);
                        }
                    } else {
                        if (!navigationItem.displayMode.equals("DISPLAY_NEVER")) {
                            list.add(navigationItem.title);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Rebuilds the category list and makes a new primary popup on each call; reloadActionBar calls
     * it again after kids lock or login changes.
     */
    private void initPrimaryNavigation() {
        categories = getPrimaryCategories(DeepLinkUtils.isKidsLockClosed());

        primaryText.setVisibility(View.VISIBLE);

        final View popupView = createCategoryList(categories, true);

        // The popup is focusable and outside-touchable over a transparent background, so a tap
        // outside dismisses it.
        primaryPopup = new PopupWindow(popupView, DeviceUtils.dpToPx(POPUP_WIDTH),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        primaryPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        primaryPopup.setTouchable(true);
        primaryPopup.setFocusable(true);
        primaryPopup.setOutsideTouchable(true);

        primaryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int[] location = new int[2];
                primaryText.getLocationInWindow(location);

                int shift = DeviceUtils.dpToPx(1);

                // Puts the popup directly below the text and shifted left by 1dp. For example,
                // text at (100, 40) with height 56 opens it at (100 - shift, 96).
                primaryPopup.showAtLocation(primaryText, Gravity.NO_GRAVITY, location[0] - shift,
                        location[1] + primaryText.getHeight());
            }
        });
    }

    /**
     * Replaces the secondary popup and its click listener on each call. The first option becomes
     * the shown title; an empty list hides the secondary view and divider.
     */
    protected void populateSecondaryNavigation(String key) {
        List<String> options = getSecondaryCategories(key);
        final int size = options.size();

        if (size > 0) {
            final View view = createCategoryList(options, false);

            secondaryPopup = new PopupWindow(view, DeviceUtils.dpToPx(POPUP_WIDTH),
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            secondaryPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            secondaryPopup.setTouchable(true);
            secondaryPopup.setFocusable(true);
            secondaryPopup.setOutsideTouchable(true);

            secondaryText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int[] location = new int[2];
                    secondaryText.getLocationInWindow(location);

                    int shift = DeviceUtils.dpToPx(1);

                    secondaryPopup
                        .showAtLocation(secondaryText, Gravity.NO_GRAVITY, location[0] - shift,
                            location[1] + secondaryText.getHeight());
                }
            });

            secondaryText.setText(options.get(0));
            secondaryText.setVisibility(View.VISIBLE);

            if (secondaryDivider != null) {
                secondaryDivider.setVisibility(View.VISIBLE);
            }
        } else {
            hideSecondaryNavigation();
        }
    }

    protected void hideSecondaryNavigation() {
        if (secondaryText != null) {
            secondaryText.setVisibility(View.GONE);
        }

        if (secondaryDivider != null) {
            secondaryDivider.setVisibility(View.GONE);
        }
    }

    protected void refreshWatchlist() {
        if (watchlistItem != null) {
            ((WatchListActionView) MenuItemCompat.getActionView(watchlistItem)).update();
        }
    }

    /**
     * Setting the primary title also rebuilds or hides the secondary navigation for that title,
     * which is used as the lookup key.
     */
    protected void setPrimaryTitle(String title) {
        if (primaryText != null) {
            primaryText.setText(title);
            refreshSecondaryNavigation(title);
        }
    }

    protected void setSecondaryTitle(String title) {
        if (secondaryText != null) {
            secondaryText.setText(title);
        }
    }

    /**
     * Hook called after a primary popup item is tapped, with the title and its index in the shown
     * list; empty by default.
     */
    protected void onPrimaryNavigationItemSelected(String item, int itemPosition) {
    }

    /**
     * Hook for secondary popup taps, called with the tapped title and its index in the shown list;
     * empty by default.
     */
    protected void onSecondaryNavigationItemSelected(String item, int itemPosition) {
    }

    private void refreshSecondaryNavigation(String key) {
        if (AppSettings.getInstance()
                       .isSecondaryNavigationEnabled()) {
            populateSecondaryNavigation(key);
        } else {
            hideSecondaryNavigation();
        }
    }

    protected void hideActionBarContent() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    protected void showActionBarContent() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Rebuilds the primary navigation, refreshes four of the action views and then reapplies
     * orientation visibility, which also reruns updateMenuItems.
     */
    protected void reloadActionBar() {
        initPrimaryNavigation();
        refreshActionItem(signInItem);
        refreshActionItem(listItem);
        refreshActionItem(kidsLockItem);
        refreshActionItem(watchlistItem);
        refreshMenuForOrientation();
    }

    protected void onNetworkRestored() {
        reloadActionBar();
    }

    /**
     * Requires the item's action view to be an AbstractActionView; a null item is ignored.
     */
    protected void refreshActionItem(MenuItem item) {
        if (item != null) {
            ((AbstractActionView) MenuItemCompat.getActionView(item)).refresh();
        }
    }

    /**
     * Switches from the custom navigation view to the plain title. A null title keeps the bar in
     * title mode with its previous text.
     */
    protected void setActionBarTitle(String title) {
        enterTitleMode();

        if (title != null) {
            SpannableString styledTitle = new SpannableString(title);

            // The span covers the whole string, from 0 to its length.
            styledTitle.setSpan(new CustomTypefaceSpan(this.getApplicationContext(), "fonts/GothamBook"), 0, styledTitle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(styledTitle);
        }
    }

    /**
     * Turning the logo flag on makes home close the activity, and a null indicator returns the up
     * indicator to the theme default.
     */
    protected void resetActionBar() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeAsUpIndicator(null);
    }

    /**
     * Production builds use the plain logo; other builds draw the environment label over it.
     */
    private Drawable getLogoDrawable() {
        if (AppSettings.getInstance().isProduction()) {
            return ContextCompat.getDrawable(this, R.drawable.header_logo);
        }

        return createLogoDrawable();
    }

    protected void updateWatchlistVisibility() {
        if (AppSettings.getInstance().isLoggedIn()) {
            showMenuItem(watchlistItem);
        } else {
            hideMenuItem(watchlistItem);
        }
    }

    protected void hideAllMenuItems() {
        hideMenuItem(settingsItem);
        hideMenuItem(searchItem);
        hideMenuItem(kidsLockItem);
        hideMenuItem(watchlistItem);
        hideMenuItem(listItem);
    }

    private void showMenuItem(MenuItem item) {
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Enables or disables the item's action view, not the MenuItem itself, so the item stays
     * visible either way.
     */
    private void setMenuItemEnabled(MenuItem item, boolean isEnabled) {
        if (item != null) {
            MenuItemCompat.getActionView(item).setEnabled(isEnabled);
        }
    }

    private void hideMenuItem(MenuItem item) {
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Replaces the dropdown navigation view with the caller's view, centred; later navigation
     * calls still use the views found in onCreate.
     */
    protected void addCustomView(View container) {
        android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        actionBar.setCustomView(container, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    protected void onNavigationReady() {
    }

    /**
     * Does nothing while the kids lock is closed, so up navigation cannot leave the locked
     * content.
     */
    protected void handleUpNavigation() {
        if (!DeepLinkUtils.isKidsLockClosed()) {
            launchHomeScreen();
        }
    }

    protected void closeActivity() {
        this.finish();
    }

    /**
     * Marks the app as returning home, resets the user session and broadcasts finishvideo before
     * choosing a destination. A closed lock goes to the kids page. Out of home with no kids lock
     * change goes to the next available page. Any other case restarts HomeScreenActivity with
     * CLEAR_TOP and SINGLE_TOP.
     */
    protected void launchHomeScreen() {
        AppSettings.getInstance()
                   .setReturningHome(true);
        UserSession.getInstance()
                   .reset();

        HBOApplication.getInstance().sendLocalBroadcast(new Intent("com.taldelin.intent.finishvideo"));

        if (DeepLinkUtils.isKidsLockClosed()) {
            Logger.warn(TAG, "launchHomeScreen called when Kids Lock closed!");
            launchKidsPage();
        } else if (!AppState.getInstance().kidsLockChanged && AppSettings.getInstance()
                                                 .isOutOfHome()) {
            // The boolean result is ignored, so when it returns false no activity is started here.
            launchNextAvailablePage();
        } else {
            Analytics.getInstance().reset();

            Intent appHomeScreenIntent = new Intent(this.getApplicationContext(), HomeScreenActivity.class);
            appHomeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appHomeScreenIntent.putExtra("ignoreHomescreenReload", true);
            startActivity(appHomeScreenIntent);
        }

        // The last visited tab and collection are cleared both in memory and in stored
        // preferences, the stored ones as empty strings.
        AppState.getInstance().lastVisitedTab = null;
        AppState.getInstance().lastVisitedCollection = null;

        PreferenceStore.putStrings(getApplicationContext(), new String[]{
            "KEY_LAST_VISITED_TAB",
            "KEY_LAST_VISITED_COLLECTION_TKEY"
        }, new String[]{"", ""});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * An available device shows and refreshes the button. With no device and no connected session
     * it is hidden. With no device but a connected session the visibility is left unchanged.
     */
    private void updateCastButton() {
        if (CastManager.getInstance().isDeviceAvailable()) {
            showMenuItem(castItem);
            refreshActionItem(castItem);
        } else if (!CastSessionManager.getInstance().isConnected()) {
            hideMenuItem(castItem);
        }
    }

    /**
     * Opens the first non-home category in ContentPageActivity. With categories [Home, Series,
     * Movies] it removes Home from the field and opens Series. With [Home] alone the size check
     * returns false before anything is removed. A closed lock instead requires the KID display
     * name to be present.
     */
    protected boolean launchNextAvailablePage() {
        if (categories == null) {
            return false;
        }

        String category;

        if (DeepLinkUtils.isKidsLockClosed()) {
            Logger.warn(TAG, "launchNextAvailablePage called when Kids Lock closed!");

            category = AccountManager.getInstance().getDisplayName("KID");

            if (!categories.contains(category)) {
                return false;
            }
        } else {
            // Checking the size before removing home means at least one category is left for
            // get(0).
            if (categories.size() <= 1) {
                return false;
            }

            String homeCategory = AccountManager.getInstance().getDisplayName("HO");

            if (categories.contains(homeCategory)) {
                categories.remove(homeCategory);
            }

            category = categories.get(0);
            // Recorded only on the unlocked path, after home has been skipped.
            AppSettings.getInstance().setSkippedHome(true);
        }

        Intent appHomeScreenIntent = new Intent(this, ContentPageActivity.class);
        appHomeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appHomeScreenIntent.putExtra("currentCategory", category);
        this.startActivity(appHomeScreenIntent);

        return true;
    }

    /**
     * Opens the kids category only when its display name is in the current primary list; otherwise
     * returns false and starts nothing.
     */
    protected boolean launchKidsPage() {
        String category = AccountManager.getInstance().getDisplayName("KID");

        if (categories != null && categories.contains(category)) {
            Intent appHomeScreenIntent = new Intent(this, ContentPageActivity.class);
            appHomeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appHomeScreenIntent.putExtra("currentCategory", category);
            this.startActivity(appHomeScreenIntent);

            return true;
        }

        return false;
    }

    /**
     * Builds a vertical list of text items, each with a 1dp bottom margin so the container
     * background shows between them. Each click dismisses the matching popup, shows the tapped
     * title and calls the matching hook; a primary click also rebuilds the secondary navigation.
     */
    private View createCategoryList(List<String> data, boolean isPrimaryList) {
        final boolean primary = isPrimaryList;
        final LinearLayout navigationList = new LinearLayout(this.getApplicationContext());
        navigationList.setOrientation(LinearLayout.VERTICAL);
        navigationList.setBackgroundResource(R.drawable.list_divider);
        navigationList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int padding = DeviceUtils.dpToPx(1);
        navigationList.setPadding(padding, padding, padding, padding);

        for (int i = 0; i < data.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(HBOApplication.getAppContext());
            TextView item = (TextView) inflater.inflate(R.layout.navigation_popup_list_item, navigationList,
                    false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(0, 0, 0, DeviceUtils.dpToPx(1));
            item.setLayoutParams(params);

            final String s = data.get(i);
            item.setText(s);

            // The position is captured per item so the hook receives the index into data.
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (primary) {
                        if (primaryPopup != null && primaryPopup.isShowing()) {
                            primaryPopup.dismiss();
                        }

                        primaryText.setText(s);
                        onPrimaryNavigationItemSelected(s, position);
                        refreshSecondaryNavigation(s);
                    } else {
                        if (secondaryPopup != null && secondaryPopup.isShowing()) {
                            secondaryPopup.dismiss();
                        }

                        secondaryText.setText(s);
                        onSecondaryNavigationItemSelected(s, position);
                    }
                }
            });

            navigationList.addView(item);
        }

        return navigationList;
    }

    /**
     * The decoded resource bitmap is immutable, so a mutable ARGB_8888 copy is what the Canvas
     * draws on.
     */
    private BitmapDrawable createLogoDrawable() {
        Bitmap loggedOutHBOLogo = BitmapFactory.decodeResource(getResources(), R.drawable.header_logo);

        int width = loggedOutHBOLogo.getWidth();
        int height = loggedOutHBOLogo.getHeight();

        // Mutable copy of the logo to draw the label on.
        Bitmap bmp = loggedOutHBOLogo.copy(Bitmap.Config.ARGB_8888, true);

        Paint word = new Paint();
        word.setStyle(Paint.Style.FILL);
        word.setTextAlign(Paint.Align.CENTER);
        word.setTypeface(Typeface.DEFAULT_BOLD);
        word.setColor(Color.RED);

        int textSize = DeviceUtils.dpToPx(14);
        word.setTextSize(textSize);
        // Integer division centres the text horizontally, for example width 101 gives x = 50.
        final float x = width / 2;
        // Ascent is negative, so subtracting the half sum centres the text vertically. With height
        // 50, ascent -10 and descent 3, y = 25 + 3.5 = 28.5.
        final float y = (height / 2) - ((word.descent() + word.ascent()) / 2);

        Canvas canvas = new Canvas(bmp);
        canvas.drawText(AppSettings.getInstance()
                                .getEnvironmentLabel(), x, y, word);

        return new BitmapDrawable(getResources(), bmp);
    }

    private class ActionBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each of the six actions registered in onCreate has a case, so the default only
            // throws for an action added to the filter without a handler.
            switch (action) {
                case "com.taldelin.intent.reloadActionBar":
                    reloadActionBar();
                    break;
                case "com.taldelin.intent.toggleKidsLock":
                    new DeepLinkUtils.KidsLockToggleTask(HBOActionBarActivity.this) {
                        @Override
                        protected void onToggled() {
                            // The flags are set before reloading so that a later launchHomeScreen
                            // goes straight to HomeScreenActivity instead of the next available
                            // page.
                            AppState.getInstance().navigationReloaded = true;
                            AppState.getInstance().kidsLockChanged = true;

                            reloadActionBar();
                        }
                    }.toggle();
                    break;
                case "com.taldelin.intent.watchlistupdate":
                    refreshActionItem(listItem);
                    refreshActionItem(watchlistItem);
                    break;
                case "com.taldelin.intent.castSessionUpdate":
                    refreshActionItem(castItem);
                    break;
                case "com.taldelin.intent.castDeviceOnline":
                case "com.taldelin.intent.castDeviceOffline":
                    updateCastButton();
                    break;
                default:
                    throw new IllegalStateException(action);
            }
        }
    }
}
