/*
 * Builds the player overlay from a layout, wires its buttons and seek bar, and drives the shared
 * engine from PlayerHolder for pause, resume and seek. The host feeds it position, duration,
 * caption and bounds updates, and setDuration starts playback from the position stored before it.
 * One Handler runs the auto-hide timer: showing the controls and scheduling the hide go together,
 * while a pause or a drag on the seek bar cancels the hide. The caption choice lives in
 * CaptionControls and is passed on to the caption controller.
 */
package com.taldelin.videoplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MAXGo.R;
import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.taldelin.videoplayer.captioncontrols.CaptionControls;
import com.taldelin.videoplayer.controls.CcToggleListener;
import com.taldelin.videoplayer.engine.PlayerHolder;

/**
 * The player's chrome over the video: status, caption and audio-only texts, and controls (close,
 * play/pause, position, seek bar, captions, full screen) that hide a few seconds after showing.
 * Not a View itself: getView() gives the overlay that the fragment adds above the renderer.
 * Positions and the duration are in milliseconds.
 */
public class PlayerView {

	public interface Listener {
		void onFullScreenChanged(boolean isFullscreen);
	}

	/**
	 * The controls hide this long after the last call to scheduleHideControls.
	 */
	private static final int HIDE_DELAY_MS = 5000;
	private static final int SKIP_MS = 10000;
	/**
	 * With a start distance of 200 px, spreading past 240 enters full screen; in full screen,
	 * pinching below about 166.7 (distance times 1.2 under 200) leaves it.
	 */
	private static final float PINCH_RATIO = 1.2f;

	private final Activity activity;
	private final View view;
	private final View videoArea;
	private final View controls;
	private final View closeButton;
	private final View fullScreenButton;
	private final View ccButton;
	private final ImageButton playPauseButton;
	private final TextView statusText;
	private final TextView captionText;
	private final TextView audioOnlyText;
	private final TextView positionText;
	private final TextView durationText;
	private final SeekBar seekBar;
	/**
	 * Created on the constructing thread's looper, so the hide task runs there; stopTimers clears
	 * everything posted to it.
	 */
	private final Handler handler = new Handler();

	private Listener fullScreenListener;
	private CcToggleListener captionController;
	/**
	 * A local flag that toggleFullScreen flips and reports; setFullScreenEnabled only changes the
	 * button's visibility.
	 */
	private boolean fullScreen;
	/**
	 * Set once the position reaches a known duration and cleared only by reset.
	 */
	private boolean finished;
	/**
	 * True while a finger is on the seek bar, so incoming positions are stored but do not move the
	 * bar or text under the drag.
	 */
	private boolean seeking;
	/**
	 * The last reported position: the base for skips and the start point that setDuration passes
	 * to the player.
	 */
	private int positionMs;
	private int durationMs;

