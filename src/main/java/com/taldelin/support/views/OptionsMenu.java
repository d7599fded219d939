/*
 * Builds a popup navigation menu whose five text options all report clicks to this class, and
 * turns each selected tag into page navigation. createView must run first; toggle then shows or
 * hides the popup, refreshing the home option and the sign-in label each time.
 * CategoryTabs.sendUpdates is set true only while the popup is being shown, and every dismissal
 * path sets it false again. A click either just closes the menu, or waits for an ActionRunner
 * confirmation when the current settings section has unsaved changes, or runs handleOption at
 * once. The pendingTag field carries the chosen tag across that confirmation to the callback.
 */
package com.taldelin.support.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.activities.SettingsFragmentActivity;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.logging.Logger;
import com.taldelin.login.AccountNavigator;
import com.taldelin.login.DisplayUtils;
import com.taldelin.login.FontManager;
import com.taldelin.login.NetworkUtils;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ParentalControlsMaintenance;

public class OptionsMenu implements View.OnClickListener {
    private static final String TAG = "CreateOptionsMenu";
    private LinearLayout menuView;
    private PopupWindow popupWindow;
    private TextView homeOption;
    private TextView signInOption;
    private ProgressBar progressBar;
    private FragmentActivity activity;

    private static final int MENU_WIDTH = 150;

    private OptionListener listener;
    /**
     * Written by startAction and read by the callback's onConfirmed; it starts as an empty string,
     * so equals calls on it never see null.
     */
    private String pendingTag = "";

    /**
     * Runs only after the user confirms action 16 started from onClick. It replays the stored tag,
     * then finishes the hosting activity for every tag except sign-in. It then calls reset on any
     * live PIN setup and parental-control setup. Cancel and dismiss do nothing, so the menu stays
     * closed and no navigation happens.
     */
    private ActionListener callback = new ActionListener() {
        @Override
        public void onConfirmed(int action, View target) {
            handleOption(pendingTag);

            if (!pendingTag.equals("SignInTag")) {
                activity.finish();
            }

            if (KidsPinSetup.getInstance() != null) {
                KidsPinSetup.getInstance().reset();
            }

            if (ParentalControlSetUp.getInstance() != null) {
                ParentalControlSetUp.getInstance().reset();
            }
        }

        @Override
        public void onCancelled(int action) {

        }

        @Override
        public void onDismissed(int action) {

        }
    };

    /**
     * Receives the raw tag in handleOption before any activity is finished or any page is opened.
     */
    public interface OptionListener {
        void onOptionSelected(String selectedTag);
    }

    public OptionsMenu(FragmentActivity container, ProgressBar progressBar) {
        activity = container;
        this.progressBar = progressBar;
    }

