/*
 * Holds the tablet watch list in one shared instance: it fetches, adds and removes entries by
 * posting requests on the event bus, lays the entries out as a grid of item views after a
 * last-played tile, and lets touch drags reorder or delete them. Responses reach loadCallback,
 * which updates watchList and calls refreshView, and refreshView calls layoutItems to build
 * itemsById, positionRects and itemIds. Drags exchange grid slots inside itemsById and animate the
 * views. closeScreen turns slot order back into watchList with rebuildFromPositions and then posts
 * the whole list. The public view fields must be set before any layout runs, and clearViews drops
 * them.
 */
package com.taldelin.tablet.watchlist;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.api.AddWatchListRequest;
import com.taldelin.api.FetchWatchListRequest;
import com.taldelin.api.RemoveWatchListRequest;
import com.taldelin.api.response.AddWatchListResponse;
import com.taldelin.api.response.HttpResponse;
import com.taldelin.api.response.RemoveWatchListResponse;
import com.taldelin.api.response.WatchListResponse;
import com.taldelin.cache.ImageCache;
import com.taldelin.core.http.task.ResponseCallback;
import com.taldelin.core.service.events.EventBus;
import com.taldelin.login.DisplayUtils;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ImageLoader;
import com.taldelin.support.deeplink.FeatureInfo;
import com.taldelin.support.listeners.StateListener;
import com.taldelin.tablet.ProductInfoActivity;
import com.taldelin.tablet.TabletLayoutState;
import com.taldelin.tablet.content.ContentState;
import com.taldelin.tablet.model.WatchListSlot;
import com.taldelin.videoplayer.playback.PlaybackMetricsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class WatchListManager implements StateListener
{
	/**
	 * Event name that getInstance reports through DisplayUtils.trackEvent each time it has to
	 * create a new instance.
	 */
	private static final String TRACKING_NAME = "LoadWatchList";
	/**
	 * In portrait, computeItemSpacing multiplies this dp gap by its side-item count to get the
	 * total spacing it reserves.
	 */
	public static final int PORTRAIT_SPACING = 60;
	/**
	 * In landscape, computeItemSpacing multiplies this dp gap by its tablet-item count.
	 */
	public static final int LANDSCAPE_SPACING = 5;
	/**
	 * Grid columns in landscape on a narrow layout, counting the last-played tile. Other landscape
	 * layouts use one more.
	 */
	public static final int TABLET_COLUMNS = 4;
	/**
	 * Grid columns in portrait on a narrow layout, counting the last-played tile. Other portrait
	 * layouts use one more.
	 */
	public static final int COMPACT_COLUMNS = 2;
	public static final int SCALE_DIVISOR = 5;
	/**
	 * Starting item count in computeItemSpacing, and the column count recalculateHeight starts
	 * with before it picks a real one.
	 */
	public static final int DEFAULT_COLUMNS = 3;
	/**
	 * Used as plain zero for margins, scroll offsets, counters and the first grid position, which
	 * is reserved for the last-played tile.
	 */
	private static final int DEFAULT_POSITION = 0;

	/**
	 * Rows are placed this height minus 10 dp apart, so consecutive rows overlap by 10 dp.
	 */
	public static final int ITEM_HEIGHT_DP = 215;
	private static final int ANIMATION_DURATION_MS = 300;
	/**
	 * Pixels trimmed from each side of an item's bounds before the overlap test in onDragEvent. A
	 * drag must reach this far inside an item to move it.
	 */
	private static final int HIT_INSET = 120;
	/**
	 * Passed straight to LayoutParams, so it is a pixel height. It is applied to image containers
	 * only when useLargeLayout is set.
	 */
	public static final int IMAGE_CONTAINER_HEIGHT = 150;
	/**
	 * Item width in dp. computeItemSpacing rewrites it for the current screen, and the value is
	 * static, so every instance sees it.
	 */
	public static int itemWidthDp = 230;

	/**
	 * Snapshot of itemsById's keys in insertion order. It is rebuilt after layout, on each drag
	 * step and before a removal shift, because getIdAtPosition and findLastRowItem scan it.
	 */
	public ArrayList<Integer> itemIds;
	/**
	 * Null means the list has not been fetched yet. onComplete posts a fetch in that case, and
	 * onReset and destroy set it back to null.
	 */
	private volatile List<FeatureInfo> watchList;
	/**
	 * Set by removeDraggedItem and cleared by loadCallback on success or error, so only one drag
	 * removal is in flight at a time.
	 */
	private volatile boolean isLoading;
	private volatile static WatchListManager instance;

	/**
	 * The button that started the last add or remove. The callbacks restore it only when its id is
	 * the add-to-watchlist button.
	 */
	private RelativeLayout selectedLayout;
	public FeatureInfo lastPlayedProduct;
	private FeatureInfo selectedProduct;
	private TranslateAnimation returnAnimation;
	private TranslateAnimation swapAnimation;
	private View shiftedView;
	private Rect draggedRect;
	private ViewGroup.MarginLayoutParams dragLayoutParams;
	private ItemSlideAnimation slideAnimation;
	private boolean isScrollable;

	private int imageWidth;
	private int horizontalGap;
	/**
	 * Set by shiftRange before each animateShiftStep call: the id of the item that moves one cell.
	 */
	private int shiftedId;
	/**
	 * Set with shiftedId: the id whose current cell the shifted item moves into.
	 */
	private int targetId;
	/**
	 * Clamp limits for the dragged view's margins in container pixels, set by setDragBounds after
	 * each layout.
	 */
	private int maxX;
	private int maxY;
	private int minX;
	private int minY;
	/**
	 * Full pixel height of the grid content, taken from the last row's top plus one item height
	 * and 25 dp.
	 */
	public int contentHeight;

	public TextView emptyMessage;
	public RelativeLayout listContainer;
	public View draggedView;
	/**
	 * Id of the item being dragged, or -1 after release. animateShiftStep skips this id.
	 */
	private int draggedId = -1;
	public GestureDetector gestureDetector;
	public boolean isRefreshing;
	public boolean useLargeLayout = false;
	public boolean deleteMode;
	/**
	 * Item id to slot. The id is the item's first grid position (1 to n) and is also its view id.
	 * Swaps move bounds and position between ids, while each id keeps its product.
	 */
	public LinkedHashMap<Integer, WatchListSlot> itemsById;
	/**
	 * Destination top-left for each item that is mid-shift. ItemSlideAnimation reads it when the
	 * slide ends.
	 */
	public HashMap<Integer, Rect> targetRects;
	/**
	 * Fixed cell rectangle for each grid position, from layoutItems. rebuildFromPositions walks it
	 * in position order.
	 */
	public HashMap<Integer, Rect> positionRects;
	public ProgressBar loadingSpinner;
	public RelativeLayout placeholderLayout;
	public FrameLayout listFrame;
	public Handler handler;

	/**
	 * Passed to ImageLoader with each request. Once destroy sets it to null, image loading is
	 * skipped.
	 */
	private HashMap<String, Bitmap>	bitmapCache = new HashMap<String, Bitmap>();

	// ~ Singleton Code .......................................................................

	private WatchListManager() {
	}

	/**
	 * Creates the instance lazily on first use. After destroy clears it, the next call builds a
	 * fresh one and sends the tracking event again.
	 */
	public static WatchListManager getInstance() {
		if (instance == null) {
			// if there is no instance available... create new one
			instance = new WatchListManager();
			DisplayUtils.trackEvent(HBOApplication.getAppContext(), TRACKING_NAME);
		}

		return instance;
	}

	/**
	 * Empties the bitmap map, view references, list and last-played product, then drops the shared
	 * instance. The object still works, but getInstance will no longer return it.
	 */
	public void destroy() {
		if (instance != null) {
			if (bitmapCache != null) {
				bitmapCache.clear();
				bitmapCache = null;
			}
			
			clearViews();
			onReset();
			lastPlayedProduct = null;

			instance = null;
		}
		
	}
	
	/**
	 * Only drops references; no view is removed from its parent. With itemsById null, pending
	 * animation end handlers return without touching views.
	 */
	public void clearViews() {
		// cleanup
		if (itemsById != null) {
			itemsById.clear();
			itemsById = null;
		}

		if (targetRects != null) {
			targetRects.clear();
			targetRects = null;
		}

		loadingSpinner = null;
		returnAnimation = null;
		swapAnimation = null;
		shiftedView = null;
		listContainer = null;
		listFrame = null;
		draggedRect = null;
		dragLayoutParams = null;
		slideAnimation = null;
		contentHeight = 0;
	}

	/**
	 * Treats a list that was never fetched the same as an empty one.
	 */
	public boolean isEmpty() {
		if (watchList == null || watchList.size() == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * One callback serves fetch, add and remove. onSuccess always broadcasts an update and clears
	 * the spinner and isLoading before handling the request type; onError clears them too.
	 */
	private ResponseCallback loadCallback = new ResponseCallback() {

		@Override
		public void onSuccess(HttpResponse response) {
			broadcastUpdate();
			TextView actionBarText = null;

			// The label view is captured only for the add-to-watchlist button, so the add and
			// remove cases below can flip its text and icon.
			if (selectedLayout != null && selectedLayout.getId() == R.id.addtowatchlist) {
				actionBarText = (TextView) selectedLayout.findViewById(R.id.textView);
				selectedLayout.setClickable(true);
				selectedLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}

			if (loadingSpinner != null) {
				loadingSpinner.setVisibility(View.GONE);
			}

			isLoading = false;

			// The three cases cast the response to a fetch, an add and a remove response, in that
			// order.
			switch (response.getRequestType()) {
			case 46:

				WatchListResponse fetchResponse = (WatchListResponse) response;
				// Replaces the whole list with the fetched one and redraws it when the watch list
				// page is showing.
				watchList = fetchResponse.getWatchList();
				refreshView();
				break;
			case 47:

				String addResult = ((AddWatchListResponse) response).getStatus();

				// A status that is neither "OK" nor contains "30-52" shows the server's error
				// message. A status containing "30-52" is treated the same as OK.
				if (!addResult.equalsIgnoreCase("OK") && !addResult.contains("30-52")) {
					String errorMessage = response.getErrorMessage();
					Toast.makeText(HBOApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					if (selectedProduct != null) {
						// A copy goes in at index 0, so the new entry leads the list and is not
						// the caller's own object. When closeScreen posts a save, selectedProduct
						// is null and nothing is inserted.
						FeatureInfo copyItem = copyProduct(selectedProduct);

						if (watchList == null) {
							watchList = new java.util.ArrayList<FeatureInfo>();
						}

						watchList.add(0, copyItem);

						if (actionBarText != null) {
							actionBarText.setText(HBOApplication.getInstance().getString(R.string.remove_from_watchlist));
							actionBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
						}
					}
				}

				break;
			case 48:
				String removeResult = ((RemoveWatchListResponse) response).getStatus();

				if (removeResult.equalsIgnoreCase("OK") || removeResult.contains("30-52")) {
					// The label switches back to "add" only when the product was found in the
					// local list and removed.
					if (removeProduct(selectedProduct) && actionBarText != null) {
						actionBarText.setText(HBOApplication.getInstance().getString(R.string.add_to_watchlist));
						actionBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
					}

				} else {
					String errorMessage = response.getErrorMessage();
					Toast.makeText(HBOApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		@Override
		public void onError(HttpResponse response) {
			// A failed request ends as a successful one does: button, spinner and isLoading reset.
			if (selectedLayout != null && selectedLayout.getId() == R.id.addtowatchlist) {
				selectedLayout.setClickable(true);
				selectedLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}

			if (loadingSpinner != null) {
				loadingSpinner.setVisibility(View.GONE);
			}

			isLoading = false;

			switch (response.getRequestType()) {
			case 46:
				isRefreshing = false;
				break;
			case 47:
			case 48:
				// Error code 1 shows the no-network message; any other code shows the server error
				// message.
				if (response.getErrorCode() == 1) {
					Toast.makeText(HBOApplication.getAppContext(), HBOApplication.getAppContext().getString(R.string.no_network_message), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(HBOApplication.getAppContext(), HBOApplication.getAppContext().getString(R.string.server_communicating_error), Toast.LENGTH_SHORT)
							.show();
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * Fills the last-played tile, child 0 of listContainer. sizeLastPlayedItem runs first and sets
	 * imageWidth, which bindItem also uses for progress bars, so layoutItems calls this before
	 * binding items. With no last-played product, only the size is applied.
	 */
	public void bindLastPlayed() {
		// set up last played
		RelativeLayout lastPlayedLayout = (RelativeLayout) listContainer.findViewById(R.id.lastPlayedItemLayout);

		sizeLastPlayedItem(lastPlayedLayout);

		if (lastPlayedProduct != null) {
			lastPlayedLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the playback metrics so the next playback is reported as launched from
					// the last-played tile.
					PlaybackMetricsReporter.launchedFromLastPlayed = true;
					openProductInfo(v.getContext(), lastPlayedProduct.productTKey);
				}
			});

			if (bitmapCache != null)
			{
				String imageKey = lastPlayedProduct.imageUrl;
				// A cached bitmap is shown at once. Otherwise a spinner shows while ImageLoader
				// fills the tile, addressed as position 0.
				Bitmap bitmap = ImageCache.getInstance().getBitmap(imageKey);

				if (bitmap == null) {
					lastPlayedLayout.findViewById(R.id.childProgressBar).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().loadImage(bitmapCache, lastPlayedProduct.imageUrl, lastPlayedLayout, DEFAULT_POSITION);
				} else {
					((ImageView) lastPlayedLayout.findViewById(R.id.imageView)).setImageBitmap(bitmap);
				}
			}
			
			((TextView) lastPlayedLayout.findViewById(R.id.titleText)).setText(lastPlayedProduct.title);

			int seasonNum = lastPlayedProduct.seasonNumber;
			String seasonText = lastPlayedProduct.seasonText;
			int episodeNum = lastPlayedProduct.episodeNumber;

			// For season 2, episode 5 this builds "<season_short> 2 / <episode_short> 5".
			// seasonText is used only when seasonNumber is 0 and the text is non-empty and lacks
			// "Episodes".
			if (seasonNum > 0 || seasonText != null || episodeNum > 0) {
				StringBuilder seasonEpisodeText = new StringBuilder();

				if (seasonNum > 0) {
					seasonEpisodeText.append(HBOApplication.getAppContext().getString(R.string.season_short)).append(" ").append(seasonNum);
				} else {
					if (seasonText != null && seasonText.length() > 0 && !seasonText.contains("Episodes")) {
						seasonEpisodeText.append(HBOApplication.getAppContext().getString(R.string.season_short)).append(" ").append(seasonText);
					}
				}

				if (episodeNum > 0) {
					if (seasonEpisodeText.length() > 0) {
						seasonEpisodeText.append(" / ");
					}

					seasonEpisodeText.append(HBOApplication.getAppContext().getString(R.string.episode_short)).append(" ").append(episodeNum);
				}

				((TextView) lastPlayedLayout.findViewById(R.id.episodeText)).setText(seasonEpisodeText);
			} else {
				lastPlayedLayout.findViewById(R.id.episodeText).setVisibility(View.INVISIBLE);
			}

			// Progress is multiplied by imageWidth, so 0.25 on a 400 px image gives a 100 px bar,
			// 10 dp high. Zero or negative progress leaves the bar as inflated.
			final float lastPlayedProgress = (float) lastPlayedProduct.progress;

			if (lastPlayedProgress > 0.0f) {
				final int width = (int) (lastPlayedProgress * imageWidth);
				final int heightDp = DisplayUtils.dpToPx(10);
				View progressBar = lastPlayedLayout.findViewById(R.id.progressIndicator);
				RelativeLayout.LayoutParams progLayoutParams = new RelativeLayout.LayoutParams(width, heightDp);
				progressBar.setLayoutParams(progLayoutParams);
			}
		}
	}
	
	/**
	 * Sets the tile to one item width with a left margin of horizontalGap and a top margin of 14
	 * dp. It then derives imageWidth from the image view's layout width, capped at the item width,
	 * and sizes the progress row and time text to match.
	 */
	private void sizeLastPlayedItem(RelativeLayout lastPlayedLayout) {
		RelativeLayout.LayoutParams lastPlayedParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(itemWidthDp), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lastPlayedParams.setMargins(horizontalGap, DisplayUtils.dpToPx(14), 0, 0);
		lastPlayedLayout.setLayoutParams(lastPlayedParams);

		// set imageContainer height
		if (useLargeLayout) {
			// In the large layout the image container is given the fixed pixel height, and its
			// width follows the tile.
			RelativeLayout imageContainer = (RelativeLayout) listContainer.findViewById(R.id.imageContainer);
			RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, IMAGE_CONTAINER_HEIGHT);

			imageContainer.setLayoutParams(imageContainerParams);
		}

		// set progress widths
		imageWidth = lastPlayedLayout.findViewById(R.id.imageView).getLayoutParams().width;

		if (imageWidth > DisplayUtils.dpToPx(itemWidthDp)) {
			imageWidth = DisplayUtils.dpToPx(itemWidthDp);
		}

		RelativeLayout progressIndicatorParent = (RelativeLayout) lastPlayedLayout.findViewById(R.id.progressIndicatorParent);
		RelativeLayout.LayoutParams progressIndicatorParentParams = (RelativeLayout.LayoutParams) progressIndicatorParent.getLayoutParams();

		progressIndicatorParent.setLayoutParams(progressIndicatorParentParams);
		progressIndicatorParentParams.width = imageWidth;

		TextView timeRemainingText = (TextView) lastPlayedLayout.findViewById(R.id.lastPlayed);
		RelativeLayout.LayoutParams timeRemainingTextParams = (RelativeLayout.LayoutParams) timeRemainingText.getLayoutParams();
		timeRemainingTextParams.width = imageWidth;
		// Keeps the time-remaining text directly above the progress indicator.
		timeRemainingTextParams.addRule(RelativeLayout.ABOVE, progressIndicatorParent.getId());
		timeRemainingText.setLayoutParams(timeRemainingTextParams);
	}

	/**
	 * Applies to every child but the first, which is the last-played tile and has no delete
	 * button.
	 */
	public void setDeleteButtonsVisibility(int visibility) {
		if (watchList != null && listContainer != null && listContainer.getChildCount() > 1) {
			int childCount = listContainer.getChildCount();

			for (int childIndex = 1; childIndex < childCount; childIndex++) {// start at 1 to skip lastplayed
				listContainer.getChildAt(childIndex).findViewById(R.id.deleteButton).setVisibility(visibility);
			}
		}
	}

	/**
	 * Replaces the last-played product only when the product key differs, compared ignoring case.
	 * An update for the same product keeps the existing object.
	 */
	@Override
	public void onStateChanged(FeatureInfo asset) {
		if (lastPlayedProduct == null || !lastPlayedProduct.productTKey.equalsIgnoreCase(asset.productTKey)) {
			lastPlayedProduct = asset;
		}
	}

	/**
	 * Setting the list to null makes the next onComplete fetch it again instead of redrawing.
	 */
	@Override
	public void onReset() {
		lastPlayedProduct = null;
		
		if(watchList!=null)
		{
			watchList.clear();
			watchList = null;
		}
		
	}

	/**
	 * With no list loaded, shows the spinner (only when the watch list page is showing) and posts
	 * a fetch. loadCallback then redraws. Otherwise it redraws from the cached list straight away.
	 */
	@Override
	public void onComplete() {
		if (watchList == null)
		{
			if (AppState.getInstance().currentPage == AppState.PageType.WatchlistPage) {
				getInstance().loadingSpinner.setVisibility(View.VISIBLE);
				getInstance().isRefreshing = true;
			}

			FetchWatchListRequest request = new FetchWatchListRequest(this);
			request.setCallback(loadCallback);
			EventBus.getInstance().post(request);
		}
		else 
		{
			refreshView();
		}
	}
	
	/**
	 * Does nothing unless the watch list page is current. An empty list gets the one-row height
	 * from setListHeight(0) and the empty message; otherwise layoutItems builds the grid.
	 */
	private void refreshView() {
		if (AppState.getInstance().currentPage == AppState.PageType.WatchlistPage) {
			getInstance().loadingSpinner.setVisibility(View.GONE);
			getInstance().computeItemSpacing();
			getInstance().bindLastPlayed();

			if (!getInstance().isEmpty()) {
				getInstance().emptyMessage.setVisibility(View.GONE);
				getInstance().layoutItems(getInstance().placeholderLayout);
			} else {
				getInstance().setListHeight(0);
				getInstance().emptyMessage.setVisibility(View.VISIBLE);
			}

			getInstance().isRefreshing = false;
		}
	}

	/**
	 * Asks running video to close, opens product info for the key, then calls closeScreen. That
	 * saves the current order and finishes the activity that hosts listContainer.
	 */
	public void openProductInfo(Context context, String tKey) {
		// Close any running video playback
		HBOApplication.getBroadcastManager().sendBroadcast(new Intent("com.taldelin.intent.finishvideo"));

		Intent intent = new Intent(context, ProductInfoActivity.class);
		intent.putExtra("isFromLastPlayed", true);
		intent.putExtra("productTKey", tKey);
	
		context.startActivity(intent);
		closeScreen();
	}

	/**
	 * Local broadcast that other screens can receive to learn that the watch list changed.
	 */
	public void broadcastUpdate() {
		Intent intent = new Intent("com.taldelin.intent.watchlistupdate");
		HBOApplication.getBroadcastManager().sendBroadcast(intent);
	}

	public int getProductCount() {
		return watchList == null ? 0 : watchList.size();
	}

	/**
	 * Walks positions 1 to n in order. For each cell it finds the slot whose bounds share its
	 * top-left corner and appends that slot's product. After items 1 and 2 swap, slot id 2 holds
	 * cell 1, so its product comes first. A cell with no slot, such as a removed item's, is
	 * skipped.
	 */
	public void rebuildFromPositions() {
		if (itemsById != null) {
			watchList = new java.util.ArrayList<FeatureInfo>();

			itemIds = new ArrayList<Integer>(itemsById.keySet());

			for (int rectIndex = 1; rectIndex <= positionRects.size(); rectIndex++) {
				Rect positionRect = positionRects.get(rectIndex);

				if (positionRect != null) {
					for (int itemIndex = 0; itemIndex < itemIds.size(); itemIndex++) {
						WatchListSlot item = itemsById.get(itemIds.get(itemIndex));

						if (item.bounds.left == positionRect.left && item.bounds.top == positionRect.top) {
							watchList.add(item.product);
							break;
						}
					}
				}
			}

			logProducts();
		}
	}

	/**
	 * Shows the spinner and chooses remove or add. It removes when a product is given and either
	 * no button is given or the list already has its offering key. An add sends the keys of the
	 * whole current list plus the new one. With a null product this re-sends the list in its
	 * current order.
	 */
	public void selectProduct(FeatureInfo selectedProduct, RelativeLayout selectedLayout) {
		boolean isRemove = false;
		this.selectedProduct = selectedProduct;
		this.selectedLayout = selectedLayout;
		
		if (loadingSpinner != null) {
			loadingSpinner.bringToFront();
			loadingSpinner.setVisibility(View.VISIBLE);
		}
		if (selectedProduct != null && (selectedLayout == null || containsOffering(selectedProduct.offeringTKey))) {
			isRemove = true;
		}

		if (isRemove) {
			RemoveWatchListRequest removeRequest = new RemoveWatchListRequest(selectedProduct.offeringTKey);
			removeRequest.setCallback(loadCallback);
			EventBus.getInstance().post(removeRequest);
		} else {
			String offeringTKey = selectedProduct != null ? selectedProduct.offeringTKey : null;

			AddWatchListRequest addRequest = new AddWatchListRequest(buildOfferingKeys(offeringTKey));
			addRequest.setCallback(loadCallback);
			EventBus.getInstance().post(addRequest);
		}
	}

	/**
	 * Joins all list keys and then the new key, each preceded by "%2c" (a percent-encoded comma),
	 * and strips the leading separator. Keys A, B plus C give "A%2cB%2cC". With no list loaded,
	 * the key is returned as given, possibly null.
	 */
	private String buildOfferingKeys(String offeringTKey) {
		if (watchList != null) {
			StringBuilder offeringTKeys = new StringBuilder();

			int itemCount = watchList.size();

			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				offeringTKeys.append("%2c").append(watchList.get(itemIndex).offeringTKey);
			}

			if (offeringTKey != null) {
				offeringTKeys.append("%2c").append(offeringTKey);
			}

			if (offeringTKeys.length() >= "%2c".length()) {
				offeringTKeys.delete(0, "%2c".length());
			}

			offeringTKey = offeringTKeys.toString();
		}

		return offeringTKey;
	}

	/**
	 * Exact, case-sensitive match on offering key. Entries with a null key never match.
	 */
	public boolean containsOffering(String offeringTKey) {
		boolean status = false;

		if (watchList != null && watchList.size() > 0) {
			for (int i = 0; i < watchList.size(); i++) {
				if (watchList.get(i).offeringTKey != null && watchList.get(i).offeringTKey.equals(offeringTKey)) {
					status = true;
					break;
				}
			}
		}

		return status;
	}

	/**
	 * Removes only the first entry whose offering key matches ignoring case, and broadcasts an
	 * update when it does. It returns false when there was nothing to remove.
	 */
	private boolean removeProduct(FeatureInfo selectedProduct) {
		boolean status = false;

		if (selectedProduct != null && selectedProduct.offeringTKey != null && watchList != null && watchList.size() > 0) {
			for (int productIndex = 0; productIndex < watchList.size(); productIndex++) {
				if (selectedProduct.offeringTKey.equalsIgnoreCase(watchList.get(productIndex).offeringTKey)) {
					watchList.remove(productIndex);

					broadcastUpdate();

					status = true;
					break;
				}
			}
		}

		return status;
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	@SuppressLint("UseSparseArrays")
	public void layoutItems(View placeHolder) {
		// Spacing and the last-played tile are redone first, so itemWidthDp, horizontalGap and
		// imageWidth are current before any item is placed.
		computeItemSpacing();
		bindLastPlayed();

		// Child 0, the last-played tile, stays; all item views are rebuilt.
		if (listContainer.getChildCount() > 1) {
			listContainer.removeViews(1, listContainer.getChildCount() - 1);
		}

		itemsById = new LinkedHashMap<Integer, WatchListSlot>();
		targetRects = new HashMap<Integer, Rect>();
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
		int leftMargin = horizontalGap;
		int topMargin;
		contentHeight = DEFAULT_POSITION;
		int itemPosition = DEFAULT_POSITION;
		int maxColumns;
		AppSettings settings = AppSettings.getInstance();
		
		if (DisplayUtils.isLandscape) {
			maxColumns = settings.isNarrowLayout() ? TABLET_COLUMNS : TABLET_COLUMNS + 1;
		} else {
			maxColumns = settings.isNarrowLayout() ? COMPACT_COLUMNS : COMPACT_COLUMNS + 1;
		}

		// Rows are the ceiling of (n + 1) / columns, where the +1 is the last-played tile. With 7
		// items and 4 columns, 8 % 4 is 0, giving 0 + 2 = 2 rows. With 8 items it gives 1 + 2 = 3
		// rows.
		int rows = ((watchList.size() + 1) % maxColumns == 0) ? 0 : 1;

		rows += (watchList.size() + 1) / maxColumns;

		positionRects = new HashMap<Integer, Rect>();

		rowLoop:
		for (int row = 1; row <= rows; row++) {
			for (int column = 1; column <= maxColumns; column++) {
				// position 0 is taken by the last played item
				if (itemPosition != 0) {
					if (itemPosition > watchList.size()) {
						break rowLoop;
					}

					RelativeLayout item = inflateItemLayout(placeHolder.getContext());

					if (deleteMode) {
						item.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
					}
					
					if (bitmapCache != null)
					{
						String imageKey = getImageKey(watchList.get(itemPosition - 1));
						Bitmap bitmap = ImageCache.getInstance().getBitmap(imageKey);
		
						if (bitmap == null) {
							item.findViewById(R.id.childProgressBar).setVisibility(View.VISIBLE);
							ImageLoader.getInstance().loadImage(bitmapCache, getImageKey(watchList.get(itemPosition - 1)), item, itemPosition);
						} else {
							((ImageView) item.findViewById(R.id.imageView)).setImageBitmap(bitmap);
						}
					}

					// The margin advances before use. In row 1 it starts at the gap, so the first
					// item lands right of the tile: width 250 and gap 20 give 20 + 250 + 20 = 290.
					// Each row then resets to minus the width, so its first column gets -250 + 250
					// + 20 = 20.
					leftMargin += DisplayUtils.dpToPx(itemWidthDp) + horizontalGap;
					// Row tops step by item height minus 10 dp; the large layout uses a fixed 322
					// px minus 10 dp instead.
					topMargin = (row - 1) * (DisplayUtils.dpToPx(ITEM_HEIGHT_DP) - DisplayUtils.dpToPx(10));
					
					if (useLargeLayout) {
						topMargin = (row - 1) * (322 - DisplayUtils.dpToPx(10));
					}

					// Ends as the top of the last placed row; the row height is added after the
					// loop.
					contentHeight = topMargin;

					WatchListSlot itemSlot = new WatchListSlot();
					itemSlot.bounds = new Rect(leftMargin, topMargin, leftMargin + DisplayUtils.dpToPx(itemWidthDp), topMargin + DisplayUtils.dpToPx(ITEM_HEIGHT_DP));
					itemSlot.position = itemPosition;
					// The slot keeps its own copy of the product, so drag swaps never alter
					// watchList entries.
					itemSlot.product = copyProduct(watchList.get(itemPosition - 1));

					// The position doubles as the map key here and as the view id in bindItem.
					// findViewById(itemId) elsewhere depends on both matching.
					positionRects.put(itemPosition, itemSlot.bounds);
					itemsById.put(itemPosition, itemSlot);

					params.setMargins(leftMargin, topMargin, 0, 0);

					item.setLayoutParams(new RelativeLayout.LayoutParams(params));

					listContainer.addView(item);

					bindItem(item, itemPosition);
				}

				itemPosition++;
			}

			leftMargin = -DisplayUtils.dpToPx(itemWidthDp);
		}

		itemIds = new ArrayList<Integer>(itemsById.keySet());

		// Adds one item height and 25 dp below the last row's top, plus 360 px in the large
		// layout.
		contentHeight += DisplayUtils.dpToPx(ITEM_HEIGHT_DP) + DisplayUtils.dpToPx(25);
		
		if (useLargeLayout){
			contentHeight += 360;
		}

		// getDimension returns pixels. The compound division by 1.5 narrows back to int.
		int listHeightDp = (int) listContainer.getContext().getResources().getDimension(R.dimen.watchListRootLayoutHeight);
		if (useLargeLayout){
			listHeightDp /= 1.5;
		}
	
		// A single row gets the one-item fallback height. maxScrollY is content minus the frame
		// height in both cases and goes negative when content is shorter.
		if (rows == 1) {
			setListHeight(DEFAULT_POSITION);
			TabletLayoutState.maxScrollY = contentHeight - listHeightDp;
		} else {
			setListHeight(listHeightDp);
			TabletLayoutState.maxScrollY = contentHeight - listHeightDp;

			// if scroll is greater then max scroll.
			// if content is smaller, move up to avoid blanks
			if (listContainer.getScrollY() >= TabletLayoutState.maxScrollY) {
				listContainer.scrollTo(DEFAULT_POSITION, TabletLayoutState.maxScrollY);
			}
			
			TabletLayoutState.maxScrollY = contentHeight - listHeightDp;
		}

		// This is the only place the flag is set, and only to true. It turns on autoScroll during
		// drags once there are more than two rows.
		if (rows > 2) {
			isScrollable = true;
		}

		setDragBounds(contentHeight);
	}

	/**
	 * The argument and the heights set here are pixels. Any value below 1 is replaced by one item
	 * height plus 25 dp, and contentHeight is set to that too. The container gets contentHeight;
	 * the frame below the action bar gets the given height.
	 */
	public void setListHeight(int listHeightDp) {
		if (listHeightDp < 1) {
			listHeightDp = DisplayUtils.dpToPx(ITEM_HEIGHT_DP) + DisplayUtils.dpToPx(25);
			contentHeight = listHeightDp;
		}

		listContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentHeight));

		RelativeLayout.LayoutParams lpf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listHeightDp);
		lpf.addRule(RelativeLayout.BELOW, R.id.actionBarLayout);
		listFrame.setLayoutParams(lpf);
	}

	/**
	 * Copies field by field into a new object. The title falls back to the series name, and
	 * preferredImageUrl is copied only when set. A null source gives an empty object, never null.
	 */
	public FeatureInfo copyProduct(FeatureInfo from) {
		FeatureInfo to = new FeatureInfo();

		if (from != null) {
			to.title = from.title != null ? from.title : from.seriesName;
			to.seasonNumber = from.seasonNumber;
			to.seasonText = from.seasonText;
			to.episodeNumber = from.episodeNumber;
			to.seasonTitle = from.seasonTitle;
			to.seriesName = from.seriesName;
			if(from.preferredImageUrl != null) {
				to.preferredImageUrl = from.preferredImageUrl;
			}
			to.imageUrl = from.imageUrl;
			to.productTKey = from.productTKey;
			to.offeringTKey = from.offeringTKey;
			to.contentType = from.contentType;	
			to.progress = from.progress;
		}

		return to;
	}
	
	private RelativeLayout inflateItemLayout(Context context) {
		// Inflated with no parent, so the layout file's root parameters are dropped; layoutItems
		// sets the parameters explicitly.
		return (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.watchlist_item, null);
	}
	
	/**
	 * index is the 1-based grid position, read as watchList entry index - 1. The series name is
	 * preferred over the title as heading. Season text is shown only when season or episode number
	 * is above 0, taken from the number, else a two-character seasonText, else a seasonTitle
	 * containing the localized "season" word.
	 */
	private void bindItem(RelativeLayout layout, int index) {
		if (layout != null) {
			FeatureInfo itemProduct = watchList.get(index - 1);
			String seriesName = itemProduct.seriesName;

			TextView titleView = (TextView)layout.findViewById(R.id.titleText);
			
			if(!TextUtils.isEmpty(seriesName)) {
				titleView.setText(seriesName);
			} else {
				titleView.setText(itemProduct.title);
			}
			
			int seasonNum = itemProduct.seasonNumber;
			int episodeNum = itemProduct.episodeNumber;
			String seasonText = itemProduct.seasonText;

			if (seasonNum > 0 || episodeNum > 0) {
				StringBuilder seasonEpisodeText = new StringBuilder();
				String seasonLabel = layout.getContext().getString(R.string.season_short);
				String episodeLabel = layout.getContext().getString(R.string.episode_short);
	
				if (seasonNum > 0) {
					seasonEpisodeText.append(seasonLabel).append(" ").append(seasonNum);
				} else if(seasonText!=null) {
					if (seasonText.length() == 2) {
						seasonEpisodeText.append(seasonLabel).append(" ").append(seasonText);
					}
				} else{
					String seasonTitle = watchList.get(index - 1).seasonTitle;
					String longSeasonLabel = layout.getContext().getString(R.string.season);
					
					if (seasonTitle != null && seasonTitle.contains(longSeasonLabel)) {
						// A seasonTitle such as "Season 3" becomes "<season_short> 3" after the
						// long label is cut out and trimmed.
						seasonEpisodeText.append(seasonLabel).append(" ").append(seasonTitle.replace(longSeasonLabel, "").trim());
					}
				}
	
				if (episodeNum > 0) {
					if (seasonEpisodeText.length() > 0) {
						seasonEpisodeText.append(" / ");
					}
	
					seasonEpisodeText.append(episodeLabel).append(" ").append(episodeNum);
				}
	
				((TextView) layout.findViewById(R.id.episodeText)).setText(seasonEpisodeText);
				layout.findViewById(R.id.episodeText).setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.episodeText).setVisibility(View.INVISIBLE);
			}
	
			if (useLargeLayout) {
			    RelativeLayout imageContainer = (RelativeLayout) layout.findViewById(R.id.imageContainer);
		        RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, IMAGE_CONTAINER_HEIGHT);
		        
		        imageContainerParams.addRule(RelativeLayout.BELOW, layout.findViewById(R.id.deleteButton).getId());
		        // The -30 px top margin pulls the image container up under the delete button.
		        imageContainerParams.setMargins(0, -30, 0, 0);
		        
		        imageContainer.setLayoutParams(imageContainerParams);
			}
			
			final float watchListProgress = (float) watchList.get(index - 1).progress;

			if (watchListProgress > 0.0f) {
				final int width = (int) (watchListProgress * imageWidth);
				final int heightDp = DisplayUtils.dpToPx(10);
				View progressBar = layout.findViewById(R.id.progressIndicator);
				RelativeLayout.LayoutParams progLayoutParams = new RelativeLayout.LayoutParams(width, heightDp);

				progressBar.setLayoutParams(progLayoutParams);
			}
			

			// The view id becomes the position, which is the key layoutItems used in itemsById.
			layout.setId(index);
		}
	}

	/**
	 * Slides one item during a range shift. When the slide ends, it commits the view's margins to
	 * the top-left stored in targetRects.
	 */
	private class ItemSlideAnimation extends TranslateAnimation implements Animation.AnimationListener {

		/**
		 * View id of the slid item, also its key in itemsById and targetRects.
		 */
		private int itemId;

		public ItemSlideAnimation(int itemId, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);

			this.itemId = itemId;

			setAnimationListener(this);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The empty background task only moves the margin change to onPostExecute, which
			// Android runs on the main thread after this callback.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					return null;
				}

				@Override
				protected void onPostExecute(Void voids) {
					super.onPostExecute(voids);

					if (itemsById == null || isEmptySlot(itemsById.get(itemId))) {
						return;
					}

					// targetRects must already hold this id. animateShiftStep puts it there
					// before it starts the slide; clearViews nulls it with itemsById.
					Rect targetRect = new Rect(targetRects.get(itemId));

					dragLayoutParams = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
					dragLayoutParams.setMargins(targetRect.left, targetRect.top, 0, 0);

					View itemView = listContainer.findViewById(itemId);

					itemView.setLayoutParams(new RelativeLayout.LayoutParams(dragLayoutParams));
				}
			}.execute((Void) null);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * On move, the first event raises the view, then the view follows the finger inside the drag
	 * bounds. Once the event returns, other items under it are checked for a swap or shift. On
	 * release, the view animates to its slot's bounds, which swaps may have changed. Other actions
	 * are ignored.
	 */
	public void onDragEvent(MotionEvent event) {
		// return to previous origin
		// find nearest square and bring into line
		if (draggedView == null) {
			return;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A null tag means the view has not yet been raised in this drag. bringToFront sets
			// the tag so this runs once, and release clears it.
			if (draggedView.getTag() == null) {
				draggedId = draggedView.getId();

				bringToFront(draggedView);
			}

			// prevent from being dragged too high or too low
			int newLeft = (int) (listContainer.getScrollX() + event.getX() - draggedView.getWidth() / 2);
			int newTop = (int) (listContainer.getScrollY() + event.getY() - draggedView.getHeight() / 2);

			if (newLeft <= minX) {
				newLeft = minX;
			} else if (newLeft >= maxX) {
				newLeft = maxX;
			}

			if (newTop <= minY) {
				newTop = minY;
			} else if (newTop >= maxY) {
				newTop = maxY;
			}

			dragLayoutParams = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
			dragLayoutParams.setMargins(newLeft, newTop, 0, 0);

			draggedView.setLayoutParams(new RelativeLayout.LayoutParams(dragLayoutParams));

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					return null;
				}

				@Override
				protected void onPostExecute(Void voids) {
					super.onPostExecute(voids);

					if (itemIds != null) {
						itemIds.clear();
						itemIds = null;
					}

					// autoScroll may sleep this main-thread callback for 40 or 60 ms.
					autoScroll(draggedView.getTop());

					int index = DEFAULT_POSITION;
					int size = itemsById.size();
					itemIds = new ArrayList<Integer>(itemsById.keySet());

					int draggedId = draggedView.getId();

					for (index = DEFAULT_POSITION; index < size; index++) {
						int itemId = itemIds.get(index);

						// The dragged item and empty or removed slots never take part in a swap.
						if (itemId == draggedId || isEmptySlot(itemsById.get(itemId))) {
							continue;
						}

						draggedRect = new Rect(draggedView.getLeft(), draggedView.getTop(), draggedView.getRight(), draggedView.getBottom());

						Rect itemRect = new Rect(itemsById.get(itemId).bounds);

						// The item rectangle is shrunk by HIT_INSET on every side. Bounds from 290
						// to 540 leave a strip from 410 to 420, so the drag must cover the item's
						// middle.
						if (draggedRect.intersects(itemRect.left + HIT_INSET, itemRect.top + HIT_INSET, itemRect.right - HIT_INSET,
								itemRect.bottom - HIT_INSET)) {
							swapOrSlide(draggedId, itemId);
						}
					}
				}
			}.execute((Void) null);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release resets the drag id and tag only when the dragged view still has a slot; a
			// removed item is left alone.
			if (!isEmptySlot(itemsById.get(draggedView.getId()))) {
				draggedId = -1;
				draggedView.setTag(null);
				animateReturn(draggedView);
			}
		}
	}

	/**
	 * X runs from 0 to screen width minus one item width plus 25 dp. Y runs from 0 to content
	 * height minus one item height.
	 */
	public void setDragBounds(int contentHeight) {
		minX = DEFAULT_POSITION;
		maxX = DisplayUtils.screenWidth - DisplayUtils.dpToPx(itemWidthDp) + DisplayUtils.dpToPx(25);
		minY = DEFAULT_POSITION;
		maxY = contentHeight - DisplayUtils.dpToPx(ITEM_HEIGHT_DP);
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public void computeItemSpacing() {
		int maxItems = DEFAULT_COLUMNS;
		int sideItems = COMPACT_COLUMNS;
		int tabletItems = DEFAULT_POSITION;
		AppSettings settings = AppSettings.getInstance();
		int deviceWidth = DisplayUtils.screenWidth;

		if (settings.isWideLayout()) {
			if (DisplayUtils.isLandscape) {
				maxItems = 5;
				tabletItems = TABLET_COLUMNS;
				sideItems = DEFAULT_POSITION;
			}
		} else {
			if (!DisplayUtils.isLandscape) {
				maxItems = COMPACT_COLUMNS;
				sideItems = 1;
			} else {
				maxItems = TABLET_COLUMNS;
				tabletItems = DEFAULT_COLUMNS;
			}
		}

		final int spacingDp = DisplayUtils.isLandscape ? tabletItems * LANDSCAPE_SPACING : sideItems * PORTRAIT_SPACING;
		final int itemWidthSpacingDp = 250;
		int itemSpacing = maxItems * DisplayUtils.dpToPx(itemWidthSpacingDp) + DisplayUtils.dpToPx(spacingDp);

		// if items written in dp are greater then the screen size. scale down based on number of items
		if (itemSpacing > deviceWidth) {
			itemSpacing -= deviceWidth;
			itemSpacing = DisplayUtils.dpToPx(itemWidthSpacingDp) - (itemSpacing / maxItems);

			itemWidthDp = (int) (itemSpacing / DisplayUtils.density);
		} else {
			itemWidthDp = itemWidthSpacingDp;
		}

		// split the remaining width into one more gap than there are items
		horizontalGap = (deviceWidth - DisplayUtils.dpToPx(itemWidthDp) * maxItems) / (maxItems + 1);
	}

	/**
	 * Scrolls down 50 px when the view top is more than 284 px below the scroll position, short of
	 * maxScrollY. It scrolls up 50 px when the top is above the scroll position. Each scroll is
	 * followed by a pause that limits how fast repeated move events scroll.
	 */
	private void autoScroll(int viewTop) {
		if (isScrollable()) {
			if (viewTop > listContainer.getScrollY() + 284 && listContainer.getScrollY() < TabletLayoutState.maxScrollY) {
				listContainer.scrollBy(0, 50);

				try {
					long pauseAt = DisplayUtils.isLandscape ? 40 : 60;

					Thread.sleep(pauseAt);
				} catch (InterruptedException e) {
				}
			} else if (viewTop < listContainer.getScrollY() && listContainer.getScrollY() > DEFAULT_POSITION) {
				listContainer.scrollBy(0, -50);

				try {
					long pauseAt = DisplayUtils.isLandscape ? 40 : 60;

					Thread.sleep(pauseAt);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Adjacent positions swap directly; items farther apart shift the whole range between them by
	 * one cell.
	 */
	private void swapOrSlide(int draggedItemId, int itemId) {
		int draggedPosition = getPositionOf(draggedItemId);
		int itemPosition = getPositionOf(itemId);

		int positionDiff = slotDistance(draggedPosition, itemPosition);

		if (positionDiff == 1) {
			animateSwap(draggedItemId, itemId);
		} else {
			shiftRange(draggedItemId, itemId);
		}
	}

	/**
	 * Absolute difference of the two positions.
	 */
	private int slotDistance(int firstPosition, int secondPosition) {
		if (firstPosition > secondPosition) {
			return firstPosition - secondPosition;
		} else {
			return secondPosition - firstPosition;
		}
	}

	/**
	 * Only the target view animates, into the dragged item's cell; the dragged view stays under
	 * the finger. The offset is read before swapItems, so the target slot afterwards holds the
	 * same bounds the end handler pins its margins to.
	 */
	private void animateSwap(final int draggedItemId, final int itemId) {
		final View targetView = listContainer.findViewById(itemId);

		if (targetView == null) {
			return;
		}

		int rightMargin = itemsById.get(draggedItemId).bounds.left + targetView.getPaddingLeft() - targetView.getLeft();
		int downMargin = itemsById.get(draggedItemId).bounds.top + targetView.getPaddingTop() - targetView.getTop();

		swapItems(draggedItemId, itemId);

		swapAnimation = null;
		swapAnimation = new TranslateAnimation(DEFAULT_POSITION, rightMargin, DEFAULT_POSITION, downMargin);
		swapAnimation.setDuration(ANIMATION_DURATION_MS);
		swapAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						return null;
					}

					@Override
					protected void onPostExecute(Void voids) {
						super.onPostExecute(voids);

						if (itemsById == null || isEmptySlot(itemsById.get(itemId))) {
							return;
						}

						dragLayoutParams = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
						dragLayoutParams.setMargins(itemsById.get(itemId).bounds.left, itemsById.get(itemId).bounds.top, 0, 0);

						View itemView = listContainer.findViewById(itemId);

						itemView.setLayoutParams(new RelativeLayout.LayoutParams(dragLayoutParams));
					}
				}.execute((Void) null);
			}
		});

		targetView.startAnimation(swapAnimation);
	}

	/**
	 * Moving forward, from 2 onto 5, the items at 3, 4 and 5 each step back one cell, and the
	 * dragged item walks forward to 5. Moving backward, from 5 onto 2, the first step finds the
	 * dragged item itself and is skipped; the items at 4, 3 and 2 then each step forward. Each
	 * lookup sees the positions left by the previous step.
	 */
	private void shiftRange(int firstItemId, int secondItemId) {
		int firstItemPosition = getPositionOf(firstItemId);
		int secondItemPosition = getPositionOf(secondItemId);

		// The dragged id is recorded so animateShiftStep skips moving the dragged item's own view.
		draggedId = firstItemId;

		if (firstItemPosition < secondItemPosition) {
			for (int itemPosition = firstItemPosition + 1; itemPosition <= secondItemPosition; itemPosition++) {
				shiftedId = getIdAtPosition(itemPosition);

				targetId = getIdAtPosition(itemPosition - 1);

				animateShiftStep();
			}
		} else {
			for (int itemPosition = firstItemPosition; itemPosition >= secondItemPosition; itemPosition--) {
				shiftedId = getIdAtPosition(itemPosition);

				targetId = getIdAtPosition(itemPosition + 1);

				animateShiftStep();
			}
		}
	}

	/**
	 * Moves one item of a range shift. It reads the fields shiftedId and targetId, so shiftRange
	 * must set both before each call. The dragged item itself is skipped. The slot's new top-left
	 * goes into targetRects before swapItems runs; ItemSlideAnimation reads it back when the
	 * slide ends. Only left and top of that Rect are used.
	 */
	private void animateShiftStep() {
		// -1 means getIdAtPosition found no slot at that position.
		if (shiftedId == -1 || targetId == -1) {
			return;
		}

		shiftedView = listContainer.findViewById(shiftedId);

		if (shiftedView == null || draggedId == shiftedId) {
			return;
		}

		if (itemsById == null || isEmptySlot(itemsById.get(targetId))) {
			return;
		}

		// Offset from the view's current location to the target cell, padding included, for the
		// slide.
		int rightMargin = itemsById.get(targetId).bounds.left + shiftedView.getPaddingLeft() - shiftedView.getLeft();
		int downMargin = itemsById.get(targetId).bounds.top + shiftedView.getPaddingTop() - shiftedView.getTop();

		targetRects.put(shiftedId,
				new Rect(itemsById.get(targetId).bounds.left, itemsById.get(targetId).bounds.top, DEFAULT_POSITION, DEFAULT_POSITION));

		swapItems(targetId, shiftedId);

		slideAnimation = null;
		// Each step starts its own animation on a different view, so earlier slides keep running
		// after this reference is replaced.
		slideAnimation = new ItemSlideAnimation(shiftedId, DEFAULT_POSITION, rightMargin, DEFAULT_POSITION, downMargin);
		slideAnimation.setDuration(ANIMATION_DURATION_MS);
		shiftedView.startAnimation(slideAnimation);
	}

	/**
	 * After the two slots are exchanged, the products are swapped back, so each id keeps its
	 * product but takes the other's bounds and position. With id 3 in cell 3 and id 5 in cell 5,
	 * id 3 ends holding cell 5 and id 5 holds cell 3.
	 */
	private void swapItems(int firstItemId, int secondItemId) {
		if (isEmptySlot(itemsById.get(firstItemId)) || isEmptySlot(itemsById.get(secondItemId))) {
			return;
		}

		WatchListSlot clonedItem = new WatchListSlot(itemsById.get(firstItemId));
		WatchListSlot originalItem = new WatchListSlot(itemsById.get(secondItemId));

		itemsById.put(firstItemId, originalItem);
		itemsById.put(secondItemId, clonedItem);

		FeatureInfo savedProduct = copyProduct(clonedItem.product);

		clonedItem.product = copyProduct(originalItem.product);
		originalItem.product = savedProduct;
	}

	public void logProducts() {
		for (int i = 0; watchList != null && i < watchList.size(); i++) {
			String logMessage = "i: " + i + " offeringTKey: " + watchList.get(i).offeringTKey + " Title: " + watchList.get(i).title;
		}
	}

	/**
	 * Slides the view from where it was dropped to its slot's current bounds, then pins its
	 * margins there so it stays put after the animation ends.
	 */
	private void animateReturn(final View returnedItem) {
		final int returnedItemId = returnedItem.getId();

		if (isEmptySlot(itemsById.get(returnedItemId))) {
			return;
		}

		final int rightMargin = itemsById.get(returnedItemId).bounds.left + returnedItem.getPaddingLeft() - returnedItem.getLeft();
		final int downMargin = itemsById.get(returnedItemId).bounds.top + returnedItem.getPaddingTop() - returnedItem.getTop();

		returnAnimation = null;
		returnAnimation = new TranslateAnimation(DEFAULT_POSITION, rightMargin, DEFAULT_POSITION, downMargin);
		returnAnimation.setDuration(ANIMATION_DURATION_MS);
		returnAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						return null;
					}

					@Override
					protected void onPostExecute(Void voids) {
						super.onPostExecute(voids);

						if (itemsById == null || isEmptySlot(itemsById.get(returnedItemId))) {
							return;
						}

						dragLayoutParams = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
						dragLayoutParams.setMargins(itemsById.get(returnedItemId).bounds.left, itemsById.get(returnedItemId).bounds.top, 0, 0);

						returnedItem.setLayoutParams(new RelativeLayout.LayoutParams(dragLayoutParams));
					}
				}.execute((Void) null);
			}
		});

		returnedItem.startAnimation(returnAnimation);
	}

	/**
	 * Removing and re-adding the view makes it the last child, so it draws above the other items.
	 * The margins are set from its current left and top so re-adding does not make it jump. A view
	 * with no parent is left as it is, without a tag.
	 */
	private void bringToFront(View item) {
		if (item != null) {
			ViewGroup parent = (ViewGroup) item.getParent();

			if (parent != null) {
				parent.removeView(item);
			} else {
				return;
			}

			item.setTag("view reordered.");
			dragLayoutParams = new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(itemWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
			dragLayoutParams.setMargins(item.getLeft(), item.getTop(), 0, 0);

			item.setLayoutParams(new RelativeLayout.LayoutParams(dragLayoutParams));

			parent.addView(item);
		}
	}

	private boolean isEmptySlot(WatchListSlot slot) {
		// A missing slot, missing bounds or zero-area bounds all count as empty.
		return slot == null || slot.bounds == null || slot.bounds.isEmpty();
	}

	/**
	 * Positions below 1 return id 1. Otherwise it scans itemIds for the slot holding the position
	 * and returns -1 when none does, so itemIds must be current.
	 */
	private int getIdAtPosition(int position) {
		int itemId = 1;

		if (position < 1) {
			return itemId;
		}

		if (itemsById != null && itemIds != null) {
			int itemCount = itemIds.size();

			for (int i = 0; i < itemCount; i++) {
				itemId = itemIds.get(i);

				if (itemsById.get(itemId) != null) {
					if (itemsById.get(itemId).position == position) {
						return itemId;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Returns -1 for an unknown id or when no grid has been laid out.
	 */
	private int getPositionOf(int itemId) {
		if (itemsById != null && itemsById.containsKey(itemId)) {
			return itemsById.get(itemId).position;
		}

		return -1;
	}

	/**
	 * Shifts the item to the slot with the highest position, closing the gap for the items after
	 * it. Nothing moves when the item is already last or there are no slots, because
	 * findLastRowItem's 0 gives position -1.
	 */
	public void moveItemBeforeLast(int itemId) {
		if (itemsById != null && itemIds != null) {
			itemIds = new ArrayList<Integer>(itemsById.keySet());

			int lastRowItem = findLastRowItem();

			int lastItemPosition = getPositionOf(lastRowItem);
			int itemPosition = getPositionOf(itemId);

			if (itemPosition < lastItemPosition) {
				shiftRange(itemId, lastRowItem);
			}
		}
	}

	/**
	 * Returns the id of the slot with the highest position, or 0 when there are no slots.
	 */
	private int findLastRowItem() {
		int lastPosition = 0;

		if (itemsById != null) {
			for (int i = 0; i < itemIds.size(); i++) {
				int key = itemIds.get(i);
				WatchListSlot tempSlot = itemsById.get(key);

				if (tempSlot != null) {
					if (lastPosition < tempSlot.position) {
						lastPosition = tempSlot.position;
					}
				}
			}

			if (lastPosition > 0) {
				for (int i = 0; i < itemIds.size(); i++) {
					int key = itemIds.get(i);
					WatchListSlot tempSlot = itemsById.get(key);

					if (tempSlot != null) {
						if (tempSlot.position == lastPosition) {
							return key;
						}
					}
				}
			}
		}

		return 0;
	}

	/**
	 * isLoading blocks a second removal until loadCallback clears it on success or error. The item
	 * is first shifted to the last position so the others close the gap. Then its view, its slot
	 * and its list entry are removed. Passing a null layout to selectProduct forces a remove request.
	 */
	public void removeDraggedItem() {
		if (isLoading || draggedView == null) {
			return;
		}

		int draggedViewId = draggedView.getId();
		// The dragged view's id must still have a slot here; a missing slot throws.
		String offeringTKey = itemsById.get(draggedViewId).product.offeringTKey;

		if (offeringTKey == null) {
			return;
		}

		isLoading = true;

		// The item moves to the last cell first, so removing it leaves a hole only at the end of
		// the grid.
		moveItemBeforeLast(draggedViewId);

		listContainer.removeView(draggedView);

		itemsById.remove(draggedViewId);

		for (int itemIndex = 0; itemIndex < watchList.size(); itemIndex++) {
			if (watchList.get(itemIndex).offeringTKey != null && watchList.get(itemIndex).offeringTKey.equals(offeringTKey)) {
				// Each matching entry is removed locally and a remove request is posted for it.
				// The request's success finds nothing left to remove, so the label code is not
				// reached.
				selectProduct(watchList.remove(itemIndex), null);
			}
		}

		broadcastUpdate();

		if (!isEmpty()) {
			emptyMessage.setVisibility(View.GONE);
		} else {
			// With the list now empty, the message is centered to the right of the last-played
			// tile and added to the grid container.
			RelativeLayout.LayoutParams lpf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpf.addRule(RelativeLayout.CENTER_IN_PARENT);
			lpf.addRule(RelativeLayout.RIGHT_OF, listContainer.findViewById(R.id.lastPlayedItemLayout).getId());
			emptyMessage.setLayoutParams(lpf);

			emptyMessage.setVisibility(View.VISIBLE);

			listContainer.addView(emptyMessage);
		}

		draggedView = null;
		recalculateHeight();
	}

	/**
	 * Repeats layoutItems' row count to find the new content height without rebuilding views. It
	 * uses the normal item height and ignores the large-layout values. When one row is left,
	 * setListHeight(0) also resets contentHeight to one item height plus 25 dp.
	 */
	private void recalculateHeight() {
		int maxItems = DEFAULT_COLUMNS;

		if (DisplayUtils.isLandscape) {
			if (AppSettings.getInstance().isNarrowLayout())
			  maxItems = TABLET_COLUMNS;
			else {
			  maxItems = TABLET_COLUMNS + 1;
			}
		} else if (AppSettings.getInstance().isNarrowLayout()) {
		  maxItems = COMPACT_COLUMNS;
		} else {
        maxItems = COMPACT_COLUMNS + 1;
		}

		int rows = ((watchList.size() + 1) % maxItems == 0) ? 0 : 1;

		rows += (watchList.size() + 1) / maxItems;

		int itemPosition = DEFAULT_POSITION;

		outerLoop: for (int row = 1; row <= rows; row++) {
			for (int column = 1; column <= maxItems; column++) {
				// position 0 is taken by the last played item
				if (itemPosition != 0) {
					if (itemPosition > watchList.size()) {
						break outerLoop;
					}

					int topMargin = (row - 1) * (DisplayUtils.dpToPx(ITEM_HEIGHT_DP) - DisplayUtils.dpToPx(10));

					contentHeight = topMargin;
				}

				itemPosition++;
			}
		}

		contentHeight += DisplayUtils.dpToPx(ITEM_HEIGHT_DP) + DisplayUtils.dpToPx(25);

		int listHeightDp = (int) listContainer.getContext().getResources().getDimension(R.dimen.watchListRootLayoutHeight);

		TabletLayoutState.maxScrollY = getInstance().contentHeight - listHeightDp;

		if (rows == 1) {
			setListHeight(DEFAULT_POSITION);
		}
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public boolean closeScreen() {
		boolean status = false;

		if (listContainer != null) {
			ContentState.isOpen = false;

			getInstance().bitmapCache.clear();
			getInstance().deleteMode = false;
			getInstance().rebuildFromPositions();
			draggedView = null;
			gestureDetector = null;

			if (!isEmpty()) {
				getInstance().selectProduct(null, null);
			}

			// The container's context is cast to Activity, so this method must only be used while
			// the grid was inflated by an activity.
			if (listContainer != null && !((Activity) listContainer.getContext()).isFinishing()) {
				status = true;
				((Activity) listContainer.getContext()).finish();
			}

			getInstance().clearViews();
		}

		return status;
	}

	/**
	 * Prefers the preferred image URL over the plain one and returns null for a null product.
	 */
	private String getImageKey(FeatureInfo product) {
		String imageKey = null;
		
		if(product!=null) {
			imageKey = product.preferredImageUrl != null ? product.preferredImageUrl : product.imageUrl;
		}
		
		return imageKey;
	}

	/**
	 * True once a layout has had more than two rows; autoScroll does nothing until then.
	 */
	public boolean isScrollable() {
		return isScrollable;
	}
}
