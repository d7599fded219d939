/*
 * Shows a product's detail page: a fresh create inflates the page, builds a content hierarchy
 * beside or below the video area depending on orientation, and starts an asynchronous load from a
 * URL built from the intent's product key. A successful load binds the product to the video, asset
 * info and related-content areas and shows credits, while errors hide the spinner and show an
 * error. Rotation rebuilds the container and rebinds the already loaded product without reloading
 * it. Related-content and credits tabs are wired only in portrait and are configured in updateTabs
 * once content is ready, and volume keys are routed to the media controller or cast handling.
 */
package com.taldelin.tablet;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.activities.BaseActivity;
import com.taldelin.cast.CastSessionManager;
import com.taldelin.cast.KeyEventHandler;
import com.taldelin.core.ActivityHelper;
import com.taldelin.data.UserSession;
import com.taldelin.login.CardSizes;
import com.taldelin.util.DeviceUtils;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.tablet.watchlist.ProductInfoLoader;

public class ProductInfoActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = "ProductInfoFragmentActivity";
    public static final int REQUEST_CODE_PRODUCT_INFO = 1001;

    private RelativeLayout contentContainer;
    private RelativeLayout relatedContentContainer;
    private LinearLayout tabLayout;
    private TextView relatedContentTab;
    private TextView creditsTab;

    /**
     * Created only when loadProduct builds a non-empty URL, so it stays null otherwise and
     * onDestroy must check it before cancelling.
     */
    private ProductInfoLoader productLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasVideo(true);

        // A restored instance is never rebuilt from the bundle; analytics are reset and the
        // activity closes itself instead.
        if (null != savedInstanceState) {
            Analytics.getInstance().reset();
            finish();
        } else {
            // Order matters: views must be found before setupContainer reads contentContainer and
            // videoLayout, and loadProduct needs progressBar for its spinner.
            setContentView(R.layout.product_info_page);
            findViews();
            setupContainer();
            loadProduct();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending load so its callback does not keep working for an activity that is
        // gone.
        if (productLoader != null) {
            productLoader.cancel();
        }
    }

    private void findViews() {
        contentContainer = (RelativeLayout) findViewById(R.id.contentLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        relatedContentContainer = (RelativeLayout) findViewById(R.id.relatedContentLayout);
    }

    private void setupContainer() {
        // Guards against a rebuild that happens before the initial view lookup.
        if (contentContainer == null) {
            findViews();
        }

        // Earlier added views are cleared before the new hierarchy is added
        LayoutInflater layoutInflater = LayoutInflater
                .from(this.getApplicationContext());
        contentContainer.removeAllViews();

        // Based on screen orientation change ScrollView hierarchy
        ScrollView scrollViewHierarchy;
        // The container's params are changed in place, so each branch clears the other
        // orientation's rule with anchor 0; without that, a rule from before a rotation would
        // remain alongside the new one.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer
                .getLayoutParams();

        if (DeviceUtils.isLandscape) {
            scrollViewHierarchy = (ScrollView) layoutInflater.inflate(
                    R.layout.product_info_container_land, contentContainer,
                    false);

            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, videoLayout.getId());
            // Landscape shows related content in its own side layout, while portrait hides it and
            // relies on the tabs in the inflated hierarchy.
            relatedContentContainer.setVisibility(View.VISIBLE);
        } else {
            scrollViewHierarchy = (ScrollView) layoutInflater.inflate(
                    R.layout.product_info_container_potrait, contentContainer,
                    false);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.BELOW, videoLayout.getId());
            relatedContentContainer.setVisibility(View.GONE);
        }
        contentContainer.setLayoutParams(layoutParams);
        contentContainer.addView(scrollViewHierarchy);

        // These lookups must follow addView because the views live in the newly inflated
        // hierarchy; repeating them on every rebuild keeps the fields off views that
        // removeAllViews discarded.
        assetInfoContainer = (RelativeLayout) findViewById(R.id.assetInfoContainer);

        tabLayout = (LinearLayout) findViewById(R.id.tabLayout);
        // The tab bar stays hidden until updateTabs reveals it; findViewById returns null when the
        // inflated layout lacks the view.
        if (null != tabLayout) {
            tabLayout.setVisibility(View.GONE);
        }
        relatedContentTab = (TextView) findViewById(R.id.relatedContentTab);

        // creditsTab is looked up and the tab listeners are set only in portrait, and updateTabs
        // checks the orientation before touching creditsTab.
        if (!DeviceUtils.isLandscape) {
            relatedContentTab.setOnClickListener(this);
            creditsTab = (TextView) findViewById(R.id.creditsTab);
            creditsTab.setOnClickListener(this);
        }
        relatedContentInfoContainer = (RelativeLayout) findViewById(R.id.relatedContentContainer);
        creditsInfoContainer = (RelativeLayout) findViewById(R.id.creditsInfoContainer);

        // Resizes the video area to suit the rebuilt layout and the current full-screen state.
        updateVideoLayout(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Metrics are refreshed before the container is rebuilt, since the layout code reads
        // DeviceUtils.isLandscape and screenWidth.
        DeviceUtils.refreshDisplayMetrics(getApplicationContext(), TAG);
        // Rebinding is needed because removeAllViews dropped the views that displayed the product;
        // the product itself is not fetched again.
        setupContainer();
        bindVideo();
        bindAssetInfo();
        bindRelatedContent();
    }

    @Override
    protected void updateVideoLayout(final boolean playInProduct) {

        // Full screen fills the parent on a black background with the toolbar hidden; otherwise
        // the size comes from getAssetImageSize, whose -1 equals MATCH_PARENT.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoLayout
                .getLayoutParams();

        if (isFullScreen) {
            hideToolbar();
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            findViewById(R.id.rootLayout).setBackgroundResource(R.drawable.black);
            videoLayout.setLayoutParams(layoutParams);

        } else {
            showToolbar();

            layoutParams.width = getAssetImageSize(CardSizes.ImageDimension.WIDTH);
            layoutParams.height = getAssetImageSize(CardSizes.ImageDimension.HEIGHT);

            findViewById(R.id.rootLayout).setBackgroundResource(R.drawable.listview_gradient);

            videoLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().currentPage = AppState.PageType.ProductInfoPage;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // AppState writes into outState and returns the bundle that then carries the state info
        // and is handed to super.
        Bundle bundle = AppState.getInstance().saveState(outState);
        bundle.putString("statemgmt_app_state_info", appStateManager.getStateInfo());

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        // Both branches stop playback first; in full screen, back then shows credits instead of
        // leaving the page.
        if (isFullScreen) {
            stopPlayback();
            showCredits();

        } else {
            stopPlayback();
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Non-volume keys, or any key with no media controller, go to default dispatch. With no
        // cast session a volume key changes local volume and is consumed only while the controller
        // is showing. With a cast session the flag starts true, turns false if the cast dialog is
        // showing, and KeyEventHandler gives the final result.
        boolean isDone = false;
        final int keyCode = event.getKeyCode();
        // Volume keys go to the media controller unless a cast session is
        // connected
        if (mediaController != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (!CastSessionManager.getInstance().isConnected()) {
                        mediaController.volumeUp();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!CastSessionManager.getInstance().isConnected()) {
                        mediaController.volumeDown();
                    }
                    break;
                default:
                    return super.dispatchKeyEvent(event);
            }

            isDone = true;
            if (CastSessionManager.getInstance().isConnected()) {
                if (CastSessionManager.getInstance().isDialogShowing()) {
                    isDone = false;
                }
                isDone = KeyEventHandler.handleVolumeKey(event, isDone);
            } else if (!mediaController.isShowing()) {
                isDone = false;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return isDone;
    }

    /**
     * Returns the width or height for the asset image, or -1 where no fixed
     * size applies.
     */
    private int getAssetImageSize(CardSizes.ImageDimension dimension) {
        // -1 is the value of LayoutParams.MATCH_PARENT, so every case left at -1 makes that
        // dimension fill its parent.
        int result = -1;

        switch (dimension) {
            case WIDTH:
                if (AppSettings.getInstance().isSmallScreen()) {
                    result = -1;
                } else if (DeviceUtils.isLandscape) {
                    // Example: screenWidth 1920 gives 1920 / 1.80 = 1066.67, truncated to 1066 px;
                    // portrait on a large screen keeps -1.
                    result = (int) (DeviceUtils.screenWidth / 1.80);
                }
                break;

            case HEIGHT:
                if (AppSettings.getInstance().isSmallScreen()) {
                    if (DeviceUtils.isLandscape) {
                        result = -1;
                    } else {
                        // Small portrait screens get a fixed 200 dp height converted to pixels.
                        result = (DeviceUtils.dpToPx(200));
                    }
                } else {
                    if (DeviceUtils.isLandscape) {
                        // Multiplying before the integer division keeps precision: a width of 1920
                        // gives 19200 / 32 = 600 px.
                        result = ((DeviceUtils.screenWidth * 10) / 32);
                    } else {
                        // A 16:9 height for the full portrait width: a width of 1200 gives 10800 /
                        // 16 = 675 px.
                        result = ((DeviceUtils.screenWidth * 9) / 16);
                    }
                }
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Selecting a tab shows its container and hides the other's, draws the chosen tab white on
        // the selected background, and resets the other to the unselected color with no
        // background.
        switch (view.getId()) {
            case R.id.relatedContentTab:
                relatedContentInfoContainer.setVisibility(View.VISIBLE);
                creditsInfoContainer.setVisibility(View.GONE);

                relatedContentTab.setTextColor(Color.WHITE);
                relatedContentTab
                        .setBackgroundResource(R.drawable.navigationbar_selected);
                creditsTab.setTextColor(ContextCompat.getColor(this, R.color.tab_unselected));
                creditsTab.setBackgroundResource(0);
                showRelatedContent();
                break;

            case R.id.creditsTab:
                relatedContentInfoContainer.setVisibility(View.GONE);
                creditsInfoContainer.setVisibility(View.VISIBLE);

                creditsTab.setTextColor(Color.WHITE);
                creditsTab
                        .setBackgroundResource(R.drawable.navigationbar_selected);
                relatedContentTab.setTextColor(ContextCompat.getColor(this, R.color.tab_unselected));
                relatedContentTab.setBackgroundResource(0);
                showCredits();
            default:
                break;
        }
    }

    /**
     * onError and onFailure both hide the spinner and differ only in the code passed to showError.
     */
    private ProductInfoLoader.LoadCallback loadCallback = new ProductInfoLoader.LoadCallback() {
        @Override
        public void onError() {
            progressBar.setVisibility(View.GONE);
            showError(3);
        }

        @SuppressLint("NewApi")
        @Override
        public void onSuccess() {
            // The callback carries no data, so the product is taken from UserSession's current
            // item.
            product = UserSession.getInstance().getCurrentItem();
            onProductLoaded();
            // isDestroyed exists only from API 17, so older devices check only isFinishing;
            // binding is skipped for a closing activity, though onProductLoaded has already run.
            if ((Build.VERSION.SDK_INT < 17 || !isDestroyed())
                    && !isFinishing()) {
                ActivityHelper.configure(ProductInfoActivity.this, product.metadata);
                bindProduct();
                bindVideo();
                bindAssetInfo();
                bindRelatedContent();
                showCredits();
            }
        }

        @Override
        public void onFailure(int statusCode, Bundle metaData) {
            progressBar.setVisibility(View.GONE);
            showError(30);
        }
    };

    /**
     * Only null is checked, so a credit field holding an empty value still counts as a credit.
     */
    public boolean hasCredits() {
        return null != product && (null != product.director || null != product.cast
                || null != product.writer || null != product.producer
                || null != product.executiveProducer || null != product.creator);
    }

    private void updateTabs() {
        // Nothing happens before a product is loaded.
        if (null == product) {
            return;
        }

        if (!TextUtils.isEmpty(product.displayTitle)) {
            setPageTitle(product.displayTitle);
        } else {
            setPageTitle(product.title);
        }

        progressBar.setVisibility(View.GONE);

        // Without related content, portrait shows credits as a lone, non-clickable, unhighlighted
        // tab with its container open, or hides both when there are no credits. With related
        // content, portrait with credits selects the related tab and leaves credits clickable but
        // collapsed, and portrait without credits makes the related tab non-clickable.
        if (!hasRelatedContent()) {
            relatedContentTab.setVisibility(View.GONE);
            relatedContentInfoContainer.setVisibility(View.GONE);
            if (!DeviceUtils.isLandscape) {
                if (hasCredits()) {
                    creditsTab.setTextColor(Color.WHITE);
                    creditsTab.setBackgroundResource(0);
                    creditsTab.setVisibility(View.VISIBLE);
                    creditsTab.setClickable(false);
                    creditsInfoContainer.setVisibility(View.VISIBLE);
                } else {
                    creditsTab.setVisibility(View.GONE);
                    creditsInfoContainer.setVisibility(View.GONE);
                }
            }
        } else {

            if (!DeviceUtils.isLandscape) {
                if (hasCredits()) {
                    creditsTab.setClickable(true);
                    creditsTab.setVisibility(View.VISIBLE);
                    creditsInfoContainer.setVisibility(View.GONE);

                    relatedContentTab.setTextColor(Color.WHITE);
                    relatedContentTab
                            .setBackgroundResource(R.drawable.navigationbar_selected);
                    creditsTab.setTextColor(ContextCompat
                            .getColor(this, R.color.tab_unselected));
                    creditsTab.setBackgroundResource(0);
                } else {
                    relatedContentTab.setClickable(false);
                    relatedContentTab.setTextColor(Color.WHITE);
                    relatedContentTab.setBackgroundResource(0);
                    creditsTab.setVisibility(View.GONE);
                }
            }
            // In both orientations the related tab and its container are shown whenever related
            // content exists.
            relatedContentTab.setVisibility(View.VISIBLE);
            relatedContentInfoContainer.setVisibility(View.VISIBLE);
        }

        if (null != tabLayout) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        // Tabs are configured only after the base class has handled content readiness.
        updateTabs();
    }

    @Override
    protected void loadProduct() {
        // The launching intent must carry extras; productTKey selects the product and PLAY_VIDEO
        // defaults to false.
        Bundle extras = getIntent().getExtras();
        final String productKey = extras.getString("productTKey");
        playVideo = extras.getBoolean("PLAY_VIDEO", false);

        final String pageTitle = extras.getString("pageTitle");
        if (pageTitle != null) {
            setPageTitle(pageTitle);
        }

        urlToLoad = buildProductUrl(productKey);

        // An empty or null URL starts no load, leaving the spinner hidden and productLoader null.
        if (!TextUtils.isEmpty(urlToLoad)) {
            progressBar.setVisibility(View.VISIBLE);
            productLoader = new ProductInfoLoader();
            productLoader.load(urlToLoad, loadCallback);
        }
    }
}
