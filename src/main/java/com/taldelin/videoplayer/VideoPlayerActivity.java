/*
 * Hosts VideoPlayerFragment on the phone: it puts the window in full screen, then hands the
 * fragment the intent extras with playback switched on.
 */
package com.taldelin.videoplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.MAXGo.R;
import com.taldelin.core.ThemeHelper;

/**
 * The phone's full-screen player: a VideoPlayerFragment that plays at once the video named in the
 * intent extras (tkey, type, external stream and 3G flags).
 */
public class VideoPlayerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.getInstance().enterFullScreen(getWindow());
		// Runs only on a first create; after recreation the fragment manager restores the
		// fragment, and adding it again would stack a second player.
		if (savedInstanceState == null) {
			// Makes a copy, so the added flags leave the intent's own extras unchanged; when there
			// are no extras, an empty bundle is used.
			Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			arguments.putBoolean(VideoPlayerFragment.PLAY_VIDEO, true);
			// A free video keeps playing without sign-in here too.
			arguments.putBoolean(VideoPlayerFragment.PLAY_VIDEO_TYPE,
					getString(R.string.c_video_type_free).equalsIgnoreCase(arguments.getString(VideoPlayerFragment.VIDEO_TYPE)));
			VideoPlayerFragment fragment = new VideoPlayerFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
