/*
 * Builds the rating list from resource arrays, puts the unrestricted label for movies or TV first,
 * and shows the list in an AlertDialog whose choice is copied into the caller's TextView. The last
 * dialog shown is stored in the singleton so that reset() can dismiss it. reset() also drops the
 * singleton, so the next picker creates a fresh one.
 */
package com.taldelin.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.taldelin.R;

/**
 * The parental rating picker: a list of ratings whose pick is written into the row's label.
 * The dialog on screen is kept so that a configuration change can close it.
 */
public class ParentalDialogs {
	private static ParentalDialogs instance;

	public Dialog dialog;

	public static ParentalDialogs getInstance() {
		if (instance == null) {
			instance = new ParentalDialogs();
		}
		return instance;
	}

	/** Closes any open picker. */
	public static void reset() {
		if (instance != null && instance.dialog != null && instance.dialog.isShowing()) {
			instance.dialog.dismiss();
		}
		instance = null;
	}

	public static class DialogOpener {
		/**
		 * Keys SubMovies and PrimaryMovies list the movie ratings, SubTVShows and PrimaryTVShows
		 * the TV ratings, each led by its unrestricted label.
		 */
		public static void showPicker(Context context, final TextView label, String key) {
			// Any key ending in "Movies" picks the movie list; every other key, unknown ones
			// included, gets the TV list.
			boolean movies = key.endsWith("Movies");
			String[] ratings = context.getResources().getStringArray(movies ? R.array.movie_ratings : R.array.tv_ratings);
			// One extra slot holds the unrestricted label: with 5 ratings, items has 6 entries,
			// which 0 is unrestricted and which 3 is ratings[2].
			final String[] items = new String[ratings.length + 1];
			items[0] = context.getString(movies ? R.string.movies_unrestricted : R.string.tv_unrestricted);
			System.arraycopy(ratings, 0, items, 1, ratings.length);
			getInstance().dialog = new AlertDialog.Builder(context)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the label text changes; this class saves nothing else.
							label.setText(items[which]);
						}
					}).show();
		}
	}
}
