/*
 * init registers this view as the player's render listener. The stub player's start then sends
 * onVideoRenderCreate with 1280 by 720, which sets the video size and fires
 * onFirstVideoRenderCreate once per renderer, followed by onVideoSizeChanged, before the event is
 * forwarded to the post listener.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the NexPlayer SDK's video renderer view: it draws nothing. It takes the player's
 * render events, keeps the video size and output rectangle, and passes the events on to its
 * listener and to the listener set to follow the player's own.
 */
public class NexVideoRenderer extends View implements NexPlayer.IVideoRendererListener {

	public interface IListener {
		void onDisplayedRectChanged();

		void onFirstVideoRenderCreate();

		void onSizeChanged();

		void onVideoSizeChanged();
	}

	private IListener listener;
	private NexPlayer.IVideoRendererListener postListener;
	private final Rect displayedRect = new Rect();
	private final Point videoSize = new Point();
	private boolean renderCreated;

	public NexVideoRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Nothing is drawn, so there is no surface to protect. */
	public void setSurfaceSecure(boolean secure) {
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	public void setPostNexPlayerVideoRendererListener(NexPlayer.IVideoRendererListener postListener) {
		this.postListener = postListener;
	}

	public void init(NexPlayer player) {
		player.setVideoRendererListener(this);
	}

	public Rect getDisplayedRect() {
		return new Rect(displayedRect);
	}

	public void setOutputPos(int left, int top, int width, int height) {
		displayedRect.set(left, top, left + width, top + height);
		if (listener != null) {
			listener.onDisplayedRectChanged();
		}
	}

	public void getVideoSize(Point size) {
		size.set(videoSize.x, videoSize.y);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (listener != null) {
			listener.onSizeChanged();
		}
	}

	@Override
	public void onVideoRenderCreate(NexPlayer player, int width, int height, Object bitmap) {
		videoSize.set(width, height);
		if (listener != null) {
			if (!renderCreated) {
				listener.onFirstVideoRenderCreate();
			}
			listener.onVideoSizeChanged();
		}
		renderCreated = true;
		if (postListener != null) {
			postListener.onVideoRenderCreate(player, width, height, bitmap);
		}
	}

	/** The player stand-in sends no other render events. */
	@Override
	public void onVideoRenderCapture(NexPlayer player, int width, int height, int pixelByte, Object bitmap) {
	}

	@Override
	public void onVideoRenderDelete(NexPlayer player) {
	}

	@Override
	public void onVideoRenderPrepared(NexPlayer player) {
	}

	@Override
	public void onVideoRenderRender(NexPlayer player) {
	}
}
