/*
 * Shows the sign-in screen of the login activity. It holds a SignInWidget web view that loads an
 * affiliate's or the VIP login page and, for non-VIP users, an alternate panel and a
 * choose-provider link. setupViews builds the views and clears web cookies, and
 * refreshAffiliateState picks which parts show, which URL loads and which parental-control flags
 * are saved. The widget drives the flow through the listener callbacks: onSignInStarted submits a
 * profile request, and its reply arrives in onResponse or onError. A good reply runs an AsyncTask
 * that stores login state and reloads app data on a worker thread, then opens the privacy
 * re-accept page, the account page or a success dialog, and tracks the page.
 */
package com.taldelin.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.activities.LoginActivity;
import com.taldelin.activities.ReAcceptPrivacyPolicyAndTerms;
import com.taldelin.activities.Registration;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.UrlBuilder;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.login.AccountNavigator;
import com.taldelin.login.AppNavigator;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.ImageDownloader;
import com.taldelin.login.InputUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.api.UserProfileRequest;
import com.taldelin.events.SessionEvent;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.ProfileResponse;
import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ConfigLoader;
import com.taldelin.support.deeplink.AffiliateInfo;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.views.SignInWidget;
import com.taldelin.tablet.fetch.WatchListManager;

import java.util.HashMap;

@SuppressLint({ "NewApi", "ViewConstructor", "SetJavaScriptEnabled" })
public class SignInView extends BaseLoginView implements ResponseListener, SignInWidget.WebClientListener {
    private static final String TAG = "SignInView";

    // Found and initialised in setupViews; every later method assumes it is set.
    private SignInWidget signInWidget;
    // Created without a looper argument, so it posts to the thread that ran setupViews.
    // showLoginError and onSignInStarted post through it, so both need setupViews to have run
    // first.
    private Handler handler;
    // Only assigned for non-VIP users and stays null for VIP users, which is what
    // onConfigurationChanged checks before resizing; the non-VIP branch of refreshAffiliateState
    // also uses it.
    private LinearLayout otherLoginLayout;
    // Assigned only alongside otherLoginLayout, for non-VIP users.
    private TextView chooseProviderText;

