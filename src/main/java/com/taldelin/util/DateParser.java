/*
 * Turns server date strings into Date values by trying fixed patterns in turn, and formats the
 * current time back in the first pattern.
 */
package com.taldelin.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers: token expiry values, schedule times and the current time.
 */
public class DateParser {
	/**
	 * Ordered from most to least specific, because DateFormat.parse(String) accepts a match on a
	 * leading part of the text; the date-only form would otherwise take a full timestamp and drop
	 * its time.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd" };

	/**
	 * The expiry time in epoch milliseconds as a string. A stored number is taken as milliseconds;
	 * a date is converted. Anything else comes back unchanged, so parsing it as a long fails.
	 */
	public static String parseExpiration(String value) {
		// value must not be null, because trim on null throws NullPointerException.
		String trimmed = value.trim();
		if (trimmed.matches("\\d+")) {
			return trimmed;
		}
		Date date = parseDate(trimmed);
		return date == null ? value : String.valueOf(date.getTime());
	}

	/** The real current time in epoch milliseconds. */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** The date a schedule or server string stands for, or null when it matches no known form. */
	public static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// A trailing Z becomes +0000 and an offset such as +05:30 becomes +0530, the form the Z
		// pattern letter reads; text without an offset is read in the default time zone.
		String text = value.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** The current time in the first form parseDate reads. */
	public static String getCurrentDate() {
		return new SimpleDateFormat(PATTERNS[0], Locale.US).format(new Date(currentTime()));
	}
}
