/*
 * Keeps two views of the screen: static fields copied from a caller's Context by
 * refreshDisplayMetrics, and getters that read the application context's resources on every call.
 * The fields are only as current as the last refresh, while the getters reflect the present
 * configuration.
 */
package com.taldelin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.taldelin.HBOApplication;
import com.taldelin.logging.Logger;

/**
 * Screen metrics of the device, refreshed from the Context's display metrics, and the playback
 * position shared between screens.
 */
public class DeviceUtils {
	public static boolean isLandscape;
	/** The orientation before the last refresh. */
	public static boolean wasLandscape;
	public static boolean isTablet;
	/** True before Android 4.0, where the player cannot place the video itself. */
	public static boolean isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/** Screen size in pixels. */
	public static int screenWidth;
	public static int screenHeight;
	/** Pixels per dp. */
	public static float density = 1;
	public static float scale = 1;
	/** Extra card scaling chosen by the product card for the screen size. */
	public static float scaleFactor = 1;

	public static int playbackProgress;
	public static long playbackPosition;
	public static int playbackIndex;
	public static boolean pendingPlayback;
	public static boolean pendingResume;

	/** Reads the metrics of the context's display; tag names the caller in the log. */
	public static void refreshDisplayMetrics(Context context, String tag) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		// Saved before isLandscape is overwritten, so comparing the two after a refresh shows
		// whether the orientation turned.
		wasLandscape = isLandscape;
		isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Uses the same rule as isTablet(): a screen-size class of large or bigger.
		isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		// scale gets the same value as density here.
		scale = metrics.density;
		Logger.debug("DeviceUtils", tag + ": " + screenWidth + "x" + screenHeight + " density " + density);
	}

	public static int dpToPx(float dp) {
		// Adds 0.5 before the int cast so the result rounds: 5 dp at density 2.75 is 13.75 px,
		// plus 0.5 gives 14.25, which casts to 14, the nearest whole pixel.
		return (int) (dp * appMetrics().density + 0.5f);
	}

	public static float scaleFloat(float dp) {
		// The unrounded counterpart of dpToPx.
		return dp * appMetrics().density;
	}

	public static int getScreenWidth() {
		return appMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return appMetrics().heightPixels;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The screen density in dots per inch. */
	public static int getScreenMetric() {
		return appMetrics().densityDpi;
	}

	public static boolean isLandscape() {
		// Reads the live configuration, unlike the isLandscape field, which holds the value from
		// the last refresh.
		return HBOApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Large and extra-large screens are tablets. */
	public static boolean isTablet() {
		return (HBOApplication.getAppContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static DisplayMetrics appMetrics() {
		return HBOApplication.getAppContext().getResources().getDisplayMetrics();
	}
}
