/*
 * Calls must follow the state order. init moves state 0 to 1, and open accepts only state 1 but
 * posts the change to 2, so start returns -1 until the main looper has run that post. start and
 * resume schedule the tick, pause removes it, and stop drops every pending post. For example, a
 * URL with duration=30 ends after thirty ticks, and state then returns to 2.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

/**
 * Stand-in for the NexPlayer SDK's player: a state machine only, no decoding. An opened stream
 * "plays" for its length (the URL's "duration" query parameter in seconds, else two minutes): the
 * position advances once a second on a main-looper Handler, and the listener hears of the open,
 * buffering, the first frame, each position, seeks and the end, as from a player.
 * States: 0 not initialised, 1 closed, 2 stopped (opened), 3 playing, 4 paused.
 */
public class NexPlayer {

	/** Playback events, delivered on the main looper. */
	public interface IListener {
		void onOpened(NexPlayer player, int durationMs);

		void onBufferingBegin(NexPlayer player);

		void onBuffering(NexPlayer player, int percent);

		void onBufferingEnd(NexPlayer player);

		void onFirstFrame(NexPlayer player);

		void onTime(NexPlayer player, int positionMs);

		void onSeekBegin(NexPlayer player);

		void onSeekComplete(NexPlayer player);

		void onEndOfContent(NexPlayer player);

		void onError(NexPlayer player, int errorCode);
	}

	/** Render events, for the view that shows the video. */
	public interface IVideoRendererListener {
		void onVideoRenderCapture(NexPlayer player, int width, int height, int pixelByte, Object bitmap);

		void onVideoRenderCreate(NexPlayer player, int width, int height, Object bitmap);

		void onVideoRenderDelete(NexPlayer player);

		void onVideoRenderPrepared(NexPlayer player);

		void onVideoRenderRender(NexPlayer player);
	}

	private static final int TICK_MS = 1000;
	private static final int DEFAULT_DURATION_MS = 120000;
	private static final int VIDEO_WIDTH = 1280;
	private static final int VIDEO_HEIGHT = 720;
	private static final int ERROR_INVALID_STATE = -1;

	private final Handler handler;
	private volatile int state = 0;
	private int durationMs;
	private int positionMs;
	private IListener listener;
	private IVideoRendererListener rendererListener;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			positionMs = Math.min(positionMs + TICK_MS, durationMs);
			if (listener != null) {
				listener.onTime(NexPlayer.this, positionMs);
			}
			if (positionMs < durationMs) {
				handler.postDelayed(this, TICK_MS);
			} else {
				state = 2;
				if (listener != null) {
					listener.onEndOfContent(NexPlayer.this);
				}
			}
		}
	};

	public NexPlayer(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/** Readies the engine to render in the given pixel format; nothing is rendered here. */
	public void init(int pixelFormat) {
		if (state == 0) {
			state = 1;
		}
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	public void setVideoRendererListener(IVideoRendererListener rendererListener) {
		this.rendererListener = rendererListener;
	}

	public int getState() {
		return state;
	}

	/** Index 1 is the number of video tracks; every stream here has one. */
	public int getContentInfoInt(int index) {
		return index == 1 ? 1 : 0;
	}

	public int open(String path, String captionUrl, String unused, int type, int transport) {
		if (state != 1) {
			return ERROR_INVALID_STATE;
		}
		if (path == null || path.isEmpty()) {
			handler.post(() -> {
				if (listener != null) {
					listener.onError(this, ERROR_INVALID_STATE);
				}
			});
			return 0;
		}
		durationMs = durationOf(path);
		positionMs = 0;
		handler.post(() -> {
			state = 2;
			if (listener != null) {
				listener.onOpened(this, durationMs);
			}
		});
		return 0;
	}

	public int start(int startMs) {
		if (state != 2) {
			return ERROR_INVALID_STATE;
		}
		positionMs = Math.max(0, Math.min(startMs, durationMs));
		state = 3;
		handler.post(() -> {
			if (listener != null) {
				listener.onBufferingBegin(this);
				listener.onBuffering(this, 100);
				listener.onBufferingEnd(this);
			}
			if (rendererListener != null) {
				rendererListener.onVideoRenderCreate(this, VIDEO_WIDTH, VIDEO_HEIGHT, null);
			}
			if (listener != null) {
				listener.onFirstFrame(this);
				listener.onTime(this, positionMs);
			}
		});
		handler.postDelayed(tick, TICK_MS);
		return 0;
	}

	public int pause() {
		if (state != 3) {
			return ERROR_INVALID_STATE;
		}
		handler.removeCallbacks(tick);
		state = 4;
		return 0;
	}

	public int resume() {
		if (state != 4) {
			return ERROR_INVALID_STATE;
		}
		state = 3;
		handler.postDelayed(tick, TICK_MS);
		return 0;
	}

	public int seek(int targetMs) {
		if (state != 3 && state != 4) {
			return ERROR_INVALID_STATE;
		}
		handler.post(() -> {
			if (listener != null) {
				listener.onSeekBegin(this);
			}
			positionMs = Math.max(0, Math.min(targetMs, durationMs));
			if (listener != null) {
				listener.onSeekComplete(this);
				listener.onTime(this, positionMs);
			}
		});
		return 0;
	}

	/** May be called off the main thread; pending events are dropped. */
	public int stop() {
		handler.removeCallbacksAndMessages(null);
		if (state > 2) {
			state = 2;
		}
		return 0;
	}

	/** May be called off the main thread. */
	public int close() {
		stop();
		if (state > 1) {
			state = 1;
		}
		return 0;
	}

	private static int durationOf(String path) {
		try {
			return Integer.parseInt(Uri.parse(path).getQueryParameter("duration")) * 1000;
		} catch (RuntimeException e) {
			return DEFAULT_DURATION_MS;
		}
	}
}
