/*
 * Keeps the user's watchlist in memory as one shared instance, talks to the service to load, add
 * and remove entries, and draws the list as a grid of draggable tiles. onComplete starts a load
 * when nothing is held, and the shared responseCallback stores the answer and calls refresh, which
 * sizes the grid and calls rebuildLayout to create one view and one slot per item. While dragging,
 * handleDrag moves the touched view and hit-tests the other slots; reorderItems then swaps or
 * shifts slots and animates the tiles, and each animation end fixes its view's margins.
 * closeWatchList reads the final order back out of the slot bounds with rebuildList and sends the
 * whole key list to the service. The view fields (listLayout, scrollFrame, progressBar, emptyText,
 * contentLayout) must be set by the page before refresh or rebuildLayout runs, and dragItem and
 * pendingLayout carry state from toggleItem to the callback.
 */
package com.taldelin.tablet.fetch;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.logging.Logger;
import com.taldelin.requests.AddItemRequest;
import com.taldelin.requests.LoadListRequest;
import com.taldelin.requests.RemoveItemRequest;
import com.taldelin.requests.responses.AddResponse;
import com.taldelin.requests.responses.RemoveResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.requests.responses.WatchListLoadResponse;
import com.taldelin.support.AppState;
import com.taldelin.support.ImageLoader;
import com.taldelin.support.AppSettings;
import com.taldelin.support.listeners.StateListener;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ProductInfoActivity;
import com.taldelin.tablet.WatchListPage;
import com.taldelin.tablet.model.WatchListSlot;
import com.taldelin.tablet.playback.PlayerState;
import com.taldelin.util.DeviceUtils;
import com.taldelin.videoplayer.playback.PlaybackMetricsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class WatchListManager implements StateListener {
	/**
	 * The one shared instance; getInstance creates it when null and release sets it back to null.
	 */
	private static volatile WatchListManager instance;
	private static final String LOG_TAG = "LoadWatchList";
	/**
	 * MIN_GAP and SMALL_GAP are multiplied by a span count in updateLayoutMetrics to give the dp
	 * reserved between columns, on phones and on tablets.
	 */
	public static final int MIN_GAP = 60;
	public static final int SMALL_GAP = 5;
	public static final int COLUMNS_SMALL = 4;
	public static final int MIN_COLUMNS = 2;
	public static final int COLUMNS_TABLET = 5;
	public static final int COLUMNS_PHONE = 3;
	/**
	 * Tile width in dp. It is static and updateLayoutMetrics rewrites it from the screen width, so
	 * every layout method reads the last computed value.
	 */
	public static int itemWidth = 230;
	public static final int ITEM_HEIGHT = 215;
	/**
	 * Passed to layout params without dp scaling, so this is a pixel height.
	 */
	public static final int IMAGE_CONTAINER_HEIGHT = 150;
	/**
	 * Pixels trimmed from each side of a slot rectangle before the drag hit test. TOUCH_INSET / 12
	 * = 10 is also the dp overlap between rows.
	 */
	private static final int TOUCH_INSET = 120;
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Slot per tile, keyed by the view id given in bindItemViews (the tile's first position).
	 * Swaps move positions and bounds between keys, so a key keeps following its view.
	 */
	public LinkedHashMap<Integer, WatchListSlot> slots;
	/**
	 * Position to bounds as laid out by rebuildLayout; these do not move with swaps, so
	 * rebuildList can map the current slot bounds back to an order.
	 */
	public HashMap<Integer, Rect> slotRects;
	/**
	 * Slot key to target top-left for a running SlideAnimation, read when it ends.
	 */
	public HashMap<Integer, Rect> targetRects;
	public GestureDetector gestureDetector;
	/**
	 * Snapshot of the keys of slots for indexed loops; several methods rebuild it before they
	 * iterate.
	 */
	public ArrayList<Integer> slotKeys;
	/**
	 * Items in display order. Null means not loaded yet, which makes onComplete send a load
	 * request.
	 */
	private volatile List<ContentItem> items;
	private int imageWidth;
	private int itemGap;
	/**
	 * Index at which an added item enters items; while it stays 0 new items go to the front.
	 */
	private int insertIndex = 0;
	public RelativeLayout contentLayout;
	public RelativeLayout listLayout;
	public FrameLayout scrollFrame;
	public TextView emptyText;
	public ProgressBar progressBar;
	public boolean isLargeLayout = false;
	/**
	 * True from deleteDraggedItem until the callback answers or fails, so a second delete is
	 * ignored.
	 */
	private volatile boolean removing;
	/**
	 * Handed to ImageLoader. release sets it to null, and both bind paths then skip image loading.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public Handler handler;
	public boolean isEditing;
	public boolean isLoading = false;
	private TranslateAnimation dropAnimation;
	private TranslateAnimation swapAnimation;
	private SlideAnimation slideAnimation;
	private boolean isOnList = false;
	/**
	 * Key of the tile being dragged, -1 when none.
	 */
	private int dragId = -1;
	public View draggedView;
	private MarginLayoutParams dragLayoutParams;
	/**
	 * Button layout passed to the last toggleItem; the callback re-enables it and flips its label.
	 */
	private RelativeLayout pendingLayout;
	private Rect dragRect;
	/**
	 * Item of the last toggleItem; the callback inserts or removes it once the service agrees.
	 */
	private ContentItem dragItem;
	public int contentHeight;
	public ContentItem lastPlayedItem;
	/**
	 * Keys set by shiftRange for each step of animateShift.
	 */
	private int fromSlot;
	private int toSlot;
	private View movingView;
	private int moveDx;
	private int moveDy;
	/**
	 * Clamp range for the dragged view's margins, set by computeBounds.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/**
	 * Set once a layout has more than two rows; autoScroll does nothing without it.
	 */
	private boolean extraRows;
	/**
	 * Uptime before which autoScroll may not scroll again.
	 */
	private long nextScrollTime;
	/**
	 * One callback shared by load, add and remove requests; it dispatches on response.getType()
	 * and reads dragItem and pendingLayout from the last toggleItem.
	 */
	private ResponseListener responseCallback = new ResponseListener() {
		@Override
		public void onResponse(ServiceResponse response) {
			// Sent first, for every answered request, before the type is checked.
			notifyWatchlistUpdated();
			TextView textView = null;
			// Only the add-to-watchlist button gets its click and spinner restored, and only it
			// has its label changed below.
			if (pendingLayout != null && pendingLayout.getId() == R.id.addtowatchlist) {
				textView = (TextView) pendingLayout.findViewById(R.id.textView);
				pendingLayout.setClickable(true);
				pendingLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			removing = false;
			switch (response.getType()) {
			// Type 46 is cast to a load response; the loaded list replaces items and the grid is
			// redrawn.
			case 46:
				WatchListLoadResponse itemResp = (WatchListLoadResponse) response;
				items = itemResp.getItems();
				refresh();
				break;
			case 47:
				AddResponse addResp = (AddResponse) response;
				String status = addResp.getStatus();
				// A status equal to "OK" in any case, or containing "30-52", counts as accepted;
				// anything else shows the server's error message as a toast.
				if(status.equalsIgnoreCase("OK")||status.contains("30-52")) {
					if (dragItem != null) {
						// A copy is stored, so the list entry is a separate object from dragItem.
						ContentItem item = copyItem(dragItem);
						if (items == null) {
							items = new ArrayList<ContentItem>();
						}
						items.add(insertIndex, item);
						// The button now offers removal, since the item is on the list.
						if (textView != null) {
							textView.setText(HBOApplication.getInstance().getString(R.string.remove_from_watchlist));
							textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
						}
					}
				} else {
					String errorMessage = response.getErrorMessage();
					Toast errorToast = Toast.makeText(HBOApplication.getInstance().getApplicationContext(),errorMessage, Toast.LENGTH_SHORT);
					errorToast.show();
				}
				break;
			case 48:
				RemoveResponse removeResp=(RemoveResponse)response;
				String status2 = removeResp.getStatus();
				if(status2.equalsIgnoreCase("OK")||status2.contains("30-52")) {
					// removeItem returns true only when it found a case-insensitive offering-key
					// match, so the label flips back to add only then.
					if (removeItem(dragItem) && textView != null) {
						textView.setText(HBOApplication.getInstance().getString(R.string.add_to_watchlist));
						textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
					}
				}else{
					String errorMessage = response.getErrorMessage();
					Toast errorToast = Toast.makeText(HBOApplication.getInstance().getApplicationContext(),errorMessage, Toast.LENGTH_SHORT);
					errorToast.show();
				}
				
				break;
			}
		}

		@Override
		public void onError(ServiceResponse response) {
			// A failed request ends as an answered one does: button, spinner and removing reset.
			if (pendingLayout != null && pendingLayout.getId() == R.id.addtowatchlist) {
				pendingLayout.setClickable(true);
				pendingLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			removing = false;
			switch(response.getType()){
			case 46:
				// Only a failed load clears isLoading here; a successful one clears it in refresh.
				isLoading = false;
				break;
			case 47:
			case 48:
				// error type 1 means no network connection
				if(response.getErrorType()==1){
					Toast noNetworkError =Toast.makeText(HBOApplication.getAppContext(), HBOApplication.getAppContext().getString(R.string.no_network_message), Toast.LENGTH_SHORT);
					noNetworkError.show();
				}else{
					Toast serverError = Toast.makeText(HBOApplication.getAppContext(),HBOApplication.getAppContext().getString(R.string.server_communicating_error), Toast.LENGTH_SHORT);
					serverError.show();
				}
				break;
			}
		}
	};

	private WatchListManager() {
	}

	/**
	 * DeviceUtils.refreshDisplayMetrics runs only when a new instance is made, so it runs again
	 * after release().
	 */
	public static WatchListManager getInstance() {
		if (instance == null) {
			instance = new WatchListManager();
			DeviceUtils.refreshDisplayMetrics(HBOApplication.getAppContext(),
					WatchListManager.LOG_TAG);
		}
		return instance;
	}

	/**
	 * Order matters: the bitmap cache goes first so no more images are bound, resetViews drops
	 * view and slot references, and onReset drops items and the last played item, so the next
	 * getInstance and onComplete start from a fresh load.
	 */
	public void release() {
		if (instance != null) {
			if (bitmapCache != null) {
				bitmapCache.clear();
				bitmapCache = null;
			}
			resetViews();
			onReset();
			lastPlayedItem = null;
			instance = null;
		}
	}

	/**
	 * Drops views, slots, target rectangles and animations, but keeps items, slotRects, slotKeys,
	 * contentLayout and emptyText.
	 */
	public void resetViews() {
		if (slots != null) {
			slots.clear();
			slots = null;
		}
		if (targetRects != null) {
			targetRects.clear();
			targetRects = null;
		}
		progressBar = null;
		dropAnimation = null;
		swapAnimation = null;
		movingView = null;
		listLayout = null;
		scrollFrame = null;
		dragRect = null;
		dragLayoutParams = null;
		slideAnimation = null;
		contentHeight = 0;
	}

	public boolean isEmpty() {
		if (items == null || items.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs listLayout. The tile is always sized; its click, image, texts and progress bar are
	 * bound only when a last played item exists.
	 */
	public void bindLastPlayedItem() {
		RelativeLayout container = (RelativeLayout) listLayout
				.findViewById(R.id.lastPlayedItemLayout);
		bindLastPlayedLayout(container);
		if(lastPlayedItem != null){
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlaybackMetricsReporter.isFromLastPlayed = true;
					openLastPlayed(v.getContext(), lastPlayedItem.tKey);
				}
			});
			// Image lookup tries ImageCache first; on a miss it shows the spinner and asks
			// ImageLoader to fill the tile, passing index 0, which the grid tiles never use
			// because their positions start at 1.
			if (bitmapCache != null) {
				String key = lastPlayedItem.imageKey;
				Bitmap bitmap = ImageCache.getInstance().get(key);
				if (bitmap == null) {
					container.findViewById(R.id.childProgressBar).setVisibility(
							View.VISIBLE);
					ImageLoader.getInstance().load(bitmapCache,
							lastPlayedItem.imageKey, container, 0);
					
				} else {
					((ImageView) container.findViewById(R.id.imageView))
					.setImageBitmap(bitmap);
				}
			}
			((TextView) container.findViewById(R.id.titleText))
					.setText(lastPlayedItem.title);
			int seasonNumber = lastPlayedItem.seasonNumber;
			String seasonName = lastPlayedItem.seasonName;
			int episodeNumber = lastPlayedItem.episodeNumber;
			// Example: season 2, episode 5 gives "<season_short> 2 / <episode_short> 5". A season
			// name is used only when the number is not positive, the name is not empty and it
			// lacks "Episodes".
			if(seasonNumber>0 || seasonName!=null || episodeNumber>0){
				String episodeText = new String();
				if(seasonNumber>0){
					episodeText += HBOApplication.getAppContext()
							.getString(R.string.season_short) + " " +seasonNumber;
				}else if(seasonName!=null && seasonName.length()>0 && !seasonName.contains("Episodes")){
					episodeText += HBOApplication.getAppContext()
							.getString(R.string.season_short) + " " +seasonName;
				}
				if(episodeNumber>0){
					episodeText = episodeText.length()>0?episodeText+" / ":episodeText;
					episodeText += HBOApplication.getAppContext()
							.getString(R.string.episode_short) + " " + episodeNumber;
				}
				((TextView) container.findViewById(R.id.episodeText))
						.setText(episodeText);
			}else{
				container.findViewById(R.id.episodeText).setVisibility(View.INVISIBLE);
			}
			
			// Progress is a fraction of the image width: 0.4 on a 300 px image makes a 120 px by
			// 10 dp bar. At 0 or below the indicator keeps its inflated size.
			float progress = (float) lastPlayedItem.progress;
			if (progress > 0) {
				int width = (int) (progress * imageWidth);
				int height = DeviceUtils.dpToPx(10);
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
				View view = container.findViewById(R.id.progressIndicator);
				view.setLayoutParams(imageParams);
			}
		}
	}

	/**
	 * Sizes the last played tile to itemWidth dp with a left margin of itemGap and a 14 dp top
	 * margin, and sets imageWidth from the image view's width capped at the tile width; both
	 * progress bars scale against imageWidth.
	 */
	private void bindLastPlayedLayout(RelativeLayout layout) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(itemWidth),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(itemGap, DeviceUtils.dpToPx(14), 0, 0);

		layout.setLayoutParams(layoutParams);
		if (isLargeLayout) {
			RelativeLayout imageContainer = (RelativeLayout) listLayout
					.findViewById(R.id.imageContainer);
			RelativeLayout.LayoutParams ls = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, IMAGE_CONTAINER_HEIGHT);

			imageContainer.setLayoutParams(ls);
		}
		ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
		ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
		imageWidth = imageParams.width;
		if (imageWidth > DeviceUtils.dpToPx(itemWidth)) {
			imageWidth = DeviceUtils.dpToPx(itemWidth);
		}
		RelativeLayout progressIndicatorParent = (RelativeLayout) layout
				.findViewById(R.id.progressIndicatorParent);
		RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) progressIndicatorParent
				.getLayoutParams();

		progressIndicatorParent.setLayoutParams(indicatorParams);
		indicatorParams.width = imageWidth;
		TextView lastPlayed = (TextView) layout.findViewById(R.id.lastPlayed);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastPlayed
				.getLayoutParams();
		params.width = imageWidth;
		params.addRule(RelativeLayout.ABOVE,
				progressIndicatorParent.getId());
		lastPlayed.setLayoutParams(params);
	}

	/**
	 * Child 0 of listLayout is the last played tile, which rebuildLayout keeps, so the loop starts
	 * at 1 and expects each later child to have a delete button.
	 */
	public void setDeleteButtonsVisibility(int visibility) {
		if (items != null && listLayout != null
				&& listLayout.getChildCount() > 1) {
			int count = listLayout.getChildCount();
			for (int c = 1; c < count; c++) {
				View childLayout = listLayout.getChildAt(c);
				View deleteButton = childLayout.findViewById(R.id.deleteButton);
				deleteButton.setVisibility(visibility);
			}
		}
	}

	@Override
	public void onStateChanged(ContentItem item) {
		// The stored item is replaced only when the key differs; a repeat of the same tKey keeps
		// the existing object.
		if (lastPlayedItem == null || !lastPlayedItem.tKey.equalsIgnoreCase(item.tKey)) {
			lastPlayedItem = item;
		}
	}

	@Override
	public void onReset() {
		lastPlayedItem = null;
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	@Override
	public void onComplete() {
		// With nothing loaded, a request is sent and the spinner is shown only if the watchlist
		// page is current; otherwise the held items are redrawn at once.
		if (items == null) {
			if (AppState.getInstance().currentPage == AppState.PageType.WatchlistPage) {
				getInstance().progressBar.setVisibility(View.VISIBLE);
				getInstance().isLoading = true;
			}
			LoadListRequest loadListRequest = new LoadListRequest(this);
			loadListRequest.setCallback(responseCallback);
			ServiceManager.getInstance().submit(loadListRequest);
		} else {
			refresh();
		}
	}

	/**
	 * Does nothing unless the watchlist page is showing; loaded items are kept for the next
	 * onComplete().
	 */
	private void refresh() {
		if (AppState.getInstance().currentPage == AppState.PageType.WatchlistPage) {
			// Metrics come before binding because bindLastPlayedItem and rebuildLayout read
			// itemWidth and itemGap.
			getInstance().progressBar.setVisibility(View.GONE);
			getInstance().updateLayoutMetrics();
			getInstance().bindLastPlayedItem();
			if (!getInstance().isEmpty()) {
				getInstance().emptyText.setVisibility(View.GONE);
				getInstance().rebuildLayout(getInstance().contentLayout);
			} else {
				getInstance().resizeList(0);
				getInstance().emptyText.setVisibility(View.VISIBLE);
			}
			getInstance().isLoading = false;
		}
	}

	public void openLastPlayed(Context context, String key) {
		// The finish-video broadcast is sent before the product page starts, and closeWatchList
		// then saves the current order and finishes the list activity.
		Intent playerIntent = new Intent("com.taldelin.intent.finishvideo");
		HBOApplication.getBroadcastManager().sendBroadcast(playerIntent);
		Intent intent = new Intent(context,
				ProductInfoActivity.class);
		intent.putExtra("isFromLastPlayed", true);
		intent.putExtra("productTKey", key);
		context.startActivity(intent);
		closeWatchList();
	}

	public void notifyWatchlistUpdated() {
		Intent watchlistIntent = new Intent("com.taldelin.intent.watchlistupdate");
		HBOApplication.getBroadcastManager().sendBroadcast(watchlistIntent);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * For each original position p, the slot whose current top-left equals slotRects[p] supplies
	 * the item at p. Example: after keys 1 and 2 swap, key 2 carries position 1's bounds with its
	 * own item, so that item becomes first. Positions with no match are left out.
	 */
	public void rebuildList() {
		if (slots != null && slots.values() != null) {
			items = new ArrayList<ContentItem>();
			slotKeys = new ArrayList<Integer>(slots.keySet());
			for (int p = 1; p <= slotRects.size(); p++) {
				Rect itemRect = slotRects.get(p);
				if (itemRect != null) {
					for (int i = 0; i < slotKeys.size(); i++) {
						WatchListSlot slot = slots
								.get(slotKeys.get(i));
						if (slot.bounds.left == itemRect.left
								&& slot.bounds.top == itemRect.top) {
							items.add(slot.item);
							break;
						}
					}
				}
			}
			checkItems();
		}
	}

	public ContentItem findItem(String key) {
		if (key == null || items == null || items.size() <= 0) {
			return null;
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).offeringKey != null) {
				if (items.get(i).offeringKey.equals(key)) {
					return items.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Three cases: item null (as closeWatchList sends) sends an add request with every current
	 * key; an item with no layout (as deleteDraggedItem sends) is removed; an item with a layout
	 * is removed or added depending on whether its offering key is already held.
	 */
	public void toggleItem(ContentItem item, RelativeLayout layout) {
		isOnList = false;
		dragItem = item;
		pendingLayout = layout;
		if (progressBar != null) {
			progressBar.bringToFront();
			progressBar.setVisibility(View.VISIBLE);
		}
		if (item != null) {
			if (layout == null) {
				isOnList = true;
			} else {
				isOnList = containsOffering(item.offeringKey);
			}
		}
		if (isOnList) {
			RemoveItemRequest removeItemRequest = new RemoveItemRequest(
					item.offeringKey);
			removeItemRequest.setCallback(responseCallback);
			ServiceManager.getInstance().submit(removeItemRequest);
		} else {
			AddItemRequest addItemRequest = null;
			String keys = null;
			if (item != null) {
				keys = item.offeringKey;
			}
			keys = buildKeyList(keys);
			addItemRequest = new AddItemRequest(keys);
			addItemRequest.setCallback(responseCallback);
			ServiceManager.getInstance().submit(addItemRequest);
		}
	}

	/**
	 * Joins keys with the percent-encoded comma "%2c" and strips the leading three characters.
	 * Example: items A, B and new key C give "%2cA%2cB%2cC", then "A%2cB%2cC". With items null the
	 * new key is returned as is; an empty list and a null key give "".
	 */
	private String buildKeyList(String newKey) {
		String keys = newKey;
		if (items != null) {
			keys = "";
			int len = items.size();
			for (int i = 0; i < len; i++) {
				keys += "%2c" + items.get(i).offeringKey;
			}
			if (newKey != null) {
				keys += "%2c" + newKey;
			}
			if (keys != null && keys.length() > 2) {
				keys = new String(keys.substring(3, keys.length()));
			}
		}
		return keys;
	}

	/**
	 * Exact, case-sensitive comparison, whereas removeItem compares ignoring case.
	 */
	public boolean containsOffering(String key) {
		if (items == null || items.size() <= 0) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).offeringKey != null) {
				if (items.get(i).offeringKey.equals(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes only the first matching entry and broadcasts an update for it.
	 */
	private boolean removeItem(ContentItem item) {
		if (item == null || item.offeringKey == null || items == null
				|| items.size() <= 0) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (item.offeringKey.equalsIgnoreCase(items.get(i).offeringKey)) {
				items.remove(i);
				notifyWatchlistUpdated();
				return true;
			}
		}
		return false;
	}

  @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  @SuppressLint("UseSparseArrays")
  public void rebuildLayout(View contentLayout) {
    updateLayoutMetrics();
    bindLastPlayedItem();
    // Keeps child 0, the last played tile, and drops every grid tile before rebuilding.
    if (listLayout.getChildCount() > 1) {
      listLayout.removeViews(1, listLayout.getChildCount() - 1);
    }
    slots = new LinkedHashMap<Integer, WatchListSlot>();
    targetRects = new HashMap<Integer, Rect>();
    RelativeLayout watchListLayout = null;
    MarginLayoutParams layoutParams = new MarginLayoutParams(
        DeviceUtils.dpToPx(itemWidth),
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    int xMargin = itemGap;
    contentHeight = 0;
    int position = 0;
    // Tablets get 4 columns in portrait and 5 in landscape, phones 2 and 3.
    int columnCount = COLUMNS_TABLET;
    if (DeviceUtils.isTablet) {
      columnCount = AppSettings.getInstance().isPortrait() ? COLUMNS_SMALL
          : COLUMNS_TABLET;
    } else {
      columnCount = (AppSettings.getInstance().isPortrait() ? MIN_COLUMNS
          : COLUMNS_PHONE);
    }
    // The last played tile counts as a tile. Example: 6 items in 5 columns are 7 tiles; 7 / 5 = 1
    // with a remainder of 2, so 2 rows.
    int addRow = ((items.size() + 1) % columnCount == 0 ? 0 : 1);
    int rows = (items.size() + 1) / columnCount + addRow;
    DeviceUtils.scaleFloat((float) (DeviceUtils.isTablet ? SMALL_GAP : MIN_GAP));
    slotRects = new HashMap<Integer, Rect>();
    rowLoop:
    for (int y = 1; y <= rows; y++) {
      for (int x = 1; x <= columnCount; x++) {
        // position 0 is taken by the last played item
        if (position != 0) {
          if (position > items.size()) {
            break rowLoop;
          }
          watchListLayout = inflateItemLayout(contentLayout.getContext());
          if (isEditing) {
            watchListLayout.findViewById(R.id.deleteButton).setVisibility(
                View.VISIBLE);
          }
          if (bitmapCache != null) {
            String key = getImageKey(items.get(position - 1));
            Bitmap bitmap = ImageCache.getInstance().get(key);
            if (bitmap == null) {
              watchListLayout.findViewById(R.id.childProgressBar)
                  .setVisibility(View.VISIBLE);
              ImageLoader.getInstance().load(bitmapCache,
                  getImageKey(items.get(position - 1)), watchListLayout, position);
            } else {
              ((ImageView) watchListLayout.findViewById(R.id.imageView))
                  .setImageBitmap(bitmap);
            }
          }
          // Each tile steps one width plus a gap to the right. In the first row the start is
          // itemGap, so position 1 lands at gap + width + gap, beside the last played tile; at a
          // row end xMargin becomes -width, so the next row starts at exactly itemGap.
          xMargin = (xMargin + DeviceUtils.dpToPx(itemWidth) + itemGap);
          // Rows step by item height minus 10 dp, so they overlap slightly; the large layout uses
          // 322 px minus 10 dp. Row 3 on a normal layout sits at 2 × (215 − 10) dp.
          contentHeight = (y - 1)
              * (DeviceUtils.dpToPx(ITEM_HEIGHT) - DeviceUtils
              .dpToPx(TOUCH_INSET / 12));
          if (isLargeLayout) {
            contentHeight = (y - 1)
                * (322 - DeviceUtils.dpToPx(TOUCH_INSET / 12));
          }
          // Key, view id and first position are the same number, which is what the drag code
          // relies on.
          WatchListSlot slot = new WatchListSlot();
          slot.bounds = new Rect(xMargin, contentHeight, xMargin
              + DeviceUtils.dpToPx(itemWidth), contentHeight
              + DeviceUtils.dpToPx(ITEM_HEIGHT));
          slot.position = position;
          slot.item = copyItem(items.get(position - 1));
          slotRects.put(slot.position, slot.bounds);
          slots.put(position, slot);
          // The shared MarginLayoutParams is copied into new RelativeLayout params for each tile,
          // so tiles do not share one params object.
          layoutParams.setMargins(xMargin, contentHeight, 0, 0);
          watchListLayout.setLayoutParams(new RelativeLayout.LayoutParams(
              layoutParams));
          listLayout.addView(watchListLayout);
          bindItemViews(watchListLayout, position);
        }
        position++;
      }
      xMargin = -DeviceUtils.dpToPx(itemWidth);
    }
    slotKeys = new ArrayList<Integer>(slots.keySet());
    // Content height is the last row's top plus one tile and 25 dp; the large layout adds another
    // 360 px.
    contentHeight += DeviceUtils.dpToPx(ITEM_HEIGHT)
        + DeviceUtils.dpToPx(25);
    if (isLargeLayout) {
      contentHeight = (int) (contentHeight + 360.0);
    }
    int scrollHeight = (int) listLayout.getContext().getResources().getDimension(R.dimen.watchListRootLayoutHeight);
    if (isLargeLayout) {
      scrollHeight = (int) (scrollHeight / 1.5);
    }
    // One row collapses the frame to a single tile height. With more rows the frame uses the
    // dimension height, and a scroll position past the new threshold is pulled back to it.
    if (rows == 1) {
      resizeList(0);
      WatchListPage.scrollThreshold = contentHeight - scrollHeight;
    } else {
      resizeList(scrollHeight);
      WatchListPage.scrollThreshold = contentHeight - scrollHeight;
      if (listLayout.getScrollY() >= WatchListPage.scrollThreshold) {
        listLayout.scrollTo(0, WatchListPage.scrollThreshold);
      }
      WatchListPage.scrollThreshold = contentHeight - scrollHeight;
    }
    if (rows > 2) {
      extraRows = true;
    }
    computeBounds(contentHeight);
  }

	/**
	 * A value below 1 collapses the list to one row: contentHeight and the frame both get one item
	 * height plus scale(25). Otherwise the list is contentHeight tall inside a frame of
	 * frameHeight.
	 */
	public void resizeList(int frameHeight) {
		if (frameHeight < 1) {
			frameHeight = DeviceUtils.dpToPx(ITEM_HEIGHT)
					+ DeviceUtils.dpToPx(25);
			contentHeight = frameHeight;
		}
		// The list is contentHeight tall inside a frame that sits below the action bar and scrolls
		// over it.
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, contentHeight);

		listLayout.setLayoutParams(listParams);
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, frameHeight);
		frameParams.addRule(RelativeLayout.BELOW, R.id.actionBarLayout);
		scrollFrame.setLayoutParams(frameParams);
	}

	/**
	 * Title falls back to altTitle when null, and only the fields listed here are carried into the
	 * new item.
	 */
	public ContentItem copyItem(ContentItem item) {
		ContentItem copy = new ContentItem();
		if (item != null) {
			if (item.title != null) {
				copy.title = item.title;
			} else {
				copy.title = item.altTitle;
			}
			copy.seasonNumber = item.seasonNumber;
			copy.seasonName = item.seasonName;
			copy.episodeNumber = item.episodeNumber;
			copy.seasonTitle = item.seasonTitle;
			copy.altTitle = item.altTitle;
			if (item.imageUrl != null) {
				copy.imageUrl = item.imageUrl;
			}
			copy.imageKey = item.imageKey;
			copy.tKey = item.tKey;
			copy.offeringKey = item.offeringKey;
			copy.category = item.category;
			copy.progress = item.progress;
		}
		return copy;
	}

	private RelativeLayout inflateItemLayout(Context context) {
		RelativeLayout layout = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the XML layout params are not applied; rebuildLayout sets
		// them.
		layout = (RelativeLayout) inflater.inflate(R.layout.watchlist_item,
				null);
		return layout;
	}

	/**
	 * position is 1-based and reads items[position - 1]. The title prefers altTitle, the reverse
	 * of copyItem.
	 */
	private void bindItemViews(RelativeLayout layout, int position) {
		if (layout == null) {
			return;
		}
		String altTitle = items.get(position - 1).altTitle;
		if (altTitle != null && altTitle.length() > 0) {
			((TextView) layout.findViewById(R.id.titleText))
					.setText(items.get(position - 1).altTitle);
		} else {
			((TextView) layout.findViewById(R.id.titleText))
					.setText(items.get(position - 1).title);
		}
		int seasonNumber = items.get(position - 1).seasonNumber;
		int episodeNumber = items.get(position - 1).episodeNumber;
		String seasonName = items.get(position - 1).seasonName;
		// Season text only when a number is positive: the season number first, else a season name
		// of exactly two characters, else seasonTitle with the localized season word removed and
		// trimmed.
		if(seasonNumber>0 || episodeNumber>0){
			String episodeText = new String();
			String seasonText = layout.getContext().getString(R.string.season_short);
			String episodeTextSuffix = layout.getContext().getString(R.string.episode_short);
			if(seasonNumber>0){
				episodeText += seasonText + " " +seasonNumber;
			}else if(seasonName!=null){
				if (seasonName.length() == 2){
					episodeText += seasonText + " " +seasonName;
				}
			}else{
				String seasonTitle = items.get(position - 1).seasonTitle;
				String season = layout.getContext().getString(R.string.season);
				if(seasonTitle!=null && seasonTitle.contains(season)){
					episodeText += seasonText + " " +seasonTitle.replace(season, "").trim();
				}
			}
			if(episodeNumber>0){
				episodeText = episodeText.length()>0?episodeText+" / ":episodeText;
				episodeText += episodeTextSuffix + " " + episodeNumber;
			}
			((TextView) layout.findViewById(R.id.episodeText))
					.setText(episodeText);
			layout.findViewById(R.id.episodeText).setVisibility(View.VISIBLE);
		}else{
			layout.findViewById(R.id.episodeText).setVisibility(View.INVISIBLE);
		}
		if (isLargeLayout) {
			RelativeLayout imageContainer = (RelativeLayout) layout.findViewById(R.id.imageContainer);
			RelativeLayout.LayoutParams ls = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, IMAGE_CONTAINER_HEIGHT);
			ls.addRule(RelativeLayout.BELOW, layout.findViewById(R.id.deleteButton).getId());
			// Pulls the image container 30 px up under the delete button on the large layout.
			ls.setMargins(0, -30, 0, 0);
			imageContainer.setLayoutParams(ls);
		}
		float progress = (float) items.get(position - 1).progress;
		if (progress > 0) {

			int width = (int) (progress * imageWidth);
			int height = DeviceUtils.dpToPx(10);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
			View view = layout.findViewById(R.id.progressIndicator);
			view.setLayoutParams(imageParams);
		}
		// The id becomes the slot key that findViewById and the drag methods look up.
		layout.setId(position);
	}

	/**
	 * On the first move of a drag the view has no tag, so its key is recorded and reorderView
	 * brings it to the top. Each move centres the view on the finger plus the scroll offset,
	 * clamped to the bounds: a touch at x 400 on a 300 px view with no scroll gives a left margin
	 * of 250.
	 */
	public void handleDrag(MotionEvent event) {
		if (draggedView != null) {
			int x;
			int y;
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (draggedView.getTag() == null) {
					dragId = draggedView.getId();
					reorderView(draggedView);
				}
				x = (int) (listLayout.getScrollX() + event.getX() - draggedView
						.getWidth() / 2);
				y = (int) (listLayout.getScrollY() + event.getY() - draggedView
						.getHeight() / 2);
				if (x <= minX) {
					x = minX;
				} else if (x >= maxX) {
					x = maxX;
				}
				if (y <= minY) {
					y = minY;
				} else if (y >= maxY) {
					y = maxY;
				}
				dragLayoutParams = new MarginLayoutParams(
						DeviceUtils.dpToPx(itemWidth),
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				dragLayoutParams.setMargins(x, y, 0, 0);
				draggedView.setLayoutParams(new RelativeLayout.LayoutParams(
						dragLayoutParams));

				// The empty background step makes onPostExecute run on the UI thread after this
				// event is handled; there the list may auto-scroll and each other filled slot is
				// tested against the dragged view.
				AsyncTask dragTask = new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] params) {
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						if (slotKeys != null) {
							slotKeys.clear();
							slotKeys = null;
						}
						autoScroll(draggedView.getTop());
						int count = slots.size();
						slotKeys = new ArrayList<Integer>(slots.keySet());
						int id = draggedView.getId();
						for (int i = 0; i < count; i++) {
							int key = slotKeys.get(i);
							if (key == id || isEmptySlot(slots.get(key))) {
								continue;
							}
							dragRect = new Rect(draggedView.getLeft(), draggedView.getTop(), draggedView.getRight(),
									draggedView.getBottom());
							Rect slotRect = new Rect(slots.get(key).bounds);
							// A slot counts as hit only when the dragged view reaches its inner
							// rectangle, 120 px in from each side, which keeps neighbours from
							// swapping on a light overlap.
							if (dragRect.intersects(slotRect.left + TOUCH_INSET,
									slotRect.top + TOUCH_INSET, slotRect.right - TOUCH_INSET,
									slotRect.bottom - TOUCH_INSET)) {
								reorderItems(id, key);
							}
						}
					}
				};
				dragTask.execute((Void) null);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// On release the tag is cleared so the next drag raises the view again, and the
				// view glides back to its slot's bounds.
				if (!isEmptySlot(slots.get(draggedView.getId()))) {
					dragId = -1;
					draggedView.setTag(null);
					animateBack(draggedView);
				}
			}
		}
	}

	/**
	 * maxX lets the tile run 25 dp past the right edge; maxY keeps its top at least one tile
	 * height above the content bottom.
	 */
	public void computeBounds(int height) {
		minX = 0;
		maxX = DeviceUtils.screenWidth
				- DeviceUtils.dpToPx(itemWidth)
				+ DeviceUtils.dpToPx(25);
		minY = 0;
		maxY = height - DeviceUtils.dpToPx(ITEM_HEIGHT);
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public void updateLayoutMetrics() {
		// Example with 5 tablet columns, a density of 1.5 and a 1280 px screen: width = 375 px,
		// minWidth = 5 × 375 + 30 = 1905, the excess of 625 is split over 5 columns to leave 250
		// px, so itemWidth is 166 dp and itemGap is what remains of the screen split into 6 gaps.
		int columnCount = COLUMNS_PHONE;
		int phoneSpan = 0;
		int screenWidth = DeviceUtils.screenWidth;
		int tabletSpan;
		if (AppSettings.getInstance().isLandscape()) {
			if (DeviceUtils.isTablet) {
				columnCount = COLUMNS_TABLET;
				tabletSpan = 4;
			} else {
				tabletSpan = 0;
				phoneSpan = 2;
			}
		} else if (DeviceUtils.isTablet) {
			tabletSpan = 3;
			columnCount = COLUMNS_SMALL;
		} else {
			columnCount = MIN_COLUMNS;
			tabletSpan = 0;
			phoneSpan = 1;
		}
		int columnSpan = DeviceUtils.isTablet ? tabletSpan * SMALL_GAP : phoneSpan * MIN_GAP;
		int width = DeviceUtils.dpToPx(250);
		int minWidth = ((columnCount * width) + DeviceUtils.dpToPx(columnSpan));
		// shrink the items when the columns do not fit on the screen
		itemWidth = minWidth > screenWidth ? ((int) ((width - (minWidth - screenWidth) / columnCount) / DeviceUtils.density))
				: 250;

		itemGap = (DeviceUtils.screenWidth - (DeviceUtils
				.dpToPx(itemWidth) * columnCount))
				/ (columnCount + 1);
	}

	/**
	 * Only when there are extra rows. Scrolls down 50 pixels on a drag event when the view is more
	 * than 284 pixels below the scroll position and the threshold is not reached, and up 50 when
	 * it is above the scroll position; at most once per 40 ms (60 on a phone), without blocking
	 * the UI thread.
	 */
	private void autoScroll(int viewTop) {
		if (hasExtraRows() && SystemClock.uptimeMillis() >= nextScrollTime) {
			if (viewTop > listLayout.getScrollY() + 284
					&& listLayout.getScrollY() < WatchListPage.scrollThreshold) {
				listLayout.scrollBy(0, 50);
				nextScrollTime = SystemClock.uptimeMillis() + (DeviceUtils.isTablet ? 40 : 60);
			} else if (viewTop < listLayout.getScrollY() && listLayout.getScrollY() > 0) {
				listLayout.scrollBy(0, -50);
				nextScrollTime = SystemClock.uptimeMillis() + (DeviceUtils.isTablet ? 40 : 60);
			}
		}
	}

	/**
	 * Positions one apart trade places directly; anything further, including the tile straight
	 * above or below in the next row, shifts every tile in between.
	 */
	private void reorderItems(int dragId, int swapId) {
		int dragIndex = slotOf(dragId);
		int swapIndex = slotOf(swapId);
		if (distanceBetween(dragIndex, swapIndex) == 1) {
			animateSwap(dragId, swapId);
		} else {
			shiftRange(dragId, swapId);
		}
	}

	private void animateSwap(final int dragId, final int swapId) {
		final View swapItem = listLayout.findViewById(swapId);
		if (swapItem != null) {
			// The offset is taken before swapSlots, while the dragged key still holds its old
			// bounds, so the other tile slides to where the dragged one sat; after the swap those
			// bounds belong to swapId, and the end handler pins its margins there.
			int dx = slots.get(dragId).bounds.left + swapItem.getPaddingLeft()
					- swapItem.getLeft();
			int dy = slots.get(dragId).bounds.top + swapItem.getPaddingTop()
					- swapItem.getTop();

			swapSlots(dragId, swapId);
			swapAnimation = null;
			swapAnimation = new TranslateAnimation(0, dx, 0, dy);
			swapAnimation.setDuration(ANIMATION_DURATION);
			swapAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A TranslateAnimation only moves drawing, so the real margins are set after
					// it ends, on the UI thread via onPostExecute.
					AsyncTask animationTask = new AsyncTask() {
						@Override
						protected Object doInBackground(Object[] params) {
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							if (slots != null
									&& !isEmptySlot(slots.get(swapId))) {
								dragLayoutParams = new MarginLayoutParams(
										DeviceUtils.dpToPx(itemWidth),
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								dragLayoutParams.setMargins(
										slots.get(swapId).bounds.left,
										slots.get(swapId).bounds.top, 0, 0);
								listLayout
										.findViewById(swapId)
										.setLayoutParams(
												new RelativeLayout.LayoutParams(
														dragLayoutParams));
							}
						}
					};
					animationTask.execute((Void) null);
				}
			});
			swapItem.startAnimation(swapAnimation);
		}
	}

	/**
	 * Moving forward, each tile after the dragged one steps back one slot. Moving backward, tiles
	 * step forward, walking from the dragged position down to the target.
	 */
	private void shiftRange(int dragId, int swapId) {
		int dragIndex = slotOf(dragId);
		int swapIndex = slotOf(swapId);
		// Set so animateShift skips the dragged view. In both directions the dragged key is the
		// toSlot of each step, so it trades positions one slot at a time. Example: dragging 5 onto
		// 2 moves key 4 to 5, key 3 to 4 and key 2 to 3, leaving the dragged key at position 2.
		this.dragId = dragId;
		if (dragIndex < swapIndex) {
			for (int i = dragIndex + 1; i <= swapIndex; i++) {
				fromSlot = findKeyAtSlot(i);
				toSlot = findKeyAtSlot(i - 1);
				animateShift();
			}
		} else {
			for (int i = dragIndex; i >= swapIndex; i--) {
				fromSlot = findKeyAtSlot(i);
				toSlot = findKeyAtSlot(i + 1);
				animateShift();
			}
		}
	}

	/**
	 * Skips when either key is -1, when the view is the dragged one, or when the target slot is
	 * empty. The target top-left is stored in targetRects for SlideAnimation to apply at the
	 * end. Slots are swapped at once, so the next hit test already sees the new layout.
	 */
	private void animateShift() {
		if (fromSlot == -1 || toSlot == -1) {
			return;
		}
		movingView = listLayout.findViewById(fromSlot);
		if (movingView == null || dragId == fromSlot || slots == null
				|| isEmptySlot(slots.get(toSlot))) {
			return;
		}
		// The offset runs from the view's current corner to the target slot's corner, padding
		// included.
		moveDx = slots.get(toSlot).bounds.left + movingView.getPaddingLeft()
				- movingView.getLeft();
		moveDy = slots.get(toSlot).bounds.top + movingView.getPaddingTop()
				- movingView.getTop();

		targetRects.put(fromSlot, new Rect(
				slots.get(toSlot).bounds.left,
				slots.get(toSlot).bounds.top, 0, 0));
		swapSlots(toSlot, fromSlot);
		slideAnimation = null;
		slideAnimation = new SlideAnimation(fromSlot, 0, moveDx, 0, moveDy);
		slideAnimation.setDuration(ANIMATION_DURATION);
		movingView.startAnimation(slideAnimation);
	}

	private int distanceBetween(int a, int b) {
		return a > b ? a - b : b - a;
	}

	/**
	 * The entry built from the other key's slot goes under each key, so each key takes over its
	 * partner's position and bounds; the items are then traded back, so each key keeps its own
	 * item.
	 */
	private void swapSlots(int dragId, int swapId) {
		if (isEmptySlot(slots.get(dragId)) || isEmptySlot(slots.get(swapId))) {
			return;
		}
		WatchListSlot dragSlot = new WatchListSlot(slots.get(dragId));
		WatchListSlot swapSlot = new WatchListSlot(slots.get(swapId));
		slots.put(dragId, swapSlot);

		slots.put(swapId, dragSlot);
		ContentItem copy = copyItem(dragSlot.item);
		dragSlot.item = copyItem(swapSlot.item);
		swapSlot.item = copy;
	}

	public void checkItems() {
		for (int i = 0; items != null && i < items.size(); i++) {
		}
	}

	/**
	 * Logs every slot in slotKeys order with its position, offering key and title.
	 */
	public void logItems() {
		for (int i = 0; slotKeys != null && i < slotKeys.size(); i++) {
			if (slotKeys.get(i) != null && slots.get(slotKeys.get(i)) != null) {
				Logger.log(LOG_TAG, "key: " + slotKeys.get(i) + "pos: "
						+ slots.get(slotKeys.get(i)).position + " offeringTKey: "
						+ slots.get(slotKeys.get(i)).item.offeringKey
						+ " Title: " + slots.get(slotKeys.get(i)).item.title);
			}
		}
	}

	private void animateBack(final View view) {
		final int key = view.getId();
		if (isEmptySlot(slots.get(key))) {
			return;
		}
		// The view returns to the bounds its key holds now, which swaps may have changed during
		// the drag.
		int dx = slots.get(key).bounds.left + view.getPaddingLeft()
				- view.getLeft();
		int dy = slots.get(key).bounds.top + view.getPaddingTop()
				- view.getTop();
		dropAnimation = null;
		dropAnimation = new TranslateAnimation(0, dx, 0, dy);
		dropAnimation.setDuration(ANIMATION_DURATION);
		dropAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AsyncTask animationTask = new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] params) {
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						if (slots != null && !isEmptySlot(slots.get(key))) {
							dragLayoutParams = new MarginLayoutParams(
									DeviceUtils.dpToPx(itemWidth),
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							dragLayoutParams.setMargins(slots.get(key).bounds.left,
									slots.get(key).bounds.top, 0, 0);
							view.setLayoutParams(new RelativeLayout.LayoutParams(
									dragLayoutParams));
						}
					}
				};
				animationTask.execute((Void) null);
			}
		});
		view.startAnimation(dropAnimation);
	}

	/**
	 * Removing and re-adding the view puts it last among its siblings, so it draws above the
	 * others; its margins come from its current left and top so it does not jump. The tag makes
	 * handleDrag do this once per drag.
	 */
	private void reorderView(View dragView) {
		if (dragView == null) {
			return;
		}
		ViewParent parent = dragView.getParent();
		if (parent == null) {
			return;
		}
		((ViewGroup) parent).removeView(dragView);
		dragView.setTag("view reordered.");
		dragLayoutParams = new MarginLayoutParams(DeviceUtils.dpToPx(itemWidth),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dragLayoutParams.setMargins(dragView.getLeft(), dragView.getTop(), 0, 0);

		dragView.setLayoutParams(new RelativeLayout.LayoutParams(
				dragLayoutParams));
		((ViewGroup) parent).addView(dragView);
	}

	private boolean isEmptySlot(WatchListSlot slot) {
		return slot == null || slot.bounds == null || slot.bounds.isEmpty();
	}

	/**
	 * Positions below 1 map to key 1; a position no slot holds gives -1, which animateShift treats
	 * as nothing to do.
	 */
	private int findKeyAtSlot(int slot) {
		if (slot < 1) {
			return 1;
		}
		int key = 1;
		if (slots != null && slotKeys != null) {
			for (int i = 0; i < slotKeys.size(); i++) {
				key = slotKeys.get(i);
				if (slots.get(key) != null) {
					if (slots.get(key).position == slot) {
						return key;
					}
				}
			}
		}
		return -1;
	}

	private int slotOf(int key) {
		return slots != null && slots.containsKey(key) ? slots.get(key).position
				: -1;
	}

	/**
	 * Shifts every tile after the removed one back one slot by treating the removed key as dragged
	 * to the last slot, so it ends at the last position.
	 */
	public void onItemRemoved(int removeId) {
		if (slots == null || slotKeys == null) {
			return;
		}
		slotKeys = new ArrayList<Integer>(slots.keySet());
		int lastSlot = findLastSlot();
		if (slotOf(removeId) < slotOf(lastSlot)) {
			shiftRange(removeId, lastSlot);
		}
	}

	/**
	 * Returns the key with the highest position, or 0 when there is none.
	 */
	private int findLastSlot() {
		int key = 0;
		if (slots == null) {
			return key;
		}
		int p = 0;
		for (int i = 0; i < slotKeys.size(); i++) {
			if (slots.get(slotKeys.get(i)) != null) {
				if (p < slots.get(slotKeys.get(i)).position) {
					p = slots.get(slotKeys.get(i)).position;
				}
			}
		}
		if (p > 0) {
			for (int i = 0; i < slotKeys.size(); i++) {
				if (slots.get(slotKeys.get(i)) != null) {
					if (slots.get(slotKeys.get(i)).position == p) {
						return slotKeys.get(i);
					}
				}
			}
		}
		return key;
	}

	/**
	 * removing blocks a second delete until its request is answered or fails. onItemRemoved must
	 * run while the removed slot is still in slots, because shiftRange reads its position;
	 * slots.remove comes after.
	 */
	public void deleteDraggedItem() {
		if (removing || draggedView == null) {
			return;
		}
		int id = draggedView.getId();
		WatchListSlot slot = slots.get(id);
		String offeringKey = slot.item.offeringKey;
		if (offeringKey == null) {
			return;
		}
		removing = true;
		onItemRemoved(id);
		listLayout.removeView(draggedView);
		// Position read after onItemRemoved and before the slot is removed from slots.
		onItemRemovedView(slotOf(id));
		slots.remove(id);
		// Each matching entry is removed from items and handed to toggleItem with no layout, which
		// sends a remove request for it.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).offeringKey != null) {
				if (items.get(i).offeringKey.equals(offeringKey)) {
					toggleItem(items.remove(i), null);
				}
			}
		}
		notifyWatchlistUpdated();
		if (!isEmpty()) {
			emptyText.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// With nothing left, the empty text is centred to the right of the last played tile.
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.addRule(
					RelativeLayout.RIGHT_OF,
					listLayout.findViewById(R.id.lastPlayedItemLayout)
							.getId());
			emptyText.setLayoutParams(params);
			emptyText.setVisibility(View.VISIBLE);
		}
		draggedView = null;
		relayoutAfterRemoval();
	}

	private void onItemRemovedView(int removeId) {
	}

	/**
	 * Recomputes only contentHeight and the scroll threshold for one item fewer, with the row math
	 * of rebuildLayout; tiles are not moved, and the frame is resized only when a single row
	 * remains.
	 */
	private void relayoutAfterRemoval() {
		int columnCount = COLUMNS_TABLET;
		if (DeviceUtils.isTablet) {
			if (AppSettings.getInstance().isPortrait()) {
				columnCount = COLUMNS_SMALL;
			} else {
				columnCount = COLUMNS_TABLET;
			}
		} else {
			if (AppSettings.getInstance().isPortrait()) {
				columnCount = MIN_COLUMNS;
			} else {
				columnCount = COLUMNS_PHONE;
			}
		}
		int addRow = ((items.size() + 1) % columnCount == 0 ? 0 : 1);
		int rows = (items.size() + 1) / columnCount + addRow;
		int position = 0;
		rowLoop:
		for (int y = 1; y <= rows; y++) {
			for (int x = 1; x <= columnCount; x++) {
				// position 0 is taken by the last played item
				if (position != 0) {
					if (position > items.size()) {
						break rowLoop;
					}
					contentHeight = (y - 1)
							* (DeviceUtils.dpToPx(ITEM_HEIGHT) - DeviceUtils
									.dpToPx(TOUCH_INSET / 12));
				}
				position++;
			}
		}
		contentHeight += DeviceUtils.dpToPx(ITEM_HEIGHT)
				+ DeviceUtils.dpToPx(25);
		int scrollHeight = (int) listLayout.getContext().getResources().getDimension(R.dimen.watchListRootLayoutHeight);
		WatchListPage.scrollThreshold = WatchListManager.getInstance().contentHeight - scrollHeight;
		if (rows == 1) {
			resizeList(0);
		}
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public boolean closeWatchList() {
		boolean finish = false;
		if (listLayout != null) {
			PlayerState.isActive = false;
			WatchListManager.getInstance().bitmapCache.clear();
			WatchListManager.getInstance().isEditing = false;
			WatchListManager.getInstance().rebuildList();
			draggedView = null;
			gestureDetector = null;
			if (!isEmpty()) {
				WatchListManager.getInstance().toggleItem(null, null);
			}
			if (listLayout != null
					&& !((Activity) listLayout.getContext()).isFinishing()) {
				finish = true;
				((Activity) listLayout.getContext()).finish();
			}
			WatchListManager.getInstance().resetViews();
		}
		return finish;
	}

	private String getImageKey(ContentItem item) {
		String key = null;
		if (item != null) {
			// A non-null imageUrl is used as the image key before imageKey.
			key = item.imageUrl != null ? item.imageUrl : item.imageKey;
		}
		return key;
	}

	public boolean hasExtraRows() {
		return extraRows;
	}

	/**
	 * Carries the slot key so the end handler can find the view and its target in targetRects,
	 * and fix it there as layout margins.
	 */
	private class SlideAnimation extends TranslateAnimation implements
			AnimationListener {
		private int slot;

		public SlideAnimation(int slot, float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
			this.slot = slot;
			this.setAnimationListener(this);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs on the UI thread after the slide; skipped when slots are gone or the key's slot
			// is empty, otherwise the view is pinned at the top-left stored in targetRects.
			AsyncTask animationTask = new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (slots == null || isEmptySlot(slots.get(slot))) {
						return;
					}
					Rect rect = new Rect(targetRects.get(slot));
					dragLayoutParams = new MarginLayoutParams(
							DeviceUtils.dpToPx(itemWidth),
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					dragLayoutParams.setMargins(rect.left, rect.top, 0, 0);
					(listLayout.findViewById(slot))
							.setLayoutParams(new RelativeLayout.LayoutParams(
									dragLayoutParams));
				}
			};
			animationTask.execute((Void) null);
		}
	}
}
