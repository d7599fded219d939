/*
 * Callback for the login flows: loadPage opens a page by its id, and show displays an overlay
 * chosen by its type string.
 */
package com.taldelin.support.listeners;

import android.content.Context;

/**
 * Opens pages by id and shows the overlays ("overlay" progress, "genre" picker) of the login flows.
 */
public interface OverlayHandler {
	void loadPage(Context context, int page);

	void show(Context context, Object data, String type);
}
