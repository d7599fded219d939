/*
 * Single-method callback that receives a context and the id of the page to open next.
 */
package com.taldelin.support.listeners;

import android.content.Context;

/**
 * Told where to go once a sign-out or a main-page load has finished (page ids of PhoneNavigator).
 */
public interface NavigationCallback {
	void navigate(Context context, int page);
}
