/*
 * Draws the letters given to setLetters in equal horizontal bands over its height, and maps a
 * touch height back to the letter of that band.
 */
package com.taldelin.tablet.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.taldelin.util.DeviceUtils;

/**
 * The A to Z side index of a content list: draws the index letters top to bottom in equal slots
 * and tells which letter lies at a height.
 */
public class CustomIndexView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] letters = new String[0];

	public CustomIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(DeviceUtils.dpToPx(12));
	}

	public void setLetters(String[] letters) {
		this.letters = letters;
		invalidate();
	}

	/** The letter in the slot at height y; "" when there are no letters. */
	public String getLetterAt(int y) {
		if (letters.length == 0 || getHeight() == 0) {
			return "";
		}
		// E.g. 26 letters over 260 px: y 25 gives band 2, and heights above or below the view
		// clamp to the first or last letter.
		return letters[Math.max(0, Math.min(letters.length - 1, y * letters.length / getHeight()))];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Guarded against zero letters; each baseline sits half a text size below the middle of
		// its band.
		float slot = (float) getHeight() / Math.max(1, letters.length);
		for (int i = 0; i < letters.length; i++) {
			canvas.drawText(letters[i], getWidth() / 2f, slot * i + (slot + paint.getTextSize()) / 2, paint);
		}
	}
}
