/*
 * Shows a product as a card over the previous screen, with a preview video area plus Play, Info,
 * Preview and watchlist buttons, sized for large or other layouts, and finishes when a touch lands
 * on the root layout around the card. onCreate reads the launching intent's extras, builds the
 * layout, adds a VideoPlayerFragment to the preview area, and adds AssetInfoLargeFragment either
 * at once or after a product info load. Button clicks open ProductInfoActivity, send guests to
 * LoginActivity for a result, load product info to play a preview, or toggle the watchlist entry.
 * A local broadcast, registered from onResume to onPause, switches the preview area between card
 * size and full screen. onResume also records page state in AppState and logs page metrics built
 * from the card's content.
 */
package com.taldelin.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.AppContainer;
import com.taldelin.cast.CastManager;
import com.taldelin.core.ConnectionState;
import com.taldelin.core.http.HttpRequester;
import com.taldelin.fragments.AssetInfoLargeFragment;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.support.AppState;
import com.taldelin.support.AppSettings;
import com.taldelin.support.model.AccountInfo2;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.activity.HostActivity;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.watchlist.ProductInfoLoader;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.tablet.playback.PlayerState;
import com.taldelin.util.DeviceUtils;
import com.taldelin.videoplayer.VideoPlayerFragment;

/**
 * The activity is its own click listener for the four card buttons, which onClick tells apart by
 * view id.
 */
@SuppressLint("Registered")
public class ProductInfoCardActivity extends FragmentActivity implements View.OnClickListener, HostActivity {
	/**
	 * Selects which side getLayoutSize and getLayoutSizeDefault compute.
	 */
	private enum LayoutDimension {
		WIDTH,
		HEIGHT
	}

	/**
	 * Simple class name, passed to DeviceUtils.refreshDisplayMetrics on configuration change and
	 * on destroy.
	 */
	private final String tag = getClass().getSimpleName();

	private int loadFromPosition;
	private String pageFrom;
	/**
	 * Content item of the card; when null, the card shows only the enlarged preview and asset info
	 * with the buttons hidden, and most click paths need it to be set.
	 */
	private ContentItem featureInfo;
	/**
	 * Package the card belongs to; it supplies fallback images and metrics titles and is forwarded
	 * to DetailPageActivity when the card is opened away from the home page.
	 */
	private PackageItem sectionContent;
	/**
	 * The VideoPlayerFragment in previewVideoLayout, cast back to VideoPlayerFragment wherever
	 * playback is controlled.
	 */
	private Fragment videoFragment;

	private RelativeLayout contentLayout, watchlistLayout, assetDetailLayout;
	private LinearLayout playLayout, previewLayout, infoLayout, assetButtonsLayout;
	private LinearLayout previewVideoLayout;

	/**
	 * Request codes for LoginActivity, telling onActivityResult which button the guest pressed
	 * before logging in.
	 */
	private final int addWatchlistRequestCode = 1908, playRequestCode = 1909;
	/**
	 * Created in onCreate but registered only in onResume and unregistered in onPause, so
	 * full-screen changes apply only while the card is in the foreground.
	 */
	private VideoLayoutReceiver videoLayoutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionState.getInstance().prepareWindow(getWindow());
		ConnectionState.getInstance().configureWindow(getWindow());

		setContentView(R.layout.product_info_card);
		// Sets DeviceUtils.scaleFactor from the current screen before the layout sizes below are
		// computed.
		updateScaleFactor();

