/*
 * Loads the body typeface from assets once and keeps it in a static field; the title face is built
 * from it in bold and also cached, and the light and plain getters return the body face itself.
 */
package com.taldelin.login;

import android.graphics.Typeface;

import com.taldelin.HBOApplication;

/**
 * The app's typefaces, read once from the fonts in assets.
 */
public class FontManager {
	/** The body face; the action bar title span reads the same asset. */
	public static final String REGULAR_FONT = "fonts/GothamBook";

	private static Typeface regular;
	private static Typeface title;

	/**
	 * Synchronized so that concurrent first calls read the asset only once.
	 */
	public static synchronized Typeface getRegularTypeface() {
		if (regular == null) {
			regular = Typeface.createFromAsset(HBOApplication.getAppContext().getAssets(), REGULAR_FONT);
		}
		return regular;
	}

	/** The light weight: the app ships one face, so it is the body face. */
	public static Typeface getLightTypeface() {
		return getRegularTypeface();
	}

	/** The bold weight of the body face. */
	public static synchronized Typeface getTitleTypeface() {
		if (title == null) {
			title = Typeface.create(getRegularTypeface(), Typeface.BOLD);
		}
		return title;
	}

	public static Typeface getTypeface() {
		return getRegularTypeface();
	}

	/** The platform's default face, for texts that keep the system look. */
	public static Typeface getDefaultTypeface() {
		return Typeface.DEFAULT;
	}
}
