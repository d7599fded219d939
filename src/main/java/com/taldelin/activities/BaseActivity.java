/*
 * Subclasses load a ContentItem, then call the bind steps that place the player, asset info,
 * credits and related titles into their containers through fragment transactions. While resumed,
 * the page passes the full-screen flag of each layout broadcast to updateVideoLayout. Load
 * failures go through showError, whose listener retries, leaves for the kids page, or closes. Once
 * a product loads, the page reports analytics and stores its launch request as page state.
 */
package com.taldelin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.MAXGo.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.http.HttpRequester;
import com.taldelin.fragments.AssetInfoLargeFragment;
import com.taldelin.fragments.CreditsFragment;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppState;
import com.taldelin.support.activity.HostActivity;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.deeplink.RequestParams;
import com.taldelin.support.model.AccountInfo2;
import com.taldelin.tablet.adapters.EpisodeAdapter;
import com.taldelin.videoplayer.VideoPlayerFragment;
import com.taldelin.videoplayer.playback.PlaybackMetricsReporter;

/**
 * Base of the product page: a product loaded by key, shown as a video (VideoPlayerFragment in
 * videoLayout), its asset info and credits. The player's full-screen broadcasts switch the page
 * layout. Extras read here: productTKey, and from deep links video_tKey, video_type, video_lang.
 */
public abstract class BaseActivity extends HBOActionBarActivity implements HostActivity {

	protected ProgressBar progressBar;
	protected RelativeLayout videoLayout;
	protected RelativeLayout assetInfoContainer;
	protected RelativeLayout relatedContentInfoContainer;
	protected RelativeLayout creditsInfoContainer;
	/**
	 * The last full-screen value received from the layout broadcast; false until one arrives.
	 */
	protected boolean isFullScreen;
	/**
	 * bindVideo copies this into the player's PLAY_VIDEO argument, so it must be set before
	 * bindVideo first runs; later calls keep the first player.
	 */
	protected boolean playVideo;
	protected String urlToLoad;
	protected ContentItem product;
	protected MediaController mediaController;
	/**
	 * Holds the state that onProductLoaded pushes. This class can read PageState's private params
	 * because PageState is nested in it.
	 */
	protected PageState appStateManager = new PageState();

	/**
	 * Null until bindVideo creates the player. While it is null, bindVideo creates one, and
	 * stopPlayback and isShowing do nothing.
	 */
	private VideoPlayerFragment videoFragment;

