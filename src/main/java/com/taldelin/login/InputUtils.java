/*
 * Asks the input method service to hide the keyboard bound to the view's window; callers may pass
 * the focused view, which can be null.
 */
package com.taldelin.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helper.
 */
public class InputUtils {

	/** Hides the soft keyboard shown for the view; a null view (nothing focused) is ignored. */
	public static void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
