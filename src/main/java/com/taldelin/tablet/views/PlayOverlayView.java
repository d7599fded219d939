/*
 * Draws the image as usual and, when setProgressAngle has given a positive angle, a white stroked
 * arc over it, clockwise from the top.
 */
package com.taldelin.tablet.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * The play button over a video poster, with a ring around it showing how much of the video has
 * been watched (an angle of 0 to 360 degrees, starting at the top).
 */
public class PlayOverlayView extends ImageView {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();
	private int progressAngle;

	public PlayOverlayView(Context context) {
		super(context);
		ringPaint.setStyle(Paint.Style.STROKE);
		// Four density-independent pixels, so the ring keeps its thickness across screens.
		ringPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		ringPaint.setColor(Color.WHITE);
	}

	public void setProgressAngle(int angle) {
		progressAngle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (progressAngle > 0) {
			// Insetting by half the stroke keeps the ring inside the view instead of clipping its
			// outer edge.
			float inset = ringPaint.getStrokeWidth() / 2;
			ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
			// -90 degrees is the top; 180 draws the right half, and 360 the whole ring.
			canvas.drawArc(ringBounds, -90, progressAngle, false, ringPaint);
		}
	}
}