	private final BroadcastReceiver videoLayoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isFullScreen = intent.getBooleanExtra("video_layout_fullscreen", false);
			updateVideoLayout(isFullScreen);
		}
	};

	private final ActionListener errorListener = new ActionListener() {
		@Override
		public void onActionConfirmed(int id, View view) {
			// Confirming retries the load only for alert 3. Confirming any other alert, such as
			// 30, opens the kids page and closes this one.
			if (id == 3) {
				loadProduct();
			} else {
				launchKidsPage();
				finish();
			}
		}

		// Cancelling any alert closes the page.
		@Override
		public void onActionCancelled(int id) {
			finish();
		}
	};

	/** Loads the product named by the intent; its result comes back to the subclass. */
	protected abstract void loadProduct();

	/** Lays the video box out for the page's current full-screen state. */
	protected abstract void updateVideoLayout(boolean playInProduct);

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so layout broadcasts are handled only
		// while the page is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(videoLayoutReceiver,
				new IntentFilter("com.taldelin.intent.updateVideoLayout"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(videoLayoutReceiver);
	}

	/** A page with video gets a media controller for the volume keys. */
	protected void setHasVideo(boolean hasVideo) {
		// Turning video off drops the controller, so code that uses mediaController must check it
		// for null.
		mediaController = hasVideo ? new MediaController() : null;
	}

	/**
	 * actionBar may be null, and then the toolbar methods do nothing.
	 */
	protected void hideToolbar() {
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	protected void showToolbar() {
		if (actionBar != null) {
			actionBar.show();
		}
	}

	protected void setPageTitle(String title) {
		if (actionBar != null) {
			setActionBarTitle(title);
		}
	}

	protected String buildProductUrl(String productTKey) {
		// A null or empty key gives null instead of a URL. Example: key "abc" fills
		// path_product_info with the base URL and "abc", and the URL is built from that with no
		// extra params.
		if (TextUtils.isEmpty(productTKey)) {
			return null;
		}
		return new HttpRequester().buildRequestUrl(
				String.format(getString(R.string.path_product_info), HttpRequester.getBaseUrl(), productTKey), null);
	}

	/**
	 * Reports the page load (with a deep link's campaign value) and keeps this product page as the
	 * page state a restart reopens.
	 */
	protected void onProductLoaded() {
		new PlaybackMetricsReporter(this).reportPageLoad();
		RequestParams params = new RequestParams();
		params.setType(0);
		// Uses the intent's productTKey rather than product, so the saved state names the key the
		// page was opened with.
		params.put("productTKey", getIntent().getStringExtra("productTKey"));
		// prepareState's result replaces the stored params, and that same object is pushed, so
		// getStateInfo serializes what was pushed.
		appStateManager.params = Analytics.getInstance().prepareState(params);
		Analytics.getInstance().pushState(appStateManager.params);
	}

	/** A deep link may name the audio language the product plays in. */
	protected void bindProduct() {
		// Needs product to be set already; a missing or empty extra keeps the product's own
		// language.
		String language = getIntent().getStringExtra("video_lang");
		if (!TextUtils.isEmpty(language)) {
			product.audioLanguage = language;
		}
	}

	/**
	 * Hosts the player once; on later calls (a rotation) the running player is kept. Deep links may
	 * name the video and its type; a free video plays without sign-in, as does the one a guest plays
	 * from the card in the category the account's "FC" value names.
	 */
	protected void bindVideo() {
		if (videoFragment != null) {
			return;
		}
		String videoType = getIntent().getStringExtra("video_type");
		Bundle arguments = new Bundle();
		arguments.putBoolean(VideoPlayerFragment.PLAY_VIDEO, playVideo);
		String guestPageType = AccountInfo2.getInstance().getValue("FC");
		// && binds tighter than ||. A video_type equal to c_video_type_free, ignoring case, sets
		// the flag even when playVideo is false. Otherwise the flag needs playVideo, a non-null FC
		// value, and that value equal to the current category ignoring case.
		arguments.putBoolean(VideoPlayerFragment.PLAY_VIDEO_TYPE, getString(R.string.c_video_type_free).equalsIgnoreCase(videoType)
				|| playVideo && guestPageType != null && guestPageType.equalsIgnoreCase(AppState.getInstance().currentCategory));
		arguments.putString(VideoPlayerFragment.VIDEO_TKEY, getIntent().getStringExtra("video_tKey"));
		arguments.putString(VideoPlayerFragment.VIDEO_TYPE, videoType);
		// Falls back to product.image when no preferred image is set.
		arguments.putString(VideoPlayerFragment.VIDEO_ASSET_IMAGE, product.preferredImage != null ? product.preferredImage : product.image);
		videoFragment = new VideoPlayerFragment();
		videoFragment.setArguments(arguments);
		showFragment(videoLayout, videoFragment);
	}

	protected void bindAssetInfo() {
		showFragment(assetInfoContainer, new AssetInfoLargeFragment());
	}

	/** Related content is bound last, so the page's content is then ready. */
	protected void bindRelatedContent() {
		if (hasRelatedContent()) {
			showRelatedContent();
		}
		// Runs whether or not related titles exist, so each bindRelatedContent call reaches
		// onContentReady once.
		onContentReady();
	}

	protected void showCredits() {
		showFragment(creditsInfoContainer, new CreditsFragment());
	}

	/** Whether the product names related titles. */
	protected boolean hasRelatedContent() {
		// A null list and an empty list both count as none. showRelatedContent is then skipped,
		// and the panel keeps what it held.
		return product.relatedContent != null && !product.relatedContent.isEmpty();
	}

	/** Lists the related titles in their panel as the series page lists episodes; a tap opens the title's card. */
	protected void showRelatedContent() {
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		EpisodeAdapter adapter = new EpisodeAdapter(this, product.relatedContent);
		// Every row is built at once with no view to reuse, so the whole list is inflated however
		// long it is.
		for (int i = 0; i < adapter.getCount(); i++) {
			list.addView(adapter.getView(i, null, list));
		}
		// Clearing first stops a second call from stacking a new list under the old one.
		relatedContentInfoContainer.removeAllViews();
		relatedContentInfoContainer.addView(list);
	}

	/** Called once the page's content is bound. */
	protected void onContentReady() {
	}

	protected void stopPlayback() {
		if (videoFragment != null) {
			videoFragment.stopPlayback();
		}
	}

	/** Shows alert 3 (no network: retry or leave) or 30 (the product could not be loaded). */
	protected void showError(int alertId) {
		new ActionRunner(this, errorListener).run(alertId);
	}

	/** After an audio language switch the video stops, so that the next play uses the new language. */
	@Override
	public void refreshPage() {
		stopPlayback();
	}

	private void showFragment(View container, Fragment fragment) {
		// A subclass whose layout has no such container passes null, and that fragment is then not
		// shown.
		if (container != null) {
			// replace swaps out whatever the container held. commitAllowingStateLoss lets a load
			// that ends after the state was saved still show its fragment without throwing, but
			// the change may be lost if the activity is recreated.
			getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
		}
	}

	/** Volume keys of a page with video; it counts as showing while the video plays. */
	protected class MediaController {
		/**
		 * Looked up once, when setHasVideo creates the controller.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		/**
		 * Both volume keys change the music stream and show the system volume panel.
		 */
		public void volumeUp() {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}

		public void volumeDown() {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}

		public boolean isShowing() {
			return videoFragment != null && videoFragment.isPlayingNow();
		}
	}

	/** The page's launch request, saved so that a restart can reopen this product. */
	protected static class PageState {
		/**
		 * Starts as an empty request, so getStateInfo called before onProductLoaded serializes no
		 * product.
		 */
		private RequestParams params = new RequestParams();

		public String getStateInfo() {
			return params.serialize();
		}
	}
}
