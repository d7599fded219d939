/*
 * Connects the engine kept by PlayerHolder to one Handler. setup() initialises the engine with the
 * pixel mode given at construction and registers this object as its listener. From then on, every
 * engine callback becomes exactly one handler message, whose what code names the event and whose
 * arg1 carries its one number. The static helpers look at PlayerHolder.hasPlayer() first, so they
 * do nothing when no engine exists. They act on the engine itself rather than on an instance,
 * which lets teardown code call them without the RendererSetup that started the play.
 */
package com.taldelin.videoplayer.playback;

import android.app.Activity;
import android.os.Handler;

import com.lanlaza.nexplayerengine.NexPlayer;
import com.taldelin.videoplayer.engine.PlayerHolder;

/**
 * Readies the shared player engine to render in the screen's pixel format and turns its events
 * into the player fragment's handler messages: 4 time (arg1 ms), 5 end, 6 opened (arg1 duration
 * ms), 9/10/11 buffering begin/percent (arg1)/end, 12 error, 13 seek begin, 15 seek done, 16
 * first frame. The static methods act on the shared engine when a play is torn down.
 */
public class RendererSetup implements NexPlayer.IListener {
	private final Handler playerHandler;
	/**
	 * Passed unchanged to the engine's init; this class never reads it for anything else.
	 */
	private final int pixelMode;

	/**
	 * The activity parameter is not stored or used.
	 */
	public RendererSetup(Activity activity, Handler playerHandler, int pixelMode) {
		this.playerHandler = playerHandler;
		this.pixelMode = pixelMode;
	}

	/**
	 * init runs before setListener, so the engine is ready before this object can hear its first
	 * event; call this once per play, before opening content.
	 */
	public void setup() {
		NexPlayer player = PlayerHolder.getPlayer();
		player.init(pixelMode);
		player.setListener(this);
	}

	/** Stops a playing or paused stream; safe off the main thread. */
	public static void stopRenderer() {
		if (PlayerHolder.hasPlayer()) {
			PlayerHolder.getPlayer().stop();
		}
	}

	/** Closes the opened stream; safe off the main thread. */
	public static void closePlayer() {
		if (PlayerHolder.hasPlayer()) {
			PlayerHolder.getPlayer().close();
		}
	}

	/** Detaches the engine from the finished play, so no later event reaches its handler. */
	public static void releaseRenderer() {
		if (PlayerHolder.hasPlayer()) {
			PlayerHolder.getPlayer().setListener(null);
		}
	}

	/**
	 * arg2 is always 0. The message is delivered on the handler's own thread; for example, onTime
	 * at 12000 ms sends what 4 with arg1 12000.
	 */
	private void send(int what, int arg1) {
		playerHandler.obtainMessage(what, arg1, 0).sendToTarget();
	}

	@Override
	public void onOpened(NexPlayer player, int durationMs) {
		send(6, durationMs);
	}

	@Override
	public void onBufferingBegin(NexPlayer player) {
		send(9, 0);
	}

	@Override
	public void onBuffering(NexPlayer player, int percent) {
		send(10, percent);
	}

	@Override
	public void onBufferingEnd(NexPlayer player) {
		send(11, 0);
	}

	@Override
	public void onFirstFrame(NexPlayer player) {
		send(16, 0);
	}

	@Override
	public void onTime(NexPlayer player, int positionMs) {
		send(4, positionMs);
	}

	@Override
	public void onSeekBegin(NexPlayer player) {
		send(13, 0);
	}

	@Override
	public void onSeekComplete(NexPlayer player) {
		send(15, 0);
	}

	@Override
	public void onEndOfContent(NexPlayer player) {
		send(5, 0);
	}

	@Override
	public void onError(NexPlayer player, int errorCode) {
		send(12, errorCode);
	}
}
