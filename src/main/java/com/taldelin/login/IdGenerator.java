/*
 * Joins the device's ANDROID_ID and a random UUID; with no device id the UUID alone is returned,
 * with no dash.
 */
package com.taldelin.login;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Makes the unique id of one playback.
 */
public class IdGenerator {

	/** A new id joining the device id and a random part. */
	public static String generate(Context context) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (device == null ? "" : device + "-") + UUID.randomUUID().toString();
	}
}