    public SignInView(LoginActivity context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupViews() {
        // Inflating with this view as the root attaches the layout and returns the root, so the
        // lookups below search this whole view.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.sign_in, this);
        // get the webview
        signInWidget = (SignInWidget) layout.findViewById(R.id.webviewLayout);
        // The widget is initialised before the listener is set; from then on its events arrive in
        // this view's WebClientListener methods.
        signInWidget.init();
        signInWidget.setWebClientInterface(this);

        // remove cookies at sign in
        CookieSyncManager.createInstance(HBOApplication.getAppContext());
        // Clearing every cookie makes the web login page start without cookies from an earlier
        // session.
        CookieManager.getInstance().removeAllCookie();

        // 'Other' view and buttons
        if (!AppSettings.getInstance().isVipUser()) {
            otherLoginLayout = (LinearLayout) layout.findViewById(R.id.other_ll);
            Button vipSignInButton = (Button) layout.findViewById(R.id.vip_signin);
            // The alternate panel starts hidden; refreshAffiliateState shows it for the "Other"
            // provider, and this button's click hides it again.
            otherLoginLayout.setVisibility(View.GONE);
            vipSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // launch vip login page
                    AffiliateInfo affiliate = UserSession.getInstance().getAffiliate();
                    // The VIP button marks the session affiliate as having sub-accounts and shows
                    // the widget and link again, undoing what the non-VIP "Other" branch of
                    // refreshAffiliateState hid, before it loads the VIP login page.
                    affiliate.hasSubAccounts = true;
                    otherLoginLayout.setVisibility(View.GONE);
                    signInWidget.setVisibility(View.VISIBLE);
                    signInWidget.setWebViewVisibility(View.VISIBLE);
                    chooseProviderText.setVisibility(View.VISIBLE);

                    // Only when the session affiliate's code matches the guest code string is the
                    // widget resized, to the width and height of that map entry converted from dp
                    // to pixels.
                    if (UserSession.getInstance().getAffiliate().code
                            .equalsIgnoreCase(getContext().getString(R.string.c_affiliate_code_hbo_guest))) {
                        AffiliateInfo freeTrialAff = UserSession.getInstance()
                                .getAffiliateMap().get(getContext().getString(R.string.c_affiliate_code_hbo_guest));
                        signInWidget.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils
                                .dpToPx(freeTrialAff.width), DeviceUtils.dpToPx(freeTrialAff.height)));
                    }
                    signInWidget.loadUrl(getVIPLoginPageUrl());
                }
            });

            chooseProviderText = (TextView) layout.findViewById(R.id.choose_provider);
            chooseProviderText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // clicking a choose provider button is track as provider selection
                    if (AppSettings.getInstance().isAffiliateFlow()) {
                        // The provider name comes from the session affiliate in the affiliate flow
                        // and from AffiliateUtils otherwise.
                        PageMetrics.trackAction(String.format(getContext()
                                .getString(R.string.m_affiliate_not_button),
                                UserSession.getInstance().getAffiliate().provider), getContext()
                                .getString(R.string.m_sign_up));
                    } else {
                        PageMetrics.trackAction(String.format(getContext()
                                .getString(R.string.m_affiliate_not_button), com.taldelin.login.AffiliateUtils
                                .getProviderName()), getContext().getString(R.string.m_sign_up));
                    }
                    // The keyboard is hidden for the focused view before the activity switches to
                    // provider selection.
                    InputUtils.hideKeyboard(getLoginActivity().getCurrentFocus());
                    getLoginActivity().showProviderSelection();
                }
            });

            // Tablet sizing runs once here and again in onConfigurationChanged.
            updateLayoutSize();
        }

        handler = new Handler();

        // Provider selection is tracked only while no provider is chosen yet; the affiliate flow
        // formats the action with the affiliate code, and any other flow goes through
        // trackProviderSelection.
        if (!AppSettings.getInstance().isProviderChosen()) {
            if (AppSettings.getInstance().isAffiliateFlow()) {
                PageMetrics.trackAction(String.format(getContext().getString(R.string.m_provider_selection),
                        UserSession.getInstance().getAffiliate().code),
                        getContext().getString(R.string.m_sign_up));
            } else {
                trackProviderSelection();
            }
        }
    }

    // Does nothing when the session affiliate's code is null. Otherwise it chooses the visible
    // parts and the URL by VIP status and by whether the provider is "Other", then saves three
    // parental-control values.
    public void refreshAffiliateState() {
        // load the affiliate widget
        AffiliateInfo affiliate = UserSession.getInstance().getAffiliate();
        if (affiliate.code != null) {
            int vis;
            if (AppSettings.getInstance().isVipUser()) {
                // VIP user: the web view fills the whole view
                vis = View.VISIBLE;
                signInWidget.setWebViewVisibility(vis);
                signInWidget.setVisibility(View.VISIBLE);
                signInWidget.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                // The provider is compared without regard to case; a VIP user with the "Other"
                // provider gets the VIP login page instead of the affiliate's loginUrl.
                if (affiliate.provider.equalsIgnoreCase("Other")) {
                    affiliate.hasSubAccounts = true;
                    signInWidget.loadUrl(getVIPLoginPageUrl());
                } else {
                    // Without a loginUrl the widget is shown full size but nothing is loaded into
                    // it.
                    if (affiliate.loginUrl != null) {
                        signInWidget.loadUrl(affiliate.loginUrl);
                    }
                }

            } else {
                // A non-VIP "Other" provider hides the widget and the choose-provider link and
                // shows the alternate panel with two HTML message lines; this relies on
                // otherLoginLayout from setupViews.
                if (affiliate.provider.equalsIgnoreCase("Other")) {
                    affiliate.hasSubAccounts = true;
                    String x = "LSL --2-- full description  : "
                            + affiliate.description.replaceAll("#", "%23");
                    TextView tvLine1 = (TextView) findViewById(R.id.TextView03);
                    TextView tvLine2 = (TextView) findViewById(R.id.TextView04);
                    tvLine1.setText(Html.fromHtml(this.getContext().getString(
                            R.string.other_provider_not_available_message_line_1)));
                    tvLine2.setText(Html.fromHtml(this.getContext().getString(
                            R.string.provider_not_available_message_line_2)));
                    vis = View.GONE;
                    signInWidget.setWebViewVisibility(vis);
                    otherLoginLayout.setVisibility(View.VISIBLE);
                    // show the modal and hide the signin widget
                    signInWidget.setVisibility(View.GONE);
                    chooseProviderText.setVisibility(View.GONE);
                } else {
                    // A non-VIP user with a loginUrl gets the reverse layout: the panel is hidden,
                    // and the link and widget are shown and loaded. Without a loginUrl the views
                    // stay as they were.
                    if (affiliate.loginUrl != null) {
                        otherLoginLayout.setVisibility(View.GONE);
                        chooseProviderText.setVisibility(View.VISIBLE);
                        signInWidget.setWebViewVisibility(View.VISIBLE);
                        signInWidget.setVisibility(View.VISIBLE);
                        signInWidget.loadUrl(affiliate.loginUrl);
                    }
                }
            }

            // The keys and values stay in matching order. hasSubAccounts is read after the
            // branches, so "Other" providers save "true". Example: inheritParentalControls true,
            // no manage URL, "Other" provider gives "true", "", "true".
            String[] parentalKeys = new String[] { "inheritParentalControls",
                    "manageParentalControlsUrl", "hasSubAccounts" };
            String[] values = new String[] { "", "", "" };

            values[0] = Boolean.toString(affiliate.inheritParentalControls);
            if (affiliate.manageParentalControlsUrl != null) {
                values[1] = affiliate.manageParentalControlsUrl;
            }

            values[2] = Boolean.toString(affiliate.hasSubAccounts);

            PreferenceStore.putStrings(getContext(), parentalKeys, values);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the non-VIP layout of setupViews has the views that updateLayoutSize sizes.
        if (otherLoginLayout != null) {
            updateLayoutSize();
        }
    }

    // Tablet only. The widget is normally sized at affiliate size times DeviceUtils.scale, or
    // times 1.3 in landscape for a non-HBO affiliate when wide screen is allowed. Example: 400x300
    // at 1.3 gives 520x390.
    private void updateLayoutSize() {
        // On phones the method changes nothing.
        if (AppSettings.getInstance().isTablet()) {
            float scaleFactor = DeviceUtils.scale;

            // scale up the size of login dialog only if it is landscape,
            // the affiliate is not HBO and wide screen is allowed
            if (DeviceUtils.isLandscape()
                    && !"HBO".equals(UserSession.getInstance().getAffiliate().code)
                    && AppSettings.getInstance().isWideScreenAllowed()) {
                scaleFactor = 1.3f;
            }

            // Width and height come from the session affiliate; a zero in either one makes the fit
            // test below fail.
            int webWidth = UserSession.getInstance().getAffiliate().width;
            int webHeight = UserSession.getInstance().getAffiliate().height;

            int scaledWebWidth = (int) (webWidth * scaleFactor);
            int scaledWebHeight = (int) (webHeight * scaleFactor);

            int layoutMaxWidth;
            int layoutMaxHeight;
            // Tests scaleFactor, not landscape, so a DeviceUtils.scale of 1.3 or more is capped
            // too. The caps are 550x500 times DeviceUtils.scale; at scale 2.0 that is 1100x1000.
            if (scaleFactor >= 1.3f) {
                layoutMaxWidth = (int) (550.0f * DeviceUtils.scale);
                layoutMaxHeight = (int) (500.0f * DeviceUtils.scale);
                scaledWebWidth = (scaledWebWidth <= layoutMaxWidth) ? scaledWebWidth : layoutMaxWidth;
                scaledWebHeight = (scaledWebHeight <= layoutMaxHeight) ? scaledWebHeight : layoutMaxHeight;
            }

            // The root's left plus right padding is added to both the width and the height in the
            // fit test.
            int horizontalPadding = getRootView().getPaddingLeft() + getRootView().getPaddingRight();

            // Example: 400x300 at scale 1.0, padding 40, screen 1280x800; 440 <= 1280 and 340 <=
            // 800, so the widget is 400x300 and the link is 400 wide. With a zero size or a size
            // that does not fit, the link spans the parent instead.
            if (webWidth != 0
                    && webHeight != 0
                    && (scaledWebWidth + horizontalPadding <= DeviceUtils.screenWidth)
                    && (scaledWebHeight + horizontalPadding <= DeviceUtils.screenHeight)) {
                chooseProviderText.setLayoutParams(new LinearLayout.LayoutParams(scaledWebWidth,
                        LayoutParams.WRAP_CONTENT));
                signInWidget.setLayoutParams(new LinearLayout.LayoutParams(scaledWebWidth, scaledWebHeight));
            } else {
                // webview's size is unknown or doesn't fit in screen
                chooseProviderText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                
                // This branch keeps the raw, unscaled height. When both values are zero the
                // 465x265 dp default is used, and when only the width is non-zero both dimensions
                // wrap their content.
                if (webHeight != 0) {
                    // keep the given height
                    signInWidget.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            webHeight));
                } else if(webWidth == 0) {                	
                	//set default values if WxH = 0
                    int defaultWidth = DeviceUtils.dpToPx(465);
                    int defaultHeight = DeviceUtils.dpToPx(265);
                    signInWidget.setLayoutParams(new LinearLayout.LayoutParams(defaultWidth, defaultHeight));

                } else {
                    // no height given, adjust by content
                    signInWidget.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
            }

            // The alternate panel is 560 px times the same scale factor, for example 728 at 1.3,
            // and falls back to wrapping its content when that is wider than the screen.
            int otherWidth = (int) (560 * scaleFactor);

            if (otherWidth <= DeviceUtils.screenWidth) {
                otherLoginLayout.setLayoutParams(new LinearLayout.LayoutParams(otherWidth,
                        LayoutParams.WRAP_CONTENT));
            } else {
                otherLoginLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
        }
        
    }

    // Reached from onLoginRequested: VIP users open the VIP phone screen, and everyone else goes
    // to the inherited startSignInFlow.
    private void onVipSignInClicked() {
        if (AppSettings.getInstance().isVipUser()) {
            launchVipSignIn();
        } else {
            startSignInFlow();
        }
    }

    private void launchVipSignIn() {
        String provider = UserSession.getInstance().getAffiliate().provider;
        // A null provider is passed as an empty string, and this view closes right after the
        // screen is opened.
        PhoneNavigator.openPhoneScreen(getContext(), 24,
                provider == null ? "" : provider);
        close();
    }

    private void showLoginError() {
        // Posting through the handler shows the toast on the handler's thread, whatever thread
        // calls this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getContext().getString(R.string.login_error), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    // Starts from the PageMetrics page key. Non-VIP users on the settings page get "Settings", on
    // a detail page they get section|title|subtitle (for example "Series|Show|Episode 1"), and on
    // a product info page they get the selected item's title when an item is selected. Every other
    // case keeps the key.
    private String getMetricsPageName() {
        String pageName = PageMetrics.getPageKey();
        if (!AppSettings.getInstance().isVipUser()) {
            // get the pageName for various cases for non-vip
            if (AppState.getInstance().currentPage == AppState.PageType.SettingsPage) {
                pageName = "Settings";
            } else if (AppState.getInstance().currentPage == AppState.PageType.DetailPage) {
                pageName = AppState.getInstance().detailSection + "|" + AppState.getInstance().detailTitle + "|"
                        + AppState.getInstance().detailSubtitle;
            } else if (AppState.getInstance().currentPage == AppState.PageType.ProductInfoPage) {
                ContentItem itemSelected = UserSession.getInstance().getSelectedItem();
                if (itemSelected != null) {
                    pageName = itemSelected.getTitle();
                }
            }
        }

        return pageName;
    }

    /*
     * (non-Javadoc)
     * @see com.taldelin.support.views.SignInWidget.WebClientListener#
     * onLoginRequested()
     */
    @Override
    public void onLoginRequested() {
        onVipSignInClicked();
    }

    /*
     * (non-Javadoc)
     * @see com.taldelin.support.views.SignInWidget.WebClientListener#
     * onSignInError(java.lang.String, java.lang.String)
     */
    @Override
    public void onSignInError(String title, String message) {
        // getContext() must be a FragmentActivity, or this cast throws.
        ActionRunner r = new ActionRunner((FragmentActivity) getContext(), dialogListener);

        // When both texts are null the view closes with no dialog. Otherwise a missing title
        // becomes the error string and a missing message reuses the title, so a title "Expired"
        // with no message shows "Expired" twice.
        if (title == null && message == null) {
            close();
        } else {
            if (title == null) {
                r.setTitle(getContext().getString(R.string.error));
            } else {
                r.setTitle(title);
            }

            if (message == null) {
                r.setMessage(title);
            } else {
                r.setMessage(message);
            }

            // login error dialog
            r.run(23);
        }
    }

    // Serves both the error dialog and the success dialog. Dismissing always closes this view and
    // cancelling does nothing. Confirming the success dialog as a VIP user clears the VIP session
    // and token and opens the account page without closing; every other confirm closes.
    private ActionListener dialogListener = new ActionListener() {
        @Override
        public void onActionCancelled(int which) {}

        @Override
        public void onActionDismissed(int which) {
            close();
        }

        @Override
        public void onActionConfirmed(int which, View additionalInfo) {
            // login success dialog
            if (which == 21) {
                if (AppSettings.getInstance().isVipUser()) {
                    AppSettings.getInstance().setVipSession(false);
                    AppSettings.getInstance().setVipToken(null);
                    AccountNavigator.openAccountPage(getLoginActivity());
                } else {
                    close();
                }
            } else {
                close();
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * com.taldelin.support.views.SignInWidget.WebClientListener#onSignInStarted
     * ()
     */
    @Override
    public void onSignInStarted() {
        // Pending HTTP calls are cancelled first so an earlier request cannot answer this sign-in.
        // The progress bar and the profile request then run on the handler's thread.
        HttpClient.cancelAll();
        handler.post(new Runnable() {
            @Override
            public void run() {
                signInWidget.setProgressBarVisibility(View.VISIBLE);
                fetchAccountInfo();
            }
        });
    }

    // get the allowed ratings and other account options
    private void fetchAccountInfo() {
        // The reply arrives in onResponse or onError through this callback.
        UserProfileRequest mAiRequest = new UserProfileRequest();
        mAiRequest.setCallback(this);
        ServiceManager.getInstance().submit(mAiRequest);
    }

    /*
     * (non-Javadoc)
     * @see com.taldelin.support.views.SignInWidget.WebClientListener#
     * onRegisterClicked()
     */
    @Override
    public void onRegisterClicked() {
        // Pending calls are cancelled, and the reorder flag brings an existing Registration
        // activity to the front instead of stacking a new one before this view closes.
        HttpClient.cancelAll();
        final Intent intent = new Intent(getContext(), Registration.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
        close();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.taldelin.support.views.SignInWidget.WebClientListener#onRetrySignIn()
     */
    @Override
    public void onRetrySignIn() {
        // Unlike onSignInStarted, the retry refetches directly, without posting and without
        // showing the progress bar.
        HttpClient.cancelAll();
        fetchAccountInfo();
    }

    @Override
    public void onResponse(ServiceResponse response) {
        // Only the account info type is handled; a reply of any other type is ignored and leaves
        // the view open.
        switch (response.getType()) {
        // account info response
        case 38:
            ProfileResponse loginResponse = (ProfileResponse) response;
            AccountInfo accountInfo = loginResponse.getAccountInfo();
            // The account info is stored before branching because handleResult and
            // isPrivacyPolicyOutdated read it back from the session.
            UserSession.getInstance().setAccountInfo(accountInfo);
            // The status is compared without regard to case. A pending verification opens
            // Registration with a "loginType" extra instead of finishing login.
            if (accountInfo.getStatus().equalsIgnoreCase("Verification Pending")) {
                Intent intent = new Intent(getContext(), Registration.class);
                intent.putExtra("loginType", "loginUserVerification");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(intent);
                close();
            } else if (AppSettings.getInstance().shouldSkipRegistration()) {
                // Skipping registration goes through onRegisterClicked, which cancels HTTP calls,
                // opens Registration and closes.
                onRegisterClicked();
                close();
            } else {
                // The logged-in flag is set here only when the account has no session token;
                // loadInBackground sets it again for every path that reaches it.
                if (accountInfo.getSessionToken() == null) {
                    AppSettings.getInstance().setLoggedIn(true);
                }
                runPostLoginTasks();
            }
            break;
        }
    }

    @Override
    public void onError(ServiceResponse response) {
        showLoginError();
        // A failed profile request clears the logged-in flag and closes the view, and the toast is
        // posted separately.
        AppSettings.getInstance().setLoggedIn(false);
        close();
    }

    private void runPostLoginTasks() {
        // onPreExecute shows the progress bar, loadInBackground runs on a worker thread, and
        // handleResult runs from onPostExecute back on the main thread, so all view changes happen
        // in the pre and post steps.
        AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // show the progress dialog
                signInWidget.setProgressBarVisibility(View.VISIBLE);
            }

            // Steps run in this order: privacy acceptance is cleared, the affiliate logo is
            // downloaded under "AffiliateLogo" when one is set, a session event is submitted, the
            // user is marked logged in and the app navigates home. For non-VIP users it then also
            // reloads config, clears caches, resets navigation, notifies the watch list and
            // broadcasts an action-bar reload.
            protected Boolean loadInBackground(Void... params) {
                // clear the privacy acceptance
                AppSettings.getInstance().setPrivacyAccepted(false);

                if (UserSession.getInstance().getAffiliate() != null
                        && UserSession.getInstance().getAffiliate().logoUrl != null) {
                    ImageDownloader imageDownloader = new ImageDownloader();
                    imageDownloader.download(UserSession.getInstance().getAffiliate().logoUrl,
                            "AffiliateLogo");
                }
                SessionEvent sessionEvent = new SessionEvent();
                ServiceManager.getInstance().submit(sessionEvent);
                AppSettings.getInstance().setLoggedIn(true);
               
                AppNavigator.navigateHome(getContext());

                if (!AppSettings.getInstance().isVipUser()) {
                    new ConfigLoader().load();
                    AppState.getInstance().clearCache();
                    AppState.getInstance().resetNavigation();
                    WatchListManager.getInstance().onComplete();
                    HBOApplication.getBroadcastManager().sendBroadcast(
                            new Intent("com.taldelin.intent.reloadActionBar"));
                }
                return false;
            }

            // Checks run in order. An outdated privacy policy opens the re-accept page and closes
            // the view. An unregistered account opens the account page for VIP users, or else
            // hides the progress bar, and then closes. A registered account gets the success
            // dialog. Page metrics are tracked in every case afterwards.
            protected void handleResult(Boolean result) {
                super.onPostExecute(result);
                if (isPrivacyPolicyOutdated()) {
                    Intent acceptPolicy = new Intent(getLoginActivity(),
                            ReAcceptPrivacyPolicyAndTerms.class);
                    getLoginActivity().startActivity(acceptPolicy);
                    close();
                } else {
                    // Reads the account info stored by onResponse.
                    if (!UserSession.getInstance().getAccountInfo().isRegistered()) {
                        if (AppSettings.getInstance().isVipUser()) {
                            AccountNavigator.openAccountPage(getContext());
                        } else {
                            signInWidget.setProgressBarVisibility(View.GONE);
                        }
                        close();
                    } else {
                        ActionRunner r = new ActionRunner(getLoginActivity(), dialogListener);
                        // login success dialog
                        r.run(21);
                        
                        // On tablets this view is hidden while the success dialog is shown; the
                        // dialog's listener then decides whether to close.
                        if (AppSettings.getInstance().isTablet()) {
                            setVisibility(View.GONE);
                        }
                    }

                }
                // send metrics
                PageMetrics.trackPage(getMetricsPageName());
            }
        };

        loginTask.execute();
    }

    /**
     * @return true if the saved privacy policy version differs from the account's version
     */
    private boolean isPrivacyPolicyOutdated() {
        // Always false in the affiliate flow or when no version is saved. The comparison ignores
        // case, and a null account version counts as different: saved "2.0" against "2.1" is
        // outdated, while "v2" against "V2" is not.
        boolean isPrivacyOutDated = false;
        if (!AppSettings.getInstance().isAffiliateFlow()) {
            String current_privacy_version = AppSettings.getInstance().getPrivacyVersion();
            if (!TextUtils.isEmpty(current_privacy_version)) {
                String update_privacy_version = UserSession.getInstance().getAccountInfo().getPrivacyVersion();

                if (!current_privacy_version.equalsIgnoreCase(update_privacy_version)) {
                    // privacy has been updated
                    isPrivacyOutDated = true;
                }
            }
        }
        return isPrivacyOutDated;
    }

    private String getVIPLoginPageUrl() {
        // The application context lets this run from click listeners and callbacks without
        // depending on this view's context.
        Context context = HBOApplication.getAppContext();
        HashMap<String, String> params = new HashMap<>();
        params.put("RelayState", "hbogomobile://");
        UrlBuilder b = new UrlBuilder();
        // The builder is set to secure before building the sign-in path with its RelayState
        // parameter.
        b.setSecure(true);
        return b.build(context.getString(R.string.path_signin), params);
    }

    // track provider selection for the current provider
    private void trackProviderSelection() {
        // Both page type and page name are the sign-up string. The action name is filled with the
        // AffiliateUtils provider name.
        Bundle metricsData = new Bundle();
        metricsData.putString(
                "Metrics_ActionName",
                String.format(getContext().getString(R.string.m_provider_selection),
                        com.taldelin.login.AffiliateUtils.getProviderName()));
        metricsData.putString("Metrics_PageType", getContext().getString(R.string.m_sign_up));
        metricsData.putString("Metrics_PageName", getContext().getString(R.string.m_sign_up));
        // This one call logs the action name, page type and page name together.
        MetricsTracker.logAction(metricsData);
    }
}