	private final Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	public PlayerView(Activity activity) {
		this.activity = activity;
		// Inflated without a parent; the owner adds the view to its container later.
		view = activity.getLayoutInflater().inflate(R.layout.player_controls, null);
		videoArea = view.findViewById(R.id.player_video_area);
		controls = view.findViewById(R.id.player_controls);
		closeButton = view.findViewById(R.id.player_close);
		fullScreenButton = view.findViewById(R.id.player_fullscreen);
		ccButton = view.findViewById(R.id.player_cc);
		playPauseButton = (ImageButton) view.findViewById(R.id.player_play_pause);
		statusText = (TextView) view.findViewById(R.id.player_status);
		captionText = (TextView) view.findViewById(R.id.player_caption);
		audioOnlyText = (TextView) view.findViewById(R.id.player_audio_only);
		positionText = (TextView) view.findViewById(R.id.player_position);
		durationText = (TextView) view.findViewById(R.id.player_duration);
		seekBar = (SeekBar) view.findViewById(R.id.player_seekbar);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onControlClicked(v);
			}
		};
		closeButton.setOnClickListener(clickListener);
		fullScreenButton.setOnClickListener(clickListener);
		ccButton.setOnClickListener(clickListener);
		playPauseButton.setOnClickListener(clickListener);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress calls alike, so the position text always
				// follows the bar.
				positionText.setText(formatTime(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				seeking = true;
				// Cancels the pending hide so the controls stay up during the drag.
				handler.removeCallbacks(hideControlsTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				seeking = false;
				// Seeks once, on release, rather than on every progress change.
				seekTo(bar.getProgress());
				scheduleHideControls();
			}
		});
		// Sets the button's initial alpha from the stored caption choice.
		updateCcButton();
	}

	public View getView() {
		return view;
	}

	/** Brings the play/pause button in line with the shared player. */
	public void attach() {
		NexPlayer player = PlayerHolder.getPlayer();
		// State 4 shows the play icon; any other state, or no player at all, shows the pause icon.
		boolean paused = player != null && player.getState() == 4;
		playPauseButton.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
	}

	/** The player was paused: the controls stay up with the play button. */
	public void pause() {
		attach();
		// Cancels a pending hide so the controls stay visible while playback is paused.
		handler.removeCallbacks(hideControlsTask);
		controls.setVisibility(View.VISIBLE);
	}

	public void reset() {
		// Timers are stopped first so a pending hide cannot run against the cleared view;
		// durationMs and the bar's maximum keep their values until the next setDuration.
		stopTimers();
		positionMs = 0;
		finished = false;
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		setStatusText("");
		captionText.setVisibility(View.GONE);
		controls.setVisibility(View.GONE);
	}

	public void stopTimers() {
		// A null token removes every callback and message this handler has posted.
		handler.removeCallbacksAndMessages(null);
	}

	public void release() {
		stopTimers();
		fullScreenListener = null;
		captionController = null;
		// Detaches the overlay so it can be added to another parent later, since adding a view
		// that already has a parent throws.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public void onConfigurationChanged() {
		showControls();
		scheduleHideControls();
	}

	/**
	 * The message content is not read; it behaves like a configuration change.
	 */
	public void handleAnimationMessage(Message msg) {
		showControls();
		scheduleHideControls();
	}

	/** A seek-bar update carries the position in arg1. */
	public void handleSeekBarMessage(Message msg) {
		setPositionMillis(msg.arg1);
	}

	/** Spreading two fingers by a fifth enters full screen; pinching them together leaves it. */
	public boolean handlePinch(float startDistance, float distance) {
		// Pinches are ignored while full screen is not offered, and distances between the two
		// thresholds change nothing; the gesture is reported as consumed either way.
		if (fullScreenButton.getVisibility() == View.VISIBLE) {
			if (!fullScreen && distance > startDistance * PINCH_RATIO) {
				toggleFullScreen();
			} else if (fullScreen && distance * PINCH_RATIO < startDistance) {
				toggleFullScreen();
			}
		}
		return true;
	}

	public void onTap() {
		if (controls.getVisibility() == View.VISIBLE) {
			hideControls();
		} else {
			showControls();
			scheduleHideControls();
		}
	}

	/**
	 * Unlike hideControls, this also cancels the pending hide, so a later schedule starts fresh.
	 */
	public void hideChrome() {
		handler.removeCallbacks(hideControlsTask);
		controls.setVisibility(View.GONE);
	}

	public void hideControls() {
		controls.setVisibility(View.GONE);
	}

	public void showControls() {
		// Refreshes the play/pause icon first, so the controls never appear with a stale icon.
		attach();
		controls.setVisibility(View.VISIBLE);
	}

	public void scheduleHideControls() {
		// Removing before posting restarts the delay, so repeated calls push the hide back instead
		// of stacking several hides.
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, HIDE_DELAY_MS);
	}

	public void showSeekProgress() {
		showControls();
		scheduleHideControls();
	}

	public void showCastState() {
		setStatusText(activity.getString(R.string.player_cast_state));
	}

	public void skipForward() {
		seekTo(positionMs + SKIP_MS);
	}

	public void skipBackward() {
		// Clamped at zero: from 4,000 ms a skip back seeks to 0 instead of -6,000.
		seekTo(Math.max(0, positionMs - SKIP_MS));
	}

	public void setAudioOnly(boolean audioOnly) {
		audioOnlyText.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
	}

	/**
	 * The content is open and its length known: the seek bar takes the length and the player
	 * starts from the position set before, the start position of this play.
	 */
	public void setDuration(int durationMs) {
		// Positions set earlier become the start point: setPositionSeconds(90) followed by
		// setDuration starts the player at 90,000 ms, while after reset it starts at 0.
		this.durationMs = durationMs;
		seekBar.setMax(durationMs);
		durationText.setText(formatTime(durationMs));
		NexPlayer player = PlayerHolder.getPlayer();
		if (player != null) {
			player.start(positionMs);
		}
	}

	/** The share of the stream downloaded so far, from 0 to 1. */
	public void setDownloadProgress(double progress) {
		// Scales the fraction to the bar's maximum, so setDuration must come first: with a maximum
		// of 600,000 ms, 0.25 marks 150,000.
		seekBar.setSecondaryProgress((int) (progress * seekBar.getMax()));
	}

	public void setStatusText(String text) {
		statusText.setText(text);
		// Empty or null text hides the status line.
		statusText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	public void setCloseButtonVisible(boolean visible) {
		closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setFullScreenEnabled(boolean enabled) {
		fullScreenButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setFullScreenListener(Listener listener) {
		fullScreenListener = listener;
	}

	public void setPositionMillis(int positionMs) {
		this.positionMs = positionMs;
		if (!seeking) {
			seekBar.setProgress(positionMs);
			positionText.setText(formatTime(positionMs));
		}
		// The durationMs check keeps position 0 from counting as finished before the duration is
		// known.
		if (durationMs > 0 && positionMs >= durationMs) {
			finished = true;
		}
	}

	public void setPositionSeconds(long positionSeconds) {
		// The int cast only holds positions up to 2,147,483 seconds.
		setPositionMillis((int) (positionSeconds * 1000));
	}

	public boolean usesMillisecondPosition() {
		return true;
	}

	/**
	 * The chrome covers the displayed video. Bounds that do not fit inside the overlay (a video
	 * laid out for the whole screen in a smaller box) leave it covering the whole overlay.
	 */
	public void setVideoBounds(int left, int top, int width, int height, int surfaceWidth, int surfaceHeight) {
		FrameLayout.LayoutParams params;
		// Before layout the view has zero width and height, so any bounds fall back to the full
		// overlay; in a 1280 by 720 overlay, bounds of 0, 90, 1280, 540 fit and get margins, while
		// a width of 1920 does not.
		if (width > 0 && height > 0 && left + width <= view.getWidth() && top + height <= view.getHeight()) {
			params = new FrameLayout.LayoutParams(width, height);
			params.leftMargin = left;
			params.topMargin = top;
		} else {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		videoArea.setLayoutParams(params);
	}

	public void showCaption(NexClosedCaption caption) {
		// A null caption, or captions switched off, hides the caption text.
		if (caption != null && CaptionControls.areCaptionsEnabled()) {
			captionText.setText(caption.getText());
			captionText.setVisibility(View.VISIBLE);
		} else {
			captionText.setVisibility(View.GONE);
		}
	}

	/** The controller hears every caption change, starting with captions already on. */
	public void setCaptionController(CcToggleListener captionController) {
		this.captionController = captionController;
		// Notified at once only when captions are already on; a controller set while they are off
		// hears nothing until the next toggle.
		if (captionController != null && CaptionControls.areCaptionsEnabled()) {
			captionController.onCcToggle(true);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	private void onControlClicked(View v) {
		if (v == closeButton) {
			// Close and play/pause return early: the back press leaves the screen, and
			// togglePlayer handles its own showing and hiding.
			activity.onBackPressed();
			return;
		}
		if (v == playPauseButton) {
			togglePlayer();
			return;
		}
		if (v == fullScreenButton) {
			toggleFullScreen();
		} else if (v == ccButton) {
			// Flips the stored preference, updates the button, hides the current caption line when
			// turning off, then informs the controller.
			boolean enabled = !CaptionControls.areCaptionsEnabled();
			CaptionControls.setCaptionsEnabled(enabled);
			updateCcButton();
			if (!enabled) {
				captionText.setVisibility(View.GONE);
			}
			if (captionController != null) {
				captionController.onCcToggle(enabled);
			}
		}
		scheduleHideControls();
	}

	private void togglePlayer() {
		NexPlayer player = PlayerHolder.getPlayer();
		// State 3 pauses and state 4 resumes; other states, or no player, do nothing.
		if (player != null && player.getState() == 3) {
			player.pause();
			pause();
		} else if (player != null && player.getState() == 4) {
			player.resume();
			attach();
			scheduleHideControls();
		}
	}

	private void toggleFullScreen() {
		// The flag flips even without a listener, so later pinches compare against the new state.
		fullScreen = !fullScreen;
		if (fullScreenListener != null) {
			fullScreenListener.onFullScreenChanged(fullScreen);
		}
	}

	private void seekTo(int targetMs) {
		NexPlayer player = PlayerHolder.getPlayer();
		if (player != null) {
			// Does nothing when no engine exists.
			player.seek(targetMs);
		}
	}

	private void updateCcButton() {
		// Full opacity when captions are on, half opacity when they are off.
		ccButton.setAlpha(CaptionControls.areCaptionsEnabled() ? 1f : 0.5f);
	}

	private static String formatTime(int ms) {
		// Whole seconds, truncated: 125,900 ms becomes 125 s, shown as "02:05".
		return DateUtils.formatElapsedTime(ms / 1000);
	}
}
