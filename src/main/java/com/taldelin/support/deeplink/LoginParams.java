/*
 * Plain mutable holder with public fields and no logic, passed between the caller and the sign-out
 * call.
 */
package com.taldelin.support.deeplink;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * What the sign-out call works with: where it runs, the progress view and button it updates, and
 * its result ("OK" once signed out).
 */
public class LoginParams {
	public Context context;
	public View progressView;
	public Button button;
	public String result;
}
