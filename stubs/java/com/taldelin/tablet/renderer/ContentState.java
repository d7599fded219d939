/**
 * Stand-in for the GL drawing of the home tiles: it draws nothing. load() reports the tiles shown
 * at once, and tap() opens the home entry under the point, taking the entries in order as a plain
 * grid of four columns and three rows over the screen, through HomeScreenActivity.launchPage with
 * the page request its item type names.
 */
package com.taldelin.tablet.renderer;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.taldelin.data.UserSession;
import com.taldelin.support.deeplink.RequestParams;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.util.DeviceUtils;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ContentState implements GLSurfaceView.Renderer {
	private static final int COLUMNS = 4;
	private static final int ROWS = 3;
	/** Item types by launchPage's page type; an episode is a title and a collection (PACKAGE) a series. */
	private static final List<String> PAGE_TYPES = Arrays.asList("FEATURE", "NAVIGATION", "CATEGORY", "WATCHLIST",
			"LOGIN", "SEARCH", "SETTINGS");
	public static boolean keepSession;
	public static boolean pendingOrientationCheck;
	public boolean renderPaused;
	public boolean inputEnabled = true;
	public int tiltAmount;
	public float panX;
	public float panY;
	/** Starts inside HomeScreenActivity's zoom bounds. */
	public float zoomLevel = -10f;
	private final HomeScreenActivity activity;
	private final Handler handler;

	public ContentState(HomeScreenActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void setup() {
	}

	public void load() {
		handler.sendEmptyMessage(HomeScreenActivity.MSG_HIDE_LOADING);
	}

	public void release() {
	}

	public void pause() {
		renderPaused = true;
	}

	public void resume() {
		renderPaused = false;
	}

	public void fling(float velocityX, float velocityY) {
	}

	public void tap(float x, float y) {
		List<ContentItem> entries = UserSession.getInstance().getUserData().entries;
		// On a 1200 by 800 screen a tap at (600, 400) gives row 400*3/800 = 1 and column
		// 600*4/1200 = 2, so index 1*4+2 = 6.
		int index = (int) (y * ROWS / DeviceUtils.screenHeight) * COLUMNS + (int) (x * COLUMNS / DeviceUtils.screenWidth);
		if (entries != null && index < entries.size()) {
			for (RequestParams request = requestFor(entries.get(index)); request != null; request = request.next()) {
				activity.launchPage(request);
			}
		}
	}

	/**
	 * The page request of an entry, typed by its item type, with the parameters each page reads. The
	 * watchlist, a page for signed-in users, is asked for behind the sign-in page.
	 */
	private static RequestParams requestFor(ContentItem entry) {
		RequestParams request = new RequestParams();
		// indexOf gives -1 for an unknown type, which max turns into 0, the FEATURE page; PACKAGE
		// takes 2, the CATEGORY page.
		request.setType("PACKAGE".equals(entry.itemType) ? 2 : Math.max(0, PAGE_TYPES.indexOf(entry.itemType)));
		request.put("productTKey", entry.tKey);
		request.put("series_tkey", entry.tKey);
		request.put("pageTitle", entry.title);
		request.put("product_type", entry.itemType);
		request.put("currentCategory", entry.title);
		if (request.getType() == 3) {
			RequestParams signIn = new RequestParams();
			signIn.setType(4);
			signIn.setNext(request);
			return signIn;
		}
		return request;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
