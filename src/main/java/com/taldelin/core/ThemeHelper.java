/*
 * Singleton of window helpers: the pixel format set before content, full-screen entry and exit,
 * and checks for GL ES 2.0, system night mode and the API level that allows immersive flags.
 * enterFullScreen and exitFullScreen work as a pair, each changing both the window flag and, from
 * KitKat on, the decor view's system UI flags.
 */
package com.taldelin.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taldelin.HBOApplication;

/**
 * Window look of the screens: pixel format, full screen, immersive mode, GL support.
 */
public class ThemeHelper {
	/**
	 * The layout flags keep content laid out as if the bars were hidden, the hide flags remove the
	 * bars, and sticky immersive lets a swipe show them briefly before they hide again.
	 */
	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static ThemeHelper instance;

	public static synchronized ThemeHelper getInstance() {
		if (instance == null) {
			instance = new ThemeHelper();
		}
		return instance;
	}

	/** Called before setContentView: full-colour surfaces for the images and the GL home wall. */
	public void applyTheme(Window window) {
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/** True when the device offers OpenGL ES 2.0, which the home wall renders with. */
	public boolean isGlSupported() {
		ActivityManager manager = (ActivityManager) HBOApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0 and
		// 0x30000 also passes; a missing service gives false.
		return manager != null && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/** True while the system is in night mode. */
	public boolean isDarkTheme() {
		// The mask isolates the night bits of uiMode, so night mode off or undefined gives false.
		return (HBOApplication.getAppContext().getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/** True when the system bars can be hidden until swiped in (API 19 and later). */
	public boolean isImmersiveMode() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public void enterFullScreen(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (isImmersiveMode()) {
			window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		}
	}

	public void exitFullScreen(Window window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (isImmersiveMode()) {
			// VISIBLE clears all the immersive flags at once and brings back both bars.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
