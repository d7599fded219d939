/**
 * Stand-in for the GL drawing of the home tiles: it draws nothing. load() reports the tiles shown
 * at once, and tap() opens the home entry under the point, taking the entries in order as a plain
 * grid of four columns and three rows over the screen.
 */
package com.taldelin.tablet.renderer;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.taldelin.data.UserSession;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.DetailPageActivity;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.tablet.ProductInfoActivity;
import com.taldelin.util.DeviceUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ContentState implements GLSurfaceView.Renderer {
	private static final int COLUMNS = 4;
	private static final int ROWS = 3;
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
		int index = (int) (y * ROWS / DeviceUtils.screenHeight) * COLUMNS + (int) (x * COLUMNS / DeviceUtils.screenWidth);
		if (entries != null && index < entries.size()) {
			activity.startActivity(intentFor(entries.get(index)));
		}
	}

	/**
	 * Opens an entry as HomeScreenActivity.launchPage opens a launch request: a series (itemType
	 * CATEGORY) or a collection (PACKAGE) on the series page, any other title on its product page.
	 */
	private Intent intentFor(ContentItem entry) {
		if ("CATEGORY".equals(entry.itemType) || "PACKAGE".equals(entry.itemType)) {
			return new Intent(activity, DetailPageActivity.class).putExtra("series_tkey", entry.tKey)
					.putExtra("pageTitle", entry.title).putExtra("product_type", entry.itemType);
		}
		return new Intent(activity, ProductInfoActivity.class).putExtra("productTKey", entry.tKey);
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
