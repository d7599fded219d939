/*
 * Base activity for video players: it gives each of its NexPlayer.IListener callbacks an empty
 * body, so a concrete player built on HBOActionBarActivity overrides only the events it needs. No
 * callback here changes state, so any event a subclass leaves alone is ignored.
 */
package com.taldelin.tablet;

import com.taldelin.actionbar.HBOActionBarActivity;
import com.lanlaza.nexplayerengine.NexPlayer;

public abstract class AbstractVideoPlayerActivity extends HBOActionBarActivity
	    implements NexPlayer.IListener
	{
	/**
	 * Audio render creation and deletion do nothing here; a subclass that manages its own audio
	 * output has to override both.
	 */
	@Override
	public void onAudioRenderCreate(NexPlayer npPlayer, int track, int session) {
	}

	// Callback is called when audio renderer delete is needed by NexPlayer
	@Override
	public void onAudioRenderDelete(NexPlayer npPlayer) {
	}

	// Callback is called when the NexPlayer need to render current frame to screen
	@Override
	public void onVideoRenderRender(NexPlayer npPlayer) {
	}

	/**
	 * End of content is ignored by default, so a player that should close or move on at the end
	 * must override this.
	 */
	@Override
	public void onEndOfContent(NexPlayer npPlayer) {
	}

	@Override
	public void onStartVideoTask(NexPlayer player) {
	}

	@Override
	public void onStartAudioTask(NexPlayer player) {
	}

	/**
	 * Playback time updates arrive here and are dropped unless a subclass overrides them.
	 */
	@Override
	public void onTime(NexPlayer npPlayer, int time) {
	}
	@Override
	public void onSignalStatusChanged(NexPlayer player, int state, int quality)
	    {
	    }
	@Override
	public void onStateChanged(NexPlayer npPlayer, int old_state, int new_state) {
	}

	@Override
	public void onRecordingErr(NexPlayer player, int err_code)
	    {
	    }
	@Override
	public void onRecordingEnd(NexPlayer player, int state)
	    {
	    }
	@Override
	public void onRecording(NexPlayer player, int time, int state)
	    {
	    }

	@Override
	public void onTimeshiftErr(NexPlayer player, int err_code)
	    {
	    }

	@Override
	public void onTimeshift(NexPlayer player, int time, int state)
	    {
	    }

	@Override
	public void onRTSPCommandTimeOut(NexPlayer player)
	    {
	    }

	@Override
	public void onPauseSupervisionTimeOut(NexPlayer player)
	    {
	    }
	@Override
	public void onDataInactivityTimeOut(NexPlayer player)
	    {
	    }
	/**
	 * The three buffering callbacks are empty; any buffering indicator belongs in a subclass.
	 */
	@Override
	public void onBufferingBegin(NexPlayer player)
	    {
	    }
	@Override
	public void onBufferingEnd(NexPlayer player)
	    {
	    }
	@Override
	public void onBuffering(NexPlayer player, int percent)
	    {
	    }
	@Override
	public void onVideoRenderCapture(NexPlayer player, int w, int h, int fmt, Object res)
	    {
	    }
	
	@Override
	public void onTextRenderInit(NexPlayer player, int track_index)
	    {
	    }
	@Override
	public void onStatusReport(NexPlayer player, int msgType, int param1)
	    {
	    }
	@Override
	public void onVideoRenderDelete(NexPlayer player)
	    {
	    }
	/**
	 * The downloader callbacks from here to the end are also empty.
	 */
	@Override
	public void onDownloaderAsyncCmdComplete(NexPlayer player, int asyncCmdID, int errCode,
		int param1)
	    {
	    }
	@Override
	public void onDownloaderEventComplete(NexPlayer player, int downloaderEvent)
	    {
	    }
	@Override
	public void onDownloaderError(NexPlayer player, int errorCode, int source_id)
	    {
	    }
	@Override
	public void onDownloaderEventBegin(NexPlayer player, int arg1, int arg2)
	    {
	    }

	@Override
	public void onDownloaderEventState(NexPlayer player, int arg1, int arg2)
	    {
	    }

	@Override
	public void onDownloaderEventProgress(NexPlayer player, int arg1, int arg2, long arg3,
		long arg4)
	    {
	    }
	}
