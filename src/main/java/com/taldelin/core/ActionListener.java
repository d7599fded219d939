/*
 * Every callback has an empty default, so a listener, or the empty one ActionRunner makes when
 * none is given, overrides only the events it handles; the id passed tells the dialogs apart.
 */
package com.taldelin.core;

import android.view.View;

/**
 * Callbacks of the numbered dialogs ActionRunner shows; a listener overrides the ones it needs.
 */
public interface ActionListener {

	/** The positive button; view is the dialog's content view when it has one (dialog 31). */
	default void onActionConfirmed(int id, View view) {
	}

	/** The negative button. */
	default void onActionCancelled(int id) {
	}

	/** Closed without a button: back key or a touch outside. */
	default void onActionDismissed(int id) {
	}

	default void onActionShown(int id) {
	}

	/** The neutral button. */
	default void onActionNeutral(int id) {
	}
}
