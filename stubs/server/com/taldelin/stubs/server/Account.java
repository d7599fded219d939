/**
 * Stand-in for the backend's per-user store: one user of the users data file with the state the
 * server keeps for them (watchlist order, parental PIN and ratings, bookmarks, series passes,
 * server clock offset, session token, open streams and playback events). Subscriptions are never
 * read from data: a user is a subscriber only when a test's own call says so.
 */
package com.taldelin.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {
	final JSONObject user;
	final List<String> watchlist = new ArrayList<>();
	final Set<String> seriesPasses = new LinkedHashSet<>();
	/** Offering key to seconds watched. */
	final Map<String, Long> bookmarks = new LinkedHashMap<>();
	/** SubMovies, SubTVShows, PrimaryMovies, PrimaryTVShows to rating ("" = unrestricted). */
	final Map<String, String> ratings = new LinkedHashMap<>();
	String pin;
	String sessionToken;
	String lastPlayed;
	int offsetHours;
	int openStreams;
	int events;
	boolean subscriber;

	Account(JSONObject user) throws JSONException {
		this.user = user;
		pin = user.optString("pin");
		watchlist.addAll(Catalogue.keys(user.getJSONArray("watchlist")));
		seriesPasses.addAll(Catalogue.keys(user.getJSONArray("seriesPasses")));
		JSONObject marks = user.getJSONObject("bookmarks");
		for (Iterator<String> keys = marks.keys(); keys.hasNext();) {
			// lastPlayed ends as whichever bookmark key the iterator yields last, or stays null
			// when there are none.
			lastPlayed = keys.next();
			bookmarks.put(lastPlayed, marks.getLong(lastPlayed));
		}
		for (String rating : new String[] { "SubMovies", "SubTVShows", "PrimaryMovies", "PrimaryTVShows" }) {
			ratings.put(rating, user.getJSONObject("ratings").optString(rating));
		}
	}

	long bookmark(String offeringKey) {
		Long seconds = bookmarks.get(offeringKey);
		return seconds == null ? 0 : seconds;
	}

	/** The content filter of the ratings: the restricted ones joined with commas. */
	String filter() {
		StringBuilder filter = new StringBuilder();
		for (String rating : ratings.values()) {
			if (rating.length() > 0) {
				// Ratings "", "PG", "", "R" give "PG,R"; all empty gives an empty filter.
				filter.append(filter.length() == 0 ? "" : ",").append(rating);
			}
		}
		return filter.toString();
	}
}