    /**
     * The compact layout is used on small screens. The throwaway LinearLayout parent only supplies
     * layout params for inflation, and attachToRoot is false, so menuView comes back unattached.
     */
    public LinearLayout createView(Context context) {
        int layoutId = DisplayUtils.isSmallScreen() ? R.layout.options_menu : R.layout.menu;
        ViewGroup parent = new LinearLayout(context);
        menuView = (LinearLayout) LayoutInflater.from(context).inflate(layoutId, parent, false);

        homeOption = (TextView) menuView.findViewById(R.id.home_option);
        TextView categories = (TextView) menuView.findViewById(R.id.categories_option);
        TextView search = (TextView) menuView.findViewById(R.id.search_option);
        signInOption = (TextView) menuView.findViewById(R.id.signin_option);
        TextView watchlist = (TextView) menuView.findViewById(R.id.watchlist_option);

        homeOption.setTypeface(FontManager.getDefaultTypeface());
        categories.setTypeface(FontManager.getDefaultTypeface());
        search.setTypeface(FontManager.getDefaultTypeface());
        signInOption.setTypeface(FontManager.getDefaultTypeface());
        watchlist.setTypeface(FontManager.getDefaultTypeface());

        homeOption.setOnClickListener(this);
        categories.setOnClickListener(this);
        search.setOnClickListener(this);
        signInOption.setOnClickListener(this);
        watchlist.setOnClickListener(this);

        // On small screens the popup spans the full width; otherwise it is MENU_WIDTH dp converted
        // to pixels. Its height always wraps its content.
        if (DisplayUtils.isSmallScreen()) {
            popupWindow = new PopupWindow(menuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        } else {
            popupWindow = new PopupWindow(menuView, DisplayUtils.dpToPx(MENU_WIDTH), WindowManager.LayoutParams.WRAP_CONTENT, false);
        }

        // The popup takes no focus but still receives touches. The empty BitmapDrawable background
        // is set because older Android releases apply setOutsideTouchable only when the popup has
        // a non-null background.
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // An outside touch closes the popup without toggle, so the flag is reset here too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                CategoryTabs.getInstance().sendUpdates = false;
            }
        });

        return menuView;
    }

    @Override
    public void onClick(View view) {
        // Every clickable option must carry a tag; a null tag throws NullPointerException here.
        String selectedTag = view.getTag().toString();
        final AppState appState = AppState.getInstance();

        // Choosing search while already on the search page only closes the menu.
        if (appState.currentPage == AppState.PageType.SearchPage && selectedTag.equals("SearchTag")) {
            dismissMenu();
        } else {
            // When the open settings section has unsaved changes, navigation is deferred to the
            // confirmation callback instead of running here.
            if (appState.currentSettingsSection != null && needsInterception(appState.currentSettingsSection)) {
                dismissMenu();
                startAction(16, selectedTag);
            } else {
                handleOption(selectedTag);
            }
        }
    }

    /**
     * Returns true only for the profile, parental-control and access-PIN sections with pending
     * edits; every other section stays false. The profile case casts the activity, so it requires
     * a SettingsFragmentActivity host.
     */
    private boolean needsInterception(final AppState.SettingsSection section) {
        boolean intercept = false;

        switch (section) {
            case GoProfile:
                intercept = ((SettingsFragmentActivity) activity).hasUnsavedProfileChanges();
                break;
            case ParentalControl:
                intercept = ParentalControlsMaintenance.hasPendingChanges()
                        || (ParentalControlSetUp.getInstance() != null && ParentalControlSetUp.getInstance().hasUnsavedChanges());
                break;
            case AccessPin:
                intercept = (KidsPinSetup.getInstance() != null && KidsPinSetup.getInstance().hasUnsavedChanges());
                break;
        }

        return intercept;
    }

    public void setListener(OptionListener optionListener) {
        listener = optionListener;
    }

    /**
     * Steps run in a fixed order: notify the listener, then on phones finish the current activity
     * for the four navigation tags, then dismiss and navigate. Any tag not listed is logged and
     * then raises IllegalStateException.
     */
    protected void handleOption(final String tag) {
        if (listener != null) {
            listener.onOptionSelected(tag);
        }

        if (AppSettings.getInstance().isPhone()) {
            if (AppContext.getInstance().currentActivity != null && (tag.equals("HomeTag") ||
                    tag.equals("CategoriesTag") ||
                    tag.equals("SearchTag") ||
                    tag.equals("WatchlistTag")) ) {
                ((Activity)AppContext.getInstance().currentActivity).finish();
            }
        }

        switch (tag) {
            case "hbo_logo":
                Logger.debug(TAG, "reached hbo_logo in handleOptionsMenu");
                // The logo and settings tags act as close-if-open. For example, with the menu
                // showing, tapping settings dismisses the popup, dismissMenu returns true, and
                // page 14 is not opened.
                final boolean needsRefresh = dismissMenu();

                if (!needsRefresh) {
                    PhoneNavigator.openPage(activity, 2);
                }

                break;
            case "settings":
                Logger.debug(TAG, "reached settings in handleOptionsMenu");
                final boolean isOpen = dismissMenu();

                if (!isOpen) {
                    PhoneNavigator.openPage(activity, 14);
                }

                break;

            case "HomeTag":
                dismissMenu();
                PhoneNavigator.openPage(activity, 2);
                break;
           // A signed-out user gets page 23 instead. The watchlist name and page 3 are first
           // recorded as pending in AppState, with pendingContent cleared.
           case "WatchlistTag":
               dismissMenu();
               if (AppSettings.getInstance().isSignedIn()) {
                   PhoneNavigator.openPage(activity, 3);
               } else {
                   AppState.getInstance().pendingContent = null;
                   AppState.getInstance().pendingPageName = "Watchlist";
                   AppState.getInstance().pendingPageId = 3;
                   PhoneNavigator.openPage(activity, 23);
               }

               break;
            case "CategoriesTag":
                dismissMenu();
                new PhoneNavigator().launchPage(activity, 5);
                break;
            case "SearchTag":
                dismissMenu();
                PhoneNavigator.openPage(activity, 9);
                break;
            case "SignInTag":
                dismissMenu();

                // A signed-in user is signed out only when the network is connected; otherwise a
                // short toast is shown. A signed-out user gets a metrics action logged and then
                // the sign-up page.
                if (AppSettings.getInstance().isSignedIn()) {
                    if (NetworkUtils.isConnected()) {
                        AccountNavigator.signOut(activity, progressBar, null);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.an_internet_connection_is_needed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    PageMetrics.trackAction(HBOApplication.getInstance().getString(R.string.m_sign_in_button_bottom_nav), HBOApplication.getInstance().getString(R.string.m_sign_up));

                    PhoneNavigator.openSignUp(activity, null, null);
                }

                break;
            default:
                Logger.debug(TAG, "reached default in handleOptionsMenu: " + tag);
                throw new IllegalStateException(tag);
        }
    }

    /**
     * Clears sendUpdates even when nothing is showing. Returns true only when it actually closed a
     * visible popup, and false before createView has run.
     */
    public boolean dismissMenu() {
        CategoryTabs.getInstance().sendUpdates = false;
        boolean rv = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            rv = true;
        }

        return rv;
    }

    /**
     * Does nothing until createView has run, or after releaseView has cleared menuView. The home
     * option is hidden only when the user is signed in and the home tab is active.
     */
    public void toggle(View anchor, Boolean isLayoutPortrait) {
        if (menuView == null || popupWindow == null) {
            return;
        }

        if (AppSettings.getInstance().isSignedIn() && CategoryTabs.getInstance().isHomeActive()) {
            homeOption.setVisibility(View.GONE);
        } else {
            homeOption.setVisibility(View.VISIBLE);
        }

        if (AppSettings.getInstance().isSignedIn()) {
            showSignOutLabel();
        } else {
            showSignInLabel();
        }

        //This method called when user wants to open the menu or close the menu
        if (popupWindow.isShowing()) {
            CategoryTabs.getInstance().sendUpdates = false;
            popupWindow.dismiss();
        } else {
            CategoryTabs.getInstance().sendUpdates = true;

            // With no anchor, the menu's own view serves as the anchor.
            if (anchor == null) {
                anchor = menuView;
            }

            // isLayoutPortrait is unboxed here, so a null value throws. In landscape the menu
            // drops down below the anchor; in portrait it is pinned to the bottom-left of the
            // screen.
            if (!isLayoutPortrait) {
                popupWindow.showAsDropDown(anchor);
            } else {
                // The popup's height is WRAP_CONTENT, so the content is measured for its real height.
                menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // For example, a 1920 px screen and a 600 px measured menu give y = 1320, so the
                // menu's bottom edge meets the bottom of the screen.
                final int y = DisplayUtils.getScreenHeight() - menuView.getMeasuredHeight();
                popupWindow.showAtLocation(anchor, Gravity.LEFT, 0, y);
            }
        }
    }

    private void showSignOutLabel() {
        signInOption.setText(R.string.menu_item_sign_out);

        if (DisplayUtils.isSmallScreen()) {
            signInOption.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_powerbutton_sign_off, 0, 0);
        }
    }

    private void showSignInLabel() {
        signInOption.setText(R.string.menu_item_sign_in);

        if (DisplayUtils.isSmallScreen()) {
            signInOption.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_keyhole_sign_on, 0, 0);
        }
    }

    /**
     * Drops only the view reference; popupWindow is kept, and toggle then returns early because
     * menuView is null. Returns false if there was no view to release.
     */
    public boolean releaseView() {
        boolean removedView = false;

        if (menuView != null) {
            menuView = null;
            removedView = true;
        }

        return removedView;
    }

    public View getMenuView() {
        return menuView;
    }

    /**
     * pendingTag must be stored before run, because the callback reads it when the confirmation
     * completes.
     */
    private void startAction(int actionId, String selectedTag) {
        pendingTag = selectedTag;
        new ActionRunner(activity, callback)
                .run(actionId);
    }
}
