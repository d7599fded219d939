/*
 * Shows a numbered alert by running it through an ActionRunner built on the given context.
 */
package com.taldelin.phone.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.taldelin.core.ActionRunner;

/**
 * The "no network" popup of the phone pages: the app's numbered alert (3 = no connection).
 */
public class NetworkErrorPopup {

	public void show(Context context, int alertId) {
		// The context must be a FragmentActivity, since any other Context fails this cast.
		new ActionRunner((FragmentActivity) context).run(alertId);
	}
}
