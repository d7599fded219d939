/*
 * Puts a padded white text label inside a frame and makes the whole view its own click listener.
 * It sets the label's text once while being built; each subclass supplies refresh for the text and
 * onClick for the tap.
 */
package com.taldelin.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldelin.util.DeviceUtils;

/**
 * Base of the action views of the action bar's menu: a text button that refresh() brings up to
 * date with the state it shows, and that acts on a tap.
 */
public abstract class AbstractActionView extends FrameLayout implements View.OnClickListener {
	protected final TextView label;

	public AbstractActionView(Context context) {
		super(context);
		label = new TextView(context);
		int padding = DeviceUtils.dpToPx(8);
		label.setPadding(padding, padding, padding, padding);
		label.setTextColor(Color.WHITE);
		addView(label);
		setOnClickListener(this);
		// Runs inside the base constructor, before a subclass's own field initializers, so a
		// subclass's refresh may rely only on label and on outside state.
		refresh();
	}

	public abstract void refresh();
}
