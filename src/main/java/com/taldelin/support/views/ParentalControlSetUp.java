/*
 * Records itself as the current setup when it builds the page, and leaves both the page and its
 * unsaved-edit check to ParentalControlsMaintenanceView's static state.
 */
package com.taldelin.support.views;

import android.content.Context;
import android.view.View;

import com.taldelin.activities.ParentalControlsMaintenanceView;

/**
 * The parental-control setup in progress on the settings screen: builds the maintenance page and
 * answers for its unsaved edits until it is reset.
 */
public class ParentalControlSetUp {
	private static ParentalControlSetUp instance;

	public static ParentalControlSetUp getInstance() {
		return instance;
	}

	public View createView(Context context, String title) {
		instance = this;
		return new ParentalControlsMaintenanceView().createView(context, title);
	}

	/** Discards the setup left in progress. */
	public void reset() {
		ParentalControlsMaintenanceView.releaseStatics();
		// After reset, getInstance returns null until createView runs again.
		instance = null;
	}

	public boolean hasUnsavedChanges() {
		return ParentalControlsMaintenanceView.hasUnsavedChanges();
	}
}
