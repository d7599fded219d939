/*
 * Hands this screen's views to the WatchListManager singleton on every resume and lets the manager
 * load and lay out the tiles. Touches are seen first in dispatchTouchEvent, moved into list
 * coordinates and passed either to the manager's drag handling or to a GestureDetector whose
 * scroll listener moves the list. The dragging and scrolling flags, set by the long-press and
 * scroll callbacks, decide which path a touch takes and whether the tiles still receive it.
 */
package com.taldelin.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.tablet.fetch.WatchListManager;

/**
 * The watchlist page. It hands its views to WatchListManager, which loads the list and lays out
 * the grid after the last-played tile. A tap opens a title, a long press drags a tile to another
 * place, Edit shows the delete buttons, and Close or back saves the order and closes the page.
 */
public class WatchListPage extends HBOActionBarActivity {
	/** Largest scroll of the list; WatchListManager sets it from the content height. */
	public static int scrollThreshold;
	private RelativeLayout listLayout;
	private boolean dragging;
	private boolean scrolling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_list_page);
		listLayout = (RelativeLayout) findViewById(R.id.watchListItems);
		// Set before any tile exists, so every tile the manager adds later gets its listeners
		// through tileBinder.
		listLayout.setOnHierarchyChangeListener(tileBinder);
		findViewById(R.id.watchListEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WatchListManager manager = WatchListManager.getInstance();
				// Each tap switches between editing and done, and both the delete buttons and the
				// button label follow the new state.
				manager.isEditing = !manager.isEditing;
				manager.setDeleteButtonsVisibility(manager.isEditing ? View.VISIBLE : View.GONE);
				((Button) view).setText(manager.isEditing ? R.string.watchlist_done : R.string.watchlist_edit);
			}
		});
		findViewById(R.id.watchListClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.getInstance().currentPage = AppState.PageType.WatchlistPage;
		// The views are set again on every resume, before onComplete, because the manager is a
		// shared singleton that outlives any one page.
		WatchListManager manager = WatchListManager.getInstance();
		manager.contentLayout = (RelativeLayout) findViewById(R.id.watchListContent);
		manager.listLayout = listLayout;
		manager.scrollFrame = (FrameLayout) findViewById(R.id.watchListScrollFrame);
		manager.emptyText = (TextView) findViewById(R.id.watchListEmpty);
		manager.progressBar = (ProgressBar) findViewById(R.id.watchListProgress);
		manager.isLargeLayout = AppSettings.getInstance().isLargeLayout();
		manager.gestureDetector = new GestureDetector(this, scroller);
		manager.onComplete();
	}

	@Override
	public void onBackPressed() {
		// closeWatchList saves the order on screen and finishes the page while it shows the list.
		if (!WatchListManager.getInstance().closeWatchList()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		WatchListManager manager = WatchListManager.getInstance();
		// Acts only while the manager still works with this page's list and has a gesture
		// detector; otherwise the touch goes straight to the views.
		if (manager.listLayout == listLayout && manager.gestureDetector != null) {
			// WatchListManager takes touch points relative to the list view.
			int[] origin = new int[2];
			listLayout.getLocationInWindow(origin);
			// A copy is offset so that the original event still reaches the views in window
			// coordinates; the copy is recycled once it has been used.
			MotionEvent listEvent = MotionEvent.obtain(event);
			listEvent.offsetLocation(-origin[0], -origin[1]);
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// A new gesture starts unscrolled, so a plain tap after a scroll opens a tile
				// again.
				scrolling = false;
			}
			if (dragging) {
				manager.handleDrag(listEvent);
				// Once a long press starts a drag, every event up to the finger lifting or being
				// cancelled goes to handleDrag and none to the detector.
				dragging = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
			} else {
				manager.gestureDetector.onTouchEvent(listEvent);
			}
			listEvent.recycle();
			if (scrolling) {
				// A tile under a scrolling finger neither opens nor starts a drag.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private final GestureDetector.SimpleOnGestureListener scroller = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrolling = true;
			// distanceY is positive as the finger moves up, which scrolls the list down; the
			// result stays between 0 and scrollThreshold, e.g. scrollY 100 plus 30 with a
			// threshold of 120 gives 120.
			listLayout.scrollTo(0, Math.max(0, Math.min(scrollThreshold, listLayout.getScrollY() + (int) distanceY)));
			return true;
		}
	};

	/** Gives each tile WatchListManager adds its tap, long-press and delete actions. */
	private final ViewGroup.OnHierarchyChangeListener tileBinder = new ViewGroup.OnHierarchyChangeListener() {
		@Override
		public void onChildViewAdded(View parent, final View tile) {
			View deleteButton = tile.findViewById(R.id.deleteButton);
			if (deleteButton == null) {
				return;
			}
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WatchListManager manager = WatchListManager.getInstance();
					Intent intent = new Intent(WatchListPage.this, ProductInfoActivity.class);
					// The tile's view id is the key of its slot in the manager, and the slot gives
					// the item to open.
					intent.putExtra("productTKey", manager.slots.get(tile.getId()).item.tKey);
					startActivity(intent);
					manager.closeWatchList();
				}
			});
			tile.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The long press only marks the tile; dispatchTouchEvent then sends the
					// following moves to handleDrag.
					WatchListManager.getInstance().draggedView = tile;
					dragging = true;
					return true;
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WatchListManager manager = WatchListManager.getInstance();
					// deleteDraggedItem acts on draggedView, so the tapped tile is marked first.
					manager.draggedView = tile;
					manager.deleteDraggedItem();
				}
			});
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
		}
	};
}