		videoLayoutReceiver = new VideoLayoutReceiver();
		Bundle extras = getIntent().getExtras();
		// Without extras the card has nothing to show and finishes at once.
		if (extras != null) {
			loadFromPosition = extras.getInt("loadFromPosition");
			pageFrom = extras.getString("pageFrom");
			// Both items arrive as Serializable extras and either may be absent; whether
			// featureInfo is set decides between the button card and the package-only card.
			sectionContent = (PackageItem) extras.getSerializable("com.taldelin.data.sectionContent");
			featureInfo = (ContentItem) extras.getSerializable("com.taldelin.data.featureInfo");

			assetDetailLayout = (RelativeLayout) findViewById(R.id.assetdetailRelativeLayout);
			previewVideoLayout = (LinearLayout) findViewById(R.id.previewVideoLayout);
			watchlistLayout = (RelativeLayout) findViewById(R.id.addtowatchlist);

			// The watchlist button's label and icon show whether the item's offering is already
			// listed; with no featureInfo it shows the add state.
			if (featureInfo != null && WatchListManager.getInstance().containsOffering(featureInfo.offeringKey)) {
				TextView textView = (TextView) watchlistLayout.findViewById(R.id.textView);
				textView.setText(HBOApplication.getAppContext()
						.getString(R.string.remove_from_watchlist));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
			} else {
				TextView textView = (TextView) watchlistLayout.findViewById(R.id.textView);
				textView.setText(HBOApplication.getAppContext()
						.getString(R.string.add_to_watchlist));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
			}
			watchlistLayout.setOnClickListener(this);

			infoLayout = (LinearLayout) findViewById(R.id.info);
			playLayout = (LinearLayout) findViewById(R.id.play);
			previewLayout = (LinearLayout) findViewById(R.id.preview);
			assetButtonsLayout = (LinearLayout) findViewById(R.id.assetButtonsLayout);

			contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

			playLayout.setOnClickListener(this);
			infoLayout.setOnClickListener(this);
			previewLayout.setOnClickListener(this);

			// An empty listener makes the card clickable, so touches on the card are consumed
			// there and never reach the root's touch listener below.
			contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			((View) contentLayout.getParent()).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only touches outside the card reach this listener; ACTION_DOWN on the root
					// layout closes the card, and returning true consumes every such event.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							if (v.getId() == R.id.rootlayout) {
								finish();
							}
					}

					return true;
				}
			});

			// Button card: the preview uses the smaller size, and the buttons sit beside the
			// preview on large layouts or below it otherwise.
			if (featureInfo != null) {
				RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams(getLayoutSizeDefault(LayoutDimension.WIDTH, false),
						getLayoutSizeDefault(LayoutDimension.HEIGHT, false));
				rootParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				contentLayout.setLayoutParams(rootParam);
				// The card gets 15dp padding on all sides; setFullscreen removes it and later
				// restores the same value.
				int padding = DeviceUtils.dpToPx(15);
				contentLayout.setPadding(padding, padding, padding, padding);

				RelativeLayout.LayoutParams rl_LayoutParam = new RelativeLayout.LayoutParams(getLayoutSize(LayoutDimension.WIDTH, false),
						getLayoutSize(LayoutDimension.HEIGHT, false));
				// Example: on a large layout the preview gets dpToPx(321) by dpToPx(183); on other
				// layouts dpToPx(522) by dpToPx(293).
				previewVideoLayout.setLayoutParams(rl_LayoutParam);

				RelativeLayout.LayoutParams rl_AssetBtnLayoutParam;
				// Large layout: a vertical column of 200dp-wide buttons to the right of the
				// preview, each with a 5dp bottom margin.
				if (AppSettings.getInstance().isLargeLayout()) {
					rl_AssetBtnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl_AssetBtnLayoutParam.addRule(RelativeLayout.RIGHT_OF, previewVideoLayout.getId());
					assetButtonsLayout.setOrientation(LinearLayout.VERTICAL);
					assetButtonsLayout.setPadding(DeviceUtils.dpToPx(20), 0, 0, 0);

					// One LayoutParams object is shared by all four buttons, so any change to it
					// reaches each of them.
					LinearLayout.LayoutParams llLayoutParam = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(200),
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					llLayoutParam.bottomMargin = DeviceUtils.dpToPx(5);

					padding = DeviceUtils.dpToPx(10);
					playLayout.setLayoutParams(llLayoutParam);
					playLayout.setPadding(padding, padding, padding, padding);
					playLayout.requestLayout();

					infoLayout.setLayoutParams(llLayoutParam);
					infoLayout.setPadding(padding, padding, padding, padding);
					infoLayout.requestLayout();

					previewLayout.setLayoutParams(llLayoutParam);
					previewLayout.setPadding(padding, padding, padding, padding);
					previewLayout.requestLayout();

					watchlistLayout.setLayoutParams(llLayoutParam);
					watchlistLayout.setPadding(padding, padding, padding, padding);
					watchlistLayout.requestLayout();
				} else {
					// Other layouts: a horizontal row under the preview and right-aligned with it,
					// where weight 1 gives each button an equal share of the width.
					rl_AssetBtnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl_AssetBtnLayoutParam.topMargin = DeviceUtils.dpToPx(10);
					rl_AssetBtnLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, previewVideoLayout.getId());
					rl_AssetBtnLayoutParam.addRule(RelativeLayout.BELOW, previewVideoLayout.getId());
					assetButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams llLayoutParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					llLayoutParam.rightMargin = DeviceUtils.dpToPx(2);
					llLayoutParam.weight = 1.0f;

					padding = DeviceUtils.dpToPx(10);
					playLayout.setLayoutParams(llLayoutParam);
					playLayout.setPadding(padding, padding, padding, padding);

					infoLayout.setLayoutParams(llLayoutParam);
					infoLayout.setPadding(padding, padding, padding, padding);

					previewLayout.setLayoutParams(llLayoutParam);
					previewLayout.setPadding(padding, padding, padding, padding);

					// The weight is changed on the params object already set on play, info and
					// preview, so with a compact layout and a preview all four buttons end up with
					// weight 0; the watchlist button also loses one pixel of top and bottom
					// padding.
					if (AppSettings.getInstance().isCompactLayout() && featureInfo.hasPreview) {
						llLayoutParam.weight = 0.0f;
						watchlistLayout.setPadding(padding, padding - 1, padding, padding - 1);
					} else {
						watchlistLayout.setPadding(padding, padding, padding, padding);
					}

					watchlistLayout.setLayoutParams(llLayoutParam);
				}

				assetButtonsLayout.setLayoutParams(rl_AssetBtnLayoutParam);

				// The Preview button appears only for items with a preview, so the preview click
				// path always has featureInfo set.
				if (featureInfo.hasPreview) {
					previewLayout.setVisibility(View.VISIBLE);
				} else {
					previewLayout.setVisibility(View.GONE);
				}
			} else {
				// The package-only card is shown only over the home page; from any other page the
				// package opens in DetailPageActivity and this card finishes without adding
				// fragments.
				if (AppState.getInstance().currentPage != AppState.PageType.HomePage) {
					Intent intent = new Intent(getApplicationContext(), DetailPageActivity.class);
					intent.putExtra("com.taldelin.data.sectionContent", sectionContent);
					startActivity(intent);
					finish();
					return;
				}

				// Package-only card: the preview takes the larger size, for example dpToPx(400) by
				// dpToPx(227) on large layouts, and the button row is hidden.
				RelativeLayout.LayoutParams rl_LayoutParam = new RelativeLayout.LayoutParams(getLayoutSizeDefault(LayoutDimension.WIDTH, true),
						getLayoutSizeDefault(LayoutDimension.HEIGHT, true));
				rl_LayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				contentLayout.setLayoutParams(rl_LayoutParam);
				int padding = DeviceUtils.dpToPx(15);
				contentLayout.setPadding(padding, padding, padding, padding);

				RelativeLayout.LayoutParams rl_PrevVideoLayoutParam = new RelativeLayout.LayoutParams(getLayoutSize(LayoutDimension.WIDTH, true),
						getLayoutSize(LayoutDimension.HEIGHT, true));
				previewVideoLayout.setLayoutParams(rl_PrevVideoLayoutParam);

				assetButtonsLayout.setVisibility(View.GONE);
			}

			// The preview fragment is added on every path that reaches here; the asset info
			// fragment follows either at once or from assetInfoListener.
			addVideoPlayerFragment();
			// The asset info fragment receives the intent extras unchanged. It shows the session's
			// current product, so a title card adds it once its product is loaded.
			if (featureInfo != null && featureInfo.tKey != null) {
				// The product info URL is the path_product_info format filled with the base URL
				// and the item's tKey.
				new ProductInfoLoader().load(new HttpRequester().buildRequestUrl(String.format(getString(R.string.path_product_info),
						HttpRequester.getBaseUrl(), featureInfo.tKey), null), assetInfoListener);
			} else {
				// Without a tKey there is nothing to load, so the fragment is added straight away.
				addAssetInfoFragment(getIntent().getExtras());
			}
		} else {
			finish();
		}
	}

	/**
	 * Listens through LocalBroadcastManager for the updateVideoLayout action, which
	 * VideoLayoutReceiver turns into a setFullscreen call.
	 */
	private void registerVideoLayoutReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.taldelin.intent.updateVideoLayout");
		LocalBroadcastManager.getInstance(this).registerReceiver(videoLayoutReceiver,
				intentFilter);
	}

	private void unregisterVideoLayoutReceiver() {
		if (videoLayoutReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(videoLayoutReceiver);
		}
	}

	/**
	 * Add VideoPlayerFragment for Asset Preview
	 */
	private void addVideoPlayerFragment() {
		// The player's still image is the package's XL image unless it is empty or contains
		// "default", then the package's regular image, then the item's own image; for example, an
		// XL URL containing "default" falls back to imageUrl.
		String image = null;
		// Check if image exists for product
		if (sectionContent != null) {
			if (!TextUtils.isEmpty(sectionContent.imageXlUrl)
					&& !sectionContent.imageXlUrl.contains("default"))
				image = sectionContent.imageXlUrl;
			else if (!TextUtils.isEmpty(sectionContent.imageUrl))
				image = sectionContent.imageUrl;
		}

		// If not, check if feature info has a available image
		if (image == null && featureInfo != null
				&& !TextUtils.isEmpty(featureInfo.imageUrl)) {
			image = featureInfo.imageUrl;
		}

		Bundle player_bundle = new Bundle();
		player_bundle.putBoolean("HidePlayButton", true);

		if (!TextUtils.isEmpty(image)) {
			player_bundle.putString("VideoAssetImage", image);
		}

		if (featureInfo != null) {
			player_bundle.putString("VideoTkey", featureInfo.videoTKey);
			player_bundle.putBoolean("PLAY_VIDEO_TYPE", featureInfo.hasPreview);
		}
		player_bundle.putBoolean("FullScreenPreview", true);

		FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();
		// Kept in videoFragment so clicks, focus changes, refreshPage and onDestroy all drive the
		// same player.
		videoFragment = new VideoPlayerFragment();
		videoFragment.setArguments(player_bundle);
		fmTransaction.add(previewVideoLayout.getId(),
				videoFragment).commit();
	}

	/**
	 * Puts AssetInfoLargeFragment in the detail area with the given bundle;
	 * commitAllowingStateLoss lets this run from a load callback after the activity state has been
	 * saved.
	 */
	private void addAssetInfoFragment(Bundle bundle) {
		FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();
		Fragment assetInfoFragment = new AssetInfoLargeFragment();
		assetInfoFragment.setArguments(bundle);
		fmTransaction.add(assetDetailLayout.getId(), assetInfoFragment).commitAllowingStateLoss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerVideoLayoutReceiver();
		// Clickability is restored on every return, because play and watchlist clicks disable
		// their buttons to block repeat taps, for example before LoginActivity opens.
		if (watchlistLayout != null) {
			watchlistLayout.setClickable(true);
		}
		if (playLayout != null) {
			playLayout.setClickable(true);
		}

		// Set page state
		AppState.getInstance().previousPage = AppState.getInstance().currentPage;
		// previousPage was just copied from currentPage, so buildMetricsPageName below still sees
		// the page the card was opened from.
		AppState.getInstance().currentPage = AppState.PageType.ProductInfoCardPage;

		// Metrics
		sendPageMetrics();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterVideoLayoutReceiver();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Display metrics are refreshed first, and the scale factor is then recomputed from them.
		DeviceUtils.refreshDisplayMetrics(getApplicationContext(), tag);
		updateScaleFactor();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Repeats the guest's watchlist tap once LoginActivity returns and the user is logged
			// in; resultCode is not consulted.
			case addWatchlistRequestCode: {
				if (AppSettings.getInstance().isLoggedIn()) {
					WatchListManager.getInstance().toggleItem(featureInfo, watchlistLayout);
				}
			}
			break;
			// Repeats Play after login by opening ProductInfoActivity with playback requested.
			case playRequestCode: {
				if (AppSettings.getInstance().isLoggedIn() && featureInfo != null) {
					openProductInfoFragment(true);
				}
			}
			break;
		}

	}

	/**
	 * On tablets only: scaleFactor becomes 1 when the screen fits within 600x1024 in portrait or
	 * 1024x600 in landscape, 1.3 for larger screens on large layouts, and stays unchanged
	 * otherwise. Example: a 1280x800 landscape screen on a large layout gets 1.3.
	 */
	private void updateScaleFactor() {
		if (DeviceUtils.isTablet()) {
			if (!DeviceUtils.isLandscape) {
				if (DeviceUtils.screenWidth <= 600 && DeviceUtils.screenHeight <= 1024) {
					DeviceUtils.scaleFactor = 1;
				} else {
					if (AppSettings.getInstance().isLargeLayout()) {
						DeviceUtils.scaleFactor = 1.3f;
					}
				}
			} else {
				if (DeviceUtils.isLandscape) {
					if (DeviceUtils.screenWidth <= 1024 && DeviceUtils.screenHeight <= 600) {
						DeviceUtils.scaleFactor = 1;
					} else {
						if (AppSettings.getInstance().isLargeLayout()) {
							DeviceUtils.scaleFactor = 1.3f;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The preview player is stopped before super.onDestroy tears down the fragments.
		if (featureInfo != null && videoFragment != null) {
			((VideoPlayerFragment) videoFragment).stopPlayback();
		}
		super.onDestroy();

		// Display metrics are refreshed again and PlayerState.isActive is cleared once the card is
		// gone.
		DeviceUtils.refreshDisplayMetrics(getApplicationContext(), tag);
		PlayerState.isActive = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play: {
				// Disabled at once so a double tap cannot start two activities; onResume enables
				// it again.
				playLayout.setClickable(false);
				// A guest may play without logging in only when the current category equals the
				// account's FC value, ignoring case; any other guest goes to LoginActivity under
				// playRequestCode.
				String guestPageType = AccountInfo2.getInstance().getValue("FC");

				if (!AppSettings.getInstance().isLoggedIn() && !(AppState.getInstance().currentCategory != null
						&& AppState.getInstance().currentCategory.equalsIgnoreCase(guestPageType))) {
					// guest user:
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("loginType", "loginUser");
					intent.putExtra("loginResult", 1000);
					intent.putExtra("ButtonType", "Play");
					if (featureInfo != null && featureInfo.title != null) {
						intent.putExtra("ButtonTypeVidName", featureInfo.title);
					}
					startActivityForResult(intent, playRequestCode);

				} else {
					openProductInfoFragment(true);
				}
			}
			break;
			case R.id.preview: {
				// If video player is already playing, do nothing and just
				// return
				if (((VideoPlayerFragment) videoFragment).isPlayingNow()) {
					return;
				}

				// The tKey is needed to build the product info URL; without it the tap does
				// nothing.
				if (featureInfo.tKey != null) {
					// Fetch product info, then play the preview
					String product_url = new HttpRequester().buildRequestUrl(
							String.format(getString(R.string.path_product_info), HttpRequester.getBaseUrl(),
									featureInfo.tKey), null);
					// previewListener starts the English preview once this load succeeds.
					new ProductInfoLoader().load(product_url, previewListener);
				}
			}

			break;
			case R.id.info: {
				openProductInfoFragment(false);
			}

			break;
			case R.id.addtowatchlist: {
				// The button is disabled first; a visible progress bar means an earlier toggle is
				// still running, so this tap is dropped.
				watchlistLayout.setClickable(false);
				if (watchlistLayout.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
					return;
				}

				// Logged-in users toggle straight away; guests go to LoginActivity, and
				// onActivityResult repeats the toggle after login.
				if (AppSettings.getInstance().isLoggedIn()) {
					watchlistLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

					// packageImageUrl is filled in before toggleItem, so the entry carries an
					// image.
					fillMissingImageUrl();

					WatchListManager.getInstance().toggleItem(featureInfo, watchlistLayout);

					// Track watchlist button (only if item isn't already in watchlist)
					if (!WatchListManager.getInstance().containsOffering(featureInfo.offeringKey)) {
						sendWatchlistMetrics();
					}
				} else {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("loginType", "loginUser");
					intent.putExtra("loginResult", 1000);
					intent.putExtra("ButtonType", "Add to Watchlist");
					if (featureInfo != null && featureInfo.title != null) {
						intent.putExtra("ButtonTypeVidName", featureInfo.title);
					}
					startActivityForResult(intent, addWatchlistRequestCode);
				}
			}

			break;
			default:
				break;
		}

	}

	/**
	 * Preview area size in pixels: large layouts use 400x227 dp for the package-only card
	 * (fullscreen true) and 321x183 dp for the button card; other layouts use 522x293 dp in both
	 * cases. Example: HEIGHT with fullscreen false on a large layout returns dpToPx(183).
	 */
	private int getLayoutSize(LayoutDimension layoutDimension, boolean fullscreen) {
		int layoutSize = -1;

		switch (layoutDimension) {
			case WIDTH:
				if (AppSettings.getInstance().isLargeLayout()) {
					layoutSize = fullscreen ? DeviceUtils.dpToPx(400) : DeviceUtils.dpToPx(321);
				} else {
					layoutSize = DeviceUtils.dpToPx(522);
				}
				break;
			case HEIGHT:
				if (AppSettings.getInstance().isLargeLayout()) {
					layoutSize = fullscreen ? DeviceUtils.dpToPx(227) : DeviceUtils.dpToPx(183);
				} else {
					layoutSize = DeviceUtils.dpToPx(293);
				}
				break;
		}

		return layoutSize;
	}

	private int getLayoutSizeDefault(LayoutDimension layoutDimension, boolean fullscreen) {
		int layoutSize = ViewGroup.LayoutParams.WRAP_CONTENT;

		switch (layoutDimension) {
			case WIDTH:
				if (AppSettings.getInstance().isLargeLayout() && fullscreen) {
				}
				break;
			case HEIGHT:
				if (AppSettings.getInstance().isLargeLayout() && fullscreen) {
				}
				break;
			default:
				layoutSize = -1;
				break;
		}

		return layoutSize;
	}

	/**
	 * Writes packageImageUrl only while it is still null, from the package's XL image or, when
	 * that is null, its regular image, so a value the item already has is kept.
	 */
	private void fillMissingImageUrl() {
		if (featureInfo != null) {
			if (featureInfo.packageImageUrl == null && sectionContent != null) {
				// Fill in packageImageUrl to featureInfo
				if (sectionContent.imageXlUrl != null) {
					featureInfo.packageImageUrl = sectionContent.imageXlUrl;
				} else {
					featureInfo.packageImageUrl = sectionContent.imageUrl;
				}
			}
		}
	}

	/**
	 * Turns the updateVideoLayout broadcast into setFullscreen; a missing video_layout_fullscreen
	 * extra counts as false and restores the card size.
	 */
	private class VideoLayoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again, ignoring case, on top of the IntentFilter.
			if (intent.getAction().equalsIgnoreCase("com.taldelin.intent.updateVideoLayout")) {
				setFullscreen(intent.getBooleanExtra("video_layout_fullscreen", false));
			}
		}
	}

	/**
	 * The page type is the current category; the asset title is series|title when the item has a
	 * series title, else the item title, else the package title. Example: series S and title T
	 * give S|T.
	 */
	private void sendPageMetrics() {
		Bundle map = new Bundle();
		map.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		map.putString("Metrics_PageName", buildMetricsPageName());

		if (featureInfo != null && !TextUtils.isEmpty(featureInfo.title)) {
			if (TextUtils.isEmpty(featureInfo.seriesTitle))
				map.putString("Metrics_AssetTitle", featureInfo.title);
			else
				map.putString("Metrics_AssetTitle", featureInfo.seriesTitle + "|" + featureInfo.title);

			map.putString("Metrics_VideoTitle", featureInfo.title);
		} else if (sectionContent != null && !TextUtils.isEmpty(sectionContent.title)) {
			map.putString("Metrics_AssetTitle", sectionContent.title);
		}

		MetricsTracker.logPage(map);
	}

	/**
	 * Starts from PageMetrics.getPageKey(). For an item with a series title the key is replaced by
	 * category|series and, when a season title exists, extended with the season part and the
	 * episode part. From a detail page it appends the detail page name, title and card label;
	 * otherwise it appends title and label only when the title is non-empty.
	 */
	private String buildMetricsPageName() {
		String pageTitle = "";

		if (featureInfo != null) {
			// The title is the item's title, or parentTitle|title for a package that has a parent
			// title.
			pageTitle += featureInfo.title;
		} else if (sectionContent != null) {
			if (sectionContent.parentTitle != null && sectionContent.parentTitle.length() > 0) {
				pageTitle += sectionContent.parentTitle + "|";
			}
			pageTitle += sectionContent.title;
		}

		String actualPageName = PageMetrics.getPageKey();

		// Example with category C, series S, a season title X that contains the season string,
		// episode 3 and title T: C|S|X|E 3-T|D, where E and D are the episode_short and
		// m_detail_card strings; a season title without the season string is replaced by the
		// all-episodes string.
		if (featureInfo != null && featureInfo.seriesTitle != null) {
			actualPageName = AppState.getInstance().currentCategory + "|" + featureInfo.seriesTitle;

			if (featureInfo != null && featureInfo.seasonTitle != null) {
				actualPageName +=
						featureInfo.seasonTitle.contains(getString(R.string.season)) ? "|"
								+ featureInfo.seasonTitle : "|"
								+ getString(R.string.m_all_episodes);
				actualPageName += "|" + getString(R.string.episode_short)
						+ " " + featureInfo.episodeNumber + "-" + pageTitle + "|"
						+ getString(R.string.m_detail_card);
			}
		} else if (AppState.getInstance().previousPage == AppState.PageType.DetailPage) {
			actualPageName += "|" + AppState.getInstance().detailPageName
					+ "|" + pageTitle + "|"
					+ getString(R.string.m_detail_card);
		} else {
			if (pageTitle.length() > 0)
				actualPageName += "|" + pageTitle + "|"
						+ getString(R.string.m_detail_card);
		}

		return actualPageName;
	}

	/**
	 * Reports a watchlist add with the item's tKey and the same page name the page view used.
	 */
	private void sendWatchlistMetrics() {
		Bundle map = new Bundle();
		map.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		map.putString("Metrics_PageSubType", getString(R.string.m_detail_card));
		map.putString("Metrics_AssetTkey", featureInfo.tKey);
		map.putString("Metrics_PageName", buildMetricsPageName());

		MetricsTracker.trackAddToWatchlist(map);
	}

	@SuppressLint("InlinedApi")
	private void setFullscreen(boolean fullscreen) {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		// The preview's current params are edited in place and set back at the end, which makes
		// the preview lay out again. Full screen fills the parent, clears the padding, turns the
		// card and root black and sets FLAG_FULLSCREEN; otherwise the button-card size,
		// backgrounds and 15dp padding return.
		RelativeLayout.LayoutParams rl_LayoutParam = (RelativeLayout.LayoutParams) previewVideoLayout.getLayoutParams();

		if (fullscreen) {
			rl_LayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			rl_LayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;

			contentLayout.setBackgroundResource(R.drawable.black);
			contentLayout.setPadding(0, 0, 0, 0);
			rootLayout.setBackgroundResource(R.drawable.black);
			rootLayout.setPadding(0, 0, 0, 0);

			// Set full screen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			rl_LayoutParam.width = getLayoutSize(LayoutDimension.WIDTH, false);
			rl_LayoutParam.height = getLayoutSize(LayoutDimension.HEIGHT, false);

			contentLayout.setBackgroundResource(R.drawable.listview_gradient);
			int padding = DeviceUtils.dpToPx(15);
			contentLayout.setPadding(padding, padding, padding, padding);
			rootLayout.setBackgroundResource(R.drawable.translucent_background);
			rootLayout.setPadding(padding, padding, padding, padding);
		}

		previewVideoLayout.setLayoutParams(rl_LayoutParam);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// If chromecast is playing then no need to do the following
		if (!CastManager.getInstance().isCasting()) {
			// While not casting, losing focus pauses a playing preview and regaining focus calls
			// resumePreroll.
			VideoPlayerFragment fragment = (VideoPlayerFragment) videoFragment;
			if (fragment != null) {
				if (!hasFocus && fragment.isPlayingNow()) {
					fragment.togglePause();
				} else if (hasFocus) {
					fragment.resumePreroll();
				}
			}

			super.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * Opens ProductInfoActivity for the item's tKey with the full video type, asking it to start
	 * playback when isPlaying is true, then finishes this card; without featureInfo nothing
	 * happens.
	 */
	private void openProductInfoFragment(boolean isPlaying) {
		if (featureInfo != null) {
			Intent intent = new Intent(getApplicationContext(), ProductInfoActivity.class);
			intent.putExtra("PLAY_VIDEO", isPlaying);
			intent.putExtra("PLAY_VIDEO_TYPE", getString(R.string.c_video_type_full));
			intent.putExtra("productTKey", featureInfo.tKey);
			intent.putExtra("pageTitle", featureInfo.title);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * On success the preview tKey is read from AppContainer's productInfo, which the preceding
	 * product info load is used for.
	 */
	private final ProductInfoLoader.LoadCallback previewListener = new ProductInfoLoader.LoadCallback() {
		@Override
		public void onError() {
			// A load error shows the check-connection toast, and a failure reported with a status
			// code shows the failed-to-play toast.
			Toast.makeText(getApplicationContext(),
					getString(R.string.check_your_internet_connection),
					Toast.LENGTH_SHORT)
					.show();
		}

		@SuppressLint("NewApi")
		@Override
		public void onSuccess() {
			// isDestroyed exists only from API 17, so older devices check isFinishing alone; a
			// callback arriving after the card has closed is ignored.
			boolean isDestroyGood = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? !isDestroyed() : true;
			if ((isDestroyGood) && !isFinishing()) {
				((VideoPlayerFragment) videoFragment).playPreview(AppContainer.getInstance().getData().productInfo.englishPreview.tKey);
			}
		}

		@Override
		public void onFailure(int statusCode, Bundle extras) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.failed_to_play_video), Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * Adds the asset info once the card's product is loaded, also while another screen covers the
	 * card. A failed load leaves it out and tells the user as a failed preview load does.
	 */
	private final ProductInfoLoader.LoadCallback assetInfoListener = new ProductInfoLoader.LoadCallback() {
		@Override
		public void onError() {
			// Both failure paths reuse previewListener's toasts.
			previewListener.onError();
		}

		@Override
		public void onSuccess() {
			if (!isFinishing()) {
				// The extras are read from the intent again, so the fragment gets the same bundle
				// as when it is added directly in onCreate.
				addAssetInfoFragment(getIntent().getExtras());
			}
		}

		@Override
		public void onFailure(int statusCode, Bundle extras) {
			previewListener.onFailure(statusCode, extras);
		}
	};

	/**
	 * After an audio language switch in the asset info the preview stops, so that the next play
	 * uses the new language.
	 */
	@Override
	public void refreshPage() {
		((VideoPlayerFragment) videoFragment).stopPlayback();
	}
}
