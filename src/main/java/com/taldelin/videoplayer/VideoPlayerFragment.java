/*
 * Shows a video's poster image and play button and runs playback on top of them. A tap goes
 * through startPlaybackFlow, which checks the network and the login, then either opens
 * VideoPlayerActivity or submits a VideoRequest. The answer to that request chooses a preroll, a
 * hand-off to the cast device or the native player. Once startPlayer runs, playbackSession
 * supplies the content URI, player events arrive as messages on playerHandler, and uiHandler
 * carries bookmark, cast and control messages. Shared fields such as videoActive, positionMs and
 * the buffer timer tie these paths together, and stopPlayback saves the bookmark, unregisters
 * receivers and shuts the player down on a background task.
 */
package com.taldelin.videoplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.activities.DeactivationSuccessActivity;
import com.taldelin.activities.DevicePairing;
import com.taldelin.activities.LoginActivity;
import com.taldelin.api.VideoRequest;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.VideoHttpResponse;
import com.taldelin.cast.CastSessionManager;
import com.taldelin.cast.MetricsPayload;
import com.taldelin.cast.MetricsSender;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.ThemeHelper;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.cache.ImageCache;
import com.taldelin.data.UserSession;
import com.taldelin.metrics.AnalyticsTracker;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.ImageLoader;
import com.taldelin.support.PairingDialog;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.deeplink.RawVideoResponse;
import com.taldelin.support.deeplink.VideoResponse;
import com.taldelin.support.receiver.NetworkListener;
import com.taldelin.support.receiver.SessionListener;
import com.taldelin.tablet.views.PlayOverlayView;
import com.taldelin.util.DeviceUtils;
import com.taldelin.login.NetworkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.videoplayer.captioncontrols.CaptionControls;
import com.taldelin.videoplayer.engine.PlayerHolder;
import com.taldelin.videoplayer.engine.PlayerInit;
import com.taldelin.videoplayer.playback.BookmarkSyncer;
import com.taldelin.videoplayer.playback.PlaybackListener;
import com.taldelin.videoplayer.playback.PlaybackMetricsReporter;
import com.taldelin.videoplayer.playback.PlaybackSession;
import com.taldelin.videoplayer.playback.RendererSetup;
import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.lanlaza.nexplayerengine.NexVideoRenderer;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Fragment that shows a video's asset image and plays its preroll, preview or full stream.
 */
public class VideoPlayerFragment extends Fragment implements SessionListener.Callback, NetworkListener.Callback, NexPlayer.IVideoRendererListener, NexVideoRenderer.IListener {

    /**
     * Argument keys read in onCreate and readArguments; launchPlayer reuses VIDEO_TKEY,
     * VIDEO_TYPE, PLAY_EXTERNAL and ALLOW_PLAYBACK_ON_3G as intent extras when it opens
     * VideoPlayerActivity.
     */
    public static final String PLAY_VIDEO = "PLAY_VIDEO";
    public static final String PLAY_VIDEO_TYPE = "PLAY_VIDEO_TYPE";
    public static final String HIDE_PLAY_BUTTON = "HidePlayButton";
    public static final String VIDEO_ASSET_IMAGE = "VideoAssetImage";
    public static final String VIDEO_TKEY = "VideoTkey";
    public static final String FEATURE_TKEY = "FeatureTKey";
    public static final String FULL_SCREEN_PREVIEW = "FullScreenPreview";
    public static final String VIDEO_TYPE = "VIDEO_TYPE";
    public static final String PLAY_EXTERNAL = "PLAY_EXTERNAL";
    public static final String ALLOW_PLAYBACK_ON_3G = "AllowPlaybackon3G";

    private static final String TAG = "VideoPlayerFragment";

    /**
     * onActivityResult restarts the playback flow for this request code only when the user is
     * logged in after returning.
     */
    private static final int LOGIN_REQUEST_CODE = 1002;

    /**
     * How long checkBufferTimeout lets one buffering percentage stand still before it shows an
     * error: a percentage stuck at 40 from 0 ms to 20001 ms trips it.
     */
    private static final int BUFFER_TIMEOUT_MS = 20000;


    private SessionListener sessionListener;
    private FinishVideoReceiver finishVideoReceiver;

    /**
     * A new instance is created by every startPlayback call, so metrics from one attempt do not
     * carry into the next; PlayerStopTask keeps the instance that was current when playback
     * stopped.
     */
    private PlaybackMetricsReporter reporter;
    /**
     * Created in startPlayer for each player start; its listener supplies license requests and the
     * content URI, and PlayerStopTask suspends, releases and resets it.
     */
    private PlaybackSession playbackSession;

    private PlayerView playerView;
    private ImageView assetImage;
    private ImageView audioStreamImage;
    private RelativeLayout playButton;
    private RelativeLayout playerContainer;
    private ProgressBar assetProgress;
    private RelativeLayout loadingView;

    /**
     * Set from the PLAY_VIDEO_TYPE argument; when true, startPlaybackFlow plays the free video
     * type without asking for a login.
     */
    private boolean freeVideo;
    private String assetImageUrl;
    private String videoTkey;
    private String featureTkey;
    private String videoType;
    private String streamUrl;
    private NexVideoRenderer videoRenderer;

    private BookmarkSyncer bookmarkSyncer;
    private PairingDialog pairingDialog;
    private NetworkListener networkListener;

    private LicenseReceiver licenseReceiver = null;
    private ConnectivityReceiver connectivityReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private ShutdownReceiver shutdownReceiver;

    /**
     * True from startPlayer until stopPlayback or onStop. While it is set the broadcast receivers
     * are registered and playerHandler acts on player messages; otherwise those messages are
     * dropped.
     */
    private boolean videoActive;
    /**
     * Set and cleared by PhoneStateReceiver; while a call is ringing, ConnectivityReceiver does
     * not show the no-network prompt.
     */
    private boolean phoneRinging;
    /**
     * Set from the PLAY_VIDEO argument; when true, onResume starts playback at once and
     * launchPlayer plays in place instead of opening VideoPlayerActivity. onPause and stopPlayback
     * clear it.
     */
    private boolean playVideo;
    private boolean hidePlayButton;
    private boolean playExternal;
    private boolean fullScreenPreview;
    /**
     * Last value setFullScreen applied on tablets; onSizeChanged uses it to choose between the
     * scaled, centred bounds and bounds that fill the renderer.
     */
    private boolean fullScreenLayout;

    private VideoView prerollView;
    private VideoRequest videoRequest;
    private VideoResponse videoResponse;

    /**
     * Preroll position in milliseconds saved by togglePause; zero means no preroll is paused.
     */
    private int prerollPosition;
    /**
     * Percentage from the last buffering report. After a timeout it becomes -1, so the next report
     * always counts as new progress and restarts the clock.
     */
    private long lastBufferPercent;

    /**
     * Start of the current stall in milliseconds, or Long.MAX_VALUE when no buffering is being
     * timed. With that sentinel, the elapsed time in checkBufferTimeout is negative and no timeout
     * can fire.
     */
    private long bufferStartMs;
    /**
     * Latest playback position in milliseconds. It is first taken from the start position in the
     * video response, then from each time update, and it feeds bookmarks, metrics and the cast
     * hand-off.
     */
    private long positionMs;

    /**
     * Set by player message 15 so that the next time update is reported as a seek to that
     * position.
     */
    private boolean seekPending;
    /**
     * Consent to stream over mobile data for the next start. The 3G dialog or the argument sets
     * it, and canStartPlayback clears it once a start passes the network checks.
     */
    private boolean allowPlaybackOn3g;
    /**
     * Set by playPreview when a video is active; PlayerStopTask starts the preview once the old
     * player has been shut down.
     */
    private boolean restartPending;

    public VideoPlayerFragment() {
        videoActive = false;
        phoneRinging = false;
        playVideo = false;
        hidePlayButton = false;
        playExternal = false;
        fullScreenPreview = false;
        fullScreenLayout = false;
        seekPending = false;
        prerollPosition = 0;
        allowPlaybackOn3g = false;
        restartPending = false;
        bufferStartMs = Long.MAX_VALUE;
    }

    /**
     * Position and size of the video scaled to fit the surface. updateSurfaceLayout computes them
     * and they are passed to playerView as video bounds; all stay zero until a video size has been
     * reported.
     */
    private int offsetTop;
    private int offsetLeft;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * The renderer reports the video size in onVideoSizeChanged; updateSurfaceLayout measures the
     * surface size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * When no external stream URL is configured, a tap shows the cast view for the feature or
     * starts the playback flow. Otherwise action 32 asks first, and actionListener continues with
     * playExternal set to the answer.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppSettings.getInstance().getExternalStreamUrl().isEmpty()) {
                if (!tryShowFeature()) {
                    startPlaybackFlow();
                }
            } else {
                // Ask whether to play the external stream
                showAction(32);
            }
        }
    };

    /**
     * Tells taps apart from moves and two-finger pinches on the renderer and on the audio-only
     * image. Pinches go to playerView.handlePinch with the starting and current finger distances.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // startDistance is taken when the second finger lands and distance at each later
        // two-finger move; moved turns true on any move since the last touch-down.
        float startDistance, distance;
        boolean moved;

        @SuppressLint("InlinedApi")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            // Masking drops the pointer index bits, so a second finger's down and up arrive as
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            switch (event.getAction()
                    & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    startDistance = distanceBetween(event);
                    break;
                // Lifting a finger returns before the tap check, so only a touch-down, or a second
                // finger landing before any move, can count as a tap.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    return result;
                // A new touch clears moved, and the break leads to the tap check below, so the tap
                // fires on touch-down rather than on release.
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    // With one finger the move only sets moved and leaves the switch, which
                    // suppresses the tap; with two fingers the pinch result is returned directly.
                    if (event.getPointerCount() > 1) {
                        distance = distanceBetween(event);
                        result = playerView != null && playerView.handlePinch(startDistance, distance);
                        try {
                            // Blocks the calling thread for 20 ms after each pinch step, which
                            // limits how often pinch moves reach the player view.
                            Thread.sleep(20);
                        } catch (InterruptedException ignored) {
                        }
                        return result;
                    }
            }

            if (!moved && playerView != null) {
                playerView.onTap();
            }
            return result;
        }

        @SuppressLint("FloatMath")
        private float distanceBetween(MotionEvent event) {
            // Straight-line distance between the first two pointers; fingers at (0,0) and (30,40)
            // give 50.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
    };
    /**
     * Routes playbackSession callbacks. License events go back to the session. A content URI
     * starts the reporter's session, opens the stream and puts the player view on screen.
     */
    private PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onInitFailed() {
            VideoPlayerFragment.this.onInitFailed();
        }

        @Override
        public void onLicenseRequired() {
            playbackSession.acquireLicense();
        }

        @Override
        public void onLicenseExpired() {
            playbackSession.renewLicense();
        }

        @Override
        public void onLicenseMissing() {
            playbackSession.renewLicense();
        }

        @Override
        public void onContentUri(URI uri) {
            reporter.startConvivaSession();
            // The stream opens before addPlayerView, which reads the start position from
            // videoResponse and the caption listener from the reporter.
            openContent(uri);
            addPlayerView();
        }
    };

    /**
     * Handles the answer to the VideoRequest that startPlayback submits and decides how the video
     * starts.
     */
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(ServiceResponse response) {
            switch (response.getRequestId()) {
                case 44: // video request
                    // A response that arrives after the activity has gone, or while it is
                    // finishing, is dropped.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        VideoHttpResponse videoHttpResponse = (VideoHttpResponse) response;
                        // This local raw response shadows the videoResponse field; the field is
                        // set further down from the reporter's build of it.
                        RawVideoResponse videoResponse = videoHttpResponse.getVideoResponse();
                        if (videoResponse != null) {
                            // Previews always start at 0. Other types start at the later of the
                            // server's position and the saved bookmark: a server start of 120 and
                            // a bookmark of 300 start at 300, making positionMs 300000.
                            long lastPosition = UserSession.getInstance().getCurrentItem().bookmarkSeconds;
                            if (videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                                videoResponse.startPositionSeconds = 0;
                            } else if (videoResponse.startPositionSeconds < lastPosition) {
                                videoResponse.startPositionSeconds = lastPosition;
                            }
                            // Until the player reports a time, the bookmark saved on stop is the start.
                            positionMs = videoResponse.startPositionSeconds * 1000;
                            videoResponse.tKey = videoTkey;
                            videoResponse.videoType = videoType;
                            UserSession.getInstance().getCurrentItem().videoType = videoType;
                            VideoPlayerFragment.this.videoResponse = reporter.buildResponse(UserSession.getInstance().getCurrentItem(), videoResponse, playVideo);
                            videoResponse.prerollUrl = UserSession.getInstance().getCurrentItem().prerollUrl;
                        }

                        // The branches are checked in order. A full-screen preview plays at once;
                        // an active cast session takes the video; a non-external, non-preview
                        // video with a preroll URL and no resume position plays the preroll first;
                        // anything else starts the player.
                        if (VideoPlayerFragment.this.videoResponse != null && VideoPlayerFragment.this.videoResponse.streamUrl != null) {
                            streamUrl = VideoPlayerFragment.this.videoResponse.streamUrl;

                            if (fullScreenPreview && videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                                startPlayer();
                            } else if (CastSessionManager.getInstance().isCasting()) {
                                reportVideoResponse(VideoPlayerFragment.this.videoResponse);
                                showPlayerView();
                                reporter.reportCastHandoff();
                                reporter.reportCastStarted();
                            } else if (!playExternal && !TextUtils.isEmpty(videoResponse.prerollUrl) && videoResponse.startPositionSeconds <= 0
                                    && !videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                                startPreroll(videoResponse.prerollUrl);
                            } else {
                                startPlayer();
                            }
                        } else if (videoResponse != null && videoResponse.errorCode != null) {
                            // Error code "30-57" opens the pairing dialog, which answers through
                            // pairingHandler. Other errors stop playback and show the title and
                            // message from the first two entries of the error bundle's "errorMg"
                            // array.
                            if (videoResponse.errorCode.contains("30-57")) {
                                pairingDialog = new PairingDialog(getActivity(), pairingHandler);
                                pairingDialog.show();
                            } else {
                                stopPlayback();
                                Bundle bundle = reporter.buildErrorBundle(videoResponse);
                                String[] message = bundle.getStringArray("errorMg");
                                showError(message[0], message[1]);
                            }
                        } else {
                            // Reached when the response has neither a stream URL nor an error
                            // code.
                            showError(getString(R.string.error), getString(R.string.video_unavailable_try_again));
                            AnalyticsTracker.trackVideoUnavailable();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onError(ServiceResponse response) {
            // A request that fails after the fragment has left its activity has nothing to show on.
            if (getActivity() == null) {
                return;
            }
            if (response.getErrorType() == 1) { // no network
                Toast.makeText(getActivity(), getActivity().getString(R.string.no_network_message), Toast.LENGTH_SHORT).show();
            } else {
                showError(getString(R.string.error), getString(R.string.failed_to_play_video));
            }
        }
    };

    /**
     * Receives the results of the pairing dialog and of the activities it starts.
     */
    private Handler pairingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 104 and 103 start activities with request codes 2 and 1, which onActivityResult
                // handles. 101 resumes playback after pairing, and 102 abandons it.
                case 104:
                    Intent i = new Intent(getActivity(), DeactivationSuccessActivity.class);
                    startActivityForResult(i, 2);
                    break;
                case 102:
                    stopPlayback();
                    finishIfVideoActivity();
                    break;
                case 103:
                    Intent intent = new Intent(getActivity(), DevicePairing.class);
                    intent.putExtras(msg.getData());
                    startActivityForResult(intent, 1);
                    break;
                case 101:
                    reporter.reportDeviceActivation();
                    VideoPlayerFragment.this.startPlaybackFlow();
                    break;
            }
            return true;
        }
    });

    /**
     * Handed to RendererSetup and ImageLoader. Nothing is handled unless videoActive is true, so
     * messages that arrive after stopPlayback are discarded.
     */
    private Handler playerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (videoActive) {
                switch (msg.what) {
                    case 4: // time update
                        onTimeUpdate(msg.arg1);
                        break;
                    case 5: // end of stream
                        onPlaybackEnd();
                        break;
                    case 6: // content opened
                        // Hides the controls, sets the duration, and marks the view audio-only
                        // when the player's content info value 1 is not positive; the reporter
                        // then records that the stream started.
                        playerView.hideChrome();
                        playerView.setDuration(msg.arg1);
                        final NexPlayer nexPlayer = PlayerHolder.getPlayer();
                        playerView.setAudioOnly(nexPlayer.getContentInfoInt(1) <= 0);
                        reporter.recordStreamInitiation();
                        playerView.scheduleHideControls();
                        break;
                    case 7: // closed caption
                        NexClosedCaption caption = (NexClosedCaption) msg.obj;
                        playerView.showCaption(caption);
                        break;
                    case 10: // buffering progress
                        onBuffering(msg.arg1);
                        break;
                    case 9: // buffering started
                        onBufferStart();
                        break;
                    case 11: // buffering ended
                        onBufferEnd();
                        break;
                    case 12: // playback error
                        handlePlaybackError();
                        break;
                    case 13:
                    case 14:
                        playerView.showSeekProgress();
                        break;
                    // Unlike 13 and 14, this message also sets seekPending, so onTimeUpdate
                    // reports the seek.
                    case 15:
                        seekPending = true;
                        playerView.showSeekProgress();
                        break;
                    case 16:
                        hideLoadingView();
                        break;
                }
            }
            return true;
        }
    });

    /**
     * Carries bookmark, animation, seek bar, control and cast messages; unlike playerHandler it
     * does not depend on videoActive.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showPoster();
                    break;
                case 3:
                    if (playerView != null) {
                        playerView.handleAnimationMessage(msg);
                    }
                    break;
                case 5:
                    if (playerView != null) {
                        playerView.handleSeekBarMessage(msg);
                    }
                    break;
                case 2: // bookmark fetched
                    // The stored bookmark replaces the item's bookmark only when it is positive,
                    // but positionMs always takes it, so a zero bookmark resets positionMs to 0
                    // before the flow starts.
                    int lastBookmark = AppSettings.getInstance().getBookmarkSeconds();
                    if (lastBookmark > 0) {
                        UserSession.getInstance().getCurrentItem().bookmarkSeconds = lastBookmark;
                    }
                    positionMs = lastBookmark * 1000;
                    showPoster();
                    startPlaybackFlow();
                    break;
                case 4:
                    if (featureTkey != null && CastSessionManager.getInstance().isCastingContent(featureTkey)) {
                        showPlayerView();
                    } else {
                        showPoster();
                    }
                    break;
                case 6:
                    if (playerView != null) {
                        playerView.showControls();
                    }
                    break;
                case 7:
                    if (playerView != null) {
                        playerView.hideControls();
                    }
                    break;
                case 8: // hand the running video over to the cast device
                    if (isPlayingNow()) {
                        // Converts the last position to whole seconds for the cast payload (95500
                        // ms becomes 95), then stops local playback. Inside VideoPlayerActivity
                        // the activity closes; elsewhere the view shows the cast state.
                        videoResponse.resumePositionSeconds = positionMs / 1000;
                        reportVideoResponse(videoResponse);
                        reporter.reportCastHandoff();
                        stopPlayback();
                        if (getActivity() instanceof VideoPlayerActivity) {
                            getActivity().finish();
                        } else {
                            showPlayerView();
                        }
                    }
                    break;
                case 9:
                    if (playerView != null && msg.obj != null) {
                        try {
                            // A message object that is not a Double is ignored by the catch.
                            double progress = (Double) msg.obj;
                            playerView.setDownloadProgress(progress);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * Receives the buttons pressed in the prompts that showAction and showError open.
     */
    private ActionListener actionListener = new ActionListener() {
        @Override
        public void onActionConfirmed(int actionID, View v) {
            switch (actionID) {
                case 3:                    //no network
                    // Confirming the no-network prompt checks again, and checkNetworkStatus shows
                    // the prompt anew while every network is still down.
                    checkNetworkStatus();
                    break;
                case 27:                 //untrusted time
                case 28:                //no license
                case 29:                 //error message
                    stopPlayback();
                    finishIfVideoActivity();
                    break;
                case 32:                 //play external stream
                    // startPlayer reads playExternal to decide whether the configured external
                    // stream URL replaces the one from the video response.
                    playExternal = true;
                    if (!tryShowFeature()) {
                        startPlaybackFlow();
                    }
                    break;
            }
        }

        @Override
        public void onActionCancelled(int actionID) {
            switch (actionID) {
                case 3:
                    stopPlayback();
                    finishIfVideoActivity();
                    break;
                case 32:
                    playExternal = false;
                    if (!tryShowFeature()) {
                        startPlaybackFlow();
                    }
                    break;
            }
        }

        @Override
        public void onActionNeutral(int actionID) {
            switch (actionID) {
                case 3:
                    stopPlayback();
                    break;
            }
        }

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Landscape always turns full screen on while a video is active. Tablets re-fit the surface
     * only when the player is playing or paused; phones stay full screen in every orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (playerView != null) {
            playerView.onConfigurationChanged();
        }

        if (videoActive && playerView != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerView.setFullScreenEnabled(true);
                setFullScreen(true);
            }

            if (!AppSettings.getInstance().isPhone()) {
                // playing or paused
                if (PlayerHolder.getPlayer() != null && (PlayerHolder.getPlayer().getState() == 3 || PlayerHolder.getPlayer().getState() == 4)) {
                    updateSurfaceLayout();
                }
            } else {
                playerView.setFullScreenEnabled(true);
                ThemeHelper.getInstance().enterFullScreen(getActivity().getWindow());
            }
        }
    }

    /**
     * getArguments must be non-null here, because the first values are read without a check.
     * Receivers and listeners are created now but registered only when startPlayer runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        freeVideo = arguments.getBoolean(PLAY_VIDEO_TYPE);
        assetImageUrl = arguments.getString(VIDEO_ASSET_IMAGE);
        videoTkey = arguments.getString(VIDEO_TKEY);
        featureTkey = arguments.getString(FEATURE_TKEY);
        videoType = arguments.getString(VIDEO_TYPE);

        readArguments();

        licenseReceiver = new LicenseReceiver();
        connectivityReceiver = new ConnectivityReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        shutdownReceiver = new ShutdownReceiver();
        finishVideoReceiver = new FinishVideoReceiver();

        sessionListener = new SessionListener();
        networkListener = new NetworkListener();

        networkListener.setCallback(this);
        sessionListener.setCallback(this);

        // The bookmark syncer exists only when a feature key is set, and it is given uiHandler.
        if (featureTkey != null) {
            bookmarkSyncer = new BookmarkSyncer(uiHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.
            return null;
        } else {
            View view = inflater.inflate(R.layout.video_player, container, false);
            playerContainer = (RelativeLayout) view.findViewById(R.id.videoplayer);
            assetImage = (ImageView) view.findViewById(R.id.asset_image);
            playButton = (RelativeLayout) view.findViewById(R.id.btnplay);

            // On tablets the play button also draws an overlay, whose arc shows progress through
            // the video for logged-in users.
            if (AppSettings.getInstance().isTablet()) {
                PlayOverlayView playOverlayView = new PlayOverlayView(getActivity());
                playOverlayView.setImageResource(R.drawable.video_play);
                playButton.addView(playOverlayView);

                if (AppSettings.getInstance().isLoggedIn()) {
                    playOverlayView.setProgressAngle(getProgressAngle());
                }
            }

            videoRenderer = (NexVideoRenderer) view.findViewById(R.id.videorenderer);
            prerollView = (VideoView) view.findViewById(R.id.vvpreroll);
            audioStreamImage = (ImageView) view.findViewById(R.id.audiostreamimage);
            loadingView = (RelativeLayout) view.findViewById(R.id.hbogoloading);
            assetProgress = (ProgressBar) view.findViewById(R.id.asset_image_progressbar);

            videoRenderer.setKeepScreenOn(true);
            videoRenderer.setClickable(true);
            if (AppSettings.getInstance().isSecureSurfaceRequired()) {
                videoRenderer.setSurfaceSecure(true);
            }

            // The renderer and the audio-only image share touchListener, so taps and pinches also
            // work for audio streams.
            playButton.setOnClickListener(playClickListener);
            videoRenderer.setOnTouchListener(touchListener);
            audioStreamImage.setOnTouchListener(touchListener);
            // A player view exists from the start so that other methods can call it; startPlayer
            // and showPlayerView replace it with fresh instances.
            playerView = new PlayerView(getActivity());

            // Every view starts hidden; onResume decides whether the poster and the button appear.
            hideAllViews();

            setupSystemUiListener();

            return view;
        }
    }

    /**
     * Each flag falls back to false when it is absent or when there are no arguments.
     */
    private void readArguments() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            playVideo = arguments.getBoolean(PLAY_VIDEO, false);
            hidePlayButton = arguments.getBoolean(HIDE_PLAY_BUTTON, false);
            fullScreenPreview = arguments.getBoolean(FULL_SCREEN_PREVIEW, false);
            playExternal = arguments.getBoolean(PLAY_EXTERNAL, false);
            allowPlaybackOn3g = arguments.getBoolean(ALLOW_PLAYBACK_ON_3G, false);
        }
    }

    private void finishIfVideoActivity() {
        if (getActivity() instanceof VideoPlayerActivity) {
            getActivity().finish();
        }
    }

    /**
     * A running video reports its position for metrics and bookmarks and is then paused. A video
     * that is still loading is abandoned instead, and VideoPlayerActivity closes.
     */
    @Override
    public void onPause() {
        if (isPlayingNow()) {
            if (videoActive && playerView != null && !playerView.isFinished()) {
                reporter.pauseSession(positionMs);
                reporter.reportBookmark(positionMs);
            }

            togglePause();
        } else if (loadingView.getVisibility() == View.VISIBLE) {
            stopPlayback();
            finishIfVideoActivity();
        }
        // Cleared so that a later onResume() shows the poster instead of starting playback again.
        playVideo = false;

        super.onPause();
    }

    /**
     * Leaving the screen ends any active player session.
     */
    @Override
    public void onStop() {
        if (videoActive) {
            stopPlayback();
            videoActive = false;
        }
        super.onStop();
    }

    /**
     * The bookmark syncer is started on every onResume but stopped only here.
     */
    @Override
    public void onDestroy() {
        if (bookmarkSyncer != null) {
            bookmarkSyncer.stop();
        }
        super.onDestroy();
    }

    /**
     * Runs in order: starts bookmark sync, loads the poster, and restores the poster and button
     * unless something plays or a preroll is paused. It then reattaches an active player view, and
     * finally shows the cast view, starts playback when playVideo is set, or shows the poster.
     */
    @Override
    public void onResume() {
        if (bookmarkSyncer != null && featureTkey != null) {
            bookmarkSyncer.start();
        }

        loadAssetImage();

        if (!isPlayingNow() && prerollPosition == 0) {
            assetImage.setVisibility(View.VISIBLE);
            if (featureTkey != null && CastSessionManager.getInstance().isCastingContent(featureTkey)) {
                setButtonVisibility(View.GONE);
            } else {
                setButtonVisibility(View.VISIBLE);
            }
        }

        if (videoActive && playerView != null) {
            playerView.attach();
            playerView.hideChrome();
        }
        if (!tryShowFeature()) {
            if (playVideo) {
                //Checks if the video is a preview type if so it loads the preview functionality
                if (!TextUtils.isEmpty(videoType) && videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                    startPlayback(videoTkey, videoType);
                } else {
                    startPlaybackFlow();
                }
            } else {
                showPoster();
            }
        }

        // Completes a Play that startPlaybackFlow saved before it sent a logged-out phone user to
        // the login screens.
        if (AppSettings.getInstance().isPhone() && AppState.getInstance().pendingAction != null && AppState.getInstance().pendingAction.equalsIgnoreCase("Play")) {
            startPlaybackFlow();
            AppState.getInstance().pendingAction = null;
        }

        super.onResume();
    }

    /**
     * Uses the cached bitmap when it exists and is not recycled; otherwise shows the spinner and
     * lets ImageLoader fill the image.
     */
    private void loadAssetImage() {
        ImageCache imageCache = ImageCache.getInstance();
        Bitmap bitmap = imageCache.get(assetImageUrl);
        if (bitmap != null && !bitmap.isRecycled()) {
            assetProgress.setVisibility(View.GONE);
            assetImage.setImageBitmap(bitmap);
        } else {
            assetProgress.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(assetImageUrl, assetImage, playerHandler, assetProgress);
        }
    }

    /**
     * startPlayer calls this after setting videoActive, and stopPlayback removes every receiver
     * through unregisterReceivers when it ends that session, so the two calls must stay paired.
     */
    @SuppressLint("InlinedApi")
    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = HBOApplication.getBroadcastManager();
        // One license receiver is registered once per action name, four times in all, and
        // LicenseReceiver tells the actions apart.
        IntentFilter metaDoneFilter = new IntentFilter("Intent.LICENSE_INSTALLED");
        getActivity().registerReceiver(licenseReceiver, metaDoneFilter);
        IntentFilter keyFailFilter = new IntentFilter("Intent.LICENSE_INSTALLED_FAILED");
        getActivity().registerReceiver(licenseReceiver, keyFailFilter);
        IntentFilter timerLimitFilter = new IntentFilter("Intent.UNTRUSTED_TIME");
        getActivity().registerReceiver(licenseReceiver, timerLimitFilter);
        IntentFilter playExpFilter = new IntentFilter("Intent.NO_LICENSE");
        getActivity().registerReceiver(licenseReceiver, playExpFilter);

        IntentFilter connectionChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, connectionChangeFilter);

        IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        getActivity().registerReceiver(phoneStateReceiver, phoneStateFilter);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        getActivity().registerReceiver(shutdownReceiver, shutdownFilter);

        getActivity().registerReceiver(sessionListener, sessionListener.filter);
        getActivity().registerReceiver(networkListener, networkListener.filter);
        // The finish-video receiver is registered with the application's local broadcast manager,
        // so only in-app broadcasts reach it.
        IntentFilter finishVideo = new IntentFilter(FinishVideoReceiver.ACTION_FINISH_VIDEO);
        broadcastManager.registerReceiver(finishVideoReceiver, finishVideo);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = HBOApplication.getBroadcastManager();
        if (licenseReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(licenseReceiver);
        }
        if (connectivityReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        if (phoneStateReceiver != null) {
            getActivity().unregisterReceiver(phoneStateReceiver);
        }
        if (shutdownReceiver != null) {
            getActivity().unregisterReceiver(shutdownReceiver);
        }
        if (sessionListener != null) {
            getActivity().unregisterReceiver(sessionListener);
        }
        if (networkListener != null) {
            getActivity().unregisterReceiver(networkListener);
        }
        if (finishVideoReceiver != null) {
            broadcastManager.unregisterReceiver(finishVideoReceiver);
        }
    }

    /**
     * Whenever the system bars reappear during playback, the player chrome is hidden again and the
     * controls are scheduled to hide. Immersive mode reads the hidden-navigation flag; other modes
     * read the low-profile flag.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupSystemUiListener() {
        if (DeviceUtils.getSdkVersion() > 11) {
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (playerView == null || !videoActive) {
                        return;
                    }

                    boolean visible = true;
                    if (ThemeHelper.getInstance().isImmersiveMode()) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            visible = false;
                        }
                    } else {
                        if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                            visible = false;
                        }
                    }

                    if (visible) {
                        // Hide the player chrome again whenever the system ui becomes visible
                        playerView.hideChrome();
                        if (!CastSessionManager.getInstance().isCasting() && !playerView.isFinished()) {
                            playerView.scheduleHideControls();
                        }
                    }
                }
            });
        }
    }

    public void skipForward() {
        if (playerView != null) {
            playerView.skipForward();
        }
    }

    public void skipBackward() {
        if (playerView != null) {
            playerView.skipBackward();
        }
    }

    /**
     * Saves the bookmark and stops, then clicks the play button, which follows the same path as a
     * user tap.
     */
    public void replay() {
        saveBookmark();
        stopPlayback();
        playButton.performClick();
    }

    // Switches to the given preview and starts it, restarting playback if a video is active.
    public void playPreview(String tkey) {
        videoTkey = tkey;
        videoType = getString(R.string.c_video_type_preview);
        // On phones the preview opens in VideoPlayerActivity; clearing playVideo stops
        // launchPlayer from playing in place unless casting. On tablets an active video is stopped
        // first, and PlayerStopTask starts the preview once shutdown finishes.
        if (AppSettings.getInstance().isPhone()) {
            playVideo = false;
            launchPlayer(videoTkey, videoType);
        } else if (videoActive) {
            restartPending = true;
            stopPlayback();
        } else {
            startPreviewPlayback();
        }
    }

    /**
     * Clears restartPending so that a later stop does not start the preview again.
     */
    private void startPreviewPlayback() {
        restartPending = false;
        startPlayback(videoTkey, videoType);
        setFullScreen(fullScreenPreview);
    }

    private void hideAllViews() {
        assetImage.setVisibility(View.GONE);
        setButtonVisibility(View.GONE);
        assetProgress.setVisibility(View.GONE);
        videoRenderer.setVisibility(View.GONE);
        prerollView.setVisibility(View.GONE);
        audioStreamImage.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void showPrerollView() {
        assetImage.setVisibility(View.GONE);
        setButtonVisibility(View.GONE);
        videoRenderer.setVisibility(View.GONE);
        prerollView.setVisibility(View.GONE);
        audioStreamImage.setVisibility(View.GONE);
        prerollView.setVisibility(View.VISIBLE);
    }

    private void showLoadingView() {
        hideAllViews();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the cast-state view over the poster dimmed to alpha 100 of 255. A new player view is
     * created when none is in the container, and full-screen previews hide its close button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPlayerView() {
        hideAllViews();

        assetImage.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 16) {
            assetImage.setImageAlpha(100);
        } else {
            assetImage.setAlpha(100);
        }

        if (playerView == null || playerContainer.indexOfChild(playerView.getView()) == -1) {
            playerView = new PlayerView(getActivity());
            playerContainer.addView(playerView.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (fullScreenPreview && videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                playerView.setCloseButtonVisible(false);
            }
        }

        // The cast-state view is never full screen.
        setFullScreen(false);
        playerView.showCastState();
    }

    /**
     * Restores the poster at full alpha with the play button and resets the player view.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPoster() {
        setButtonVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 16) {
            assetImage.setImageAlpha(255);
        } else {
            assetImage.setAlpha(255);
        }

        if (playerView != null) {
            playerView.reset();
        }
    }

    /**
     * Returns true and shows the cast view only when a cast session is playing this fragment's
     * feature; callers start playback only on false.
     */
    private boolean tryShowFeature() {
        boolean showView = false;
        if (featureTkey != null && CastSessionManager.getInstance().isCastingContent(featureTkey)) {
            showView = true;
            showPlayerView();
        }

        return showView;
    }

    /**
     * The activity counts as gone when it is detached or finishing, or, on API 17 and later,
     * destroyed.
     */
    @SuppressLint("NewApi")
    private boolean isActivityGone() {
        boolean destroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destroyed = getActivity() != null && getActivity().isDestroyed();
        }

        return getActivity() == null || getActivity().isFinishing() || destroyed;
    }

    /**
     * Runs the checks before playback, chooses the key and type for the user, and either plays or
     * sends the user to log in.
     */
    private void startPlaybackFlow() {
        if (isActivityGone()) {
            return;
        }
        if (!NetworkUtils.isConnected()) {
            showError(getString(R.string.error), getString(R.string.an_internet_connection_is_needed));
        } else {
            // The mobile-data rules apply here only outside VideoPlayerActivity; canStartPlayback
            // applies them again before the player starts in either case. When the dialog appears
            // the flow ends here, and OK in the dialog runs it again.
            if (!(getActivity() instanceof VideoPlayerActivity)) {
                if (!NetworkUtils.isWifiConnected()) {
                    if (!allow3gPlayback()) {
                        showError(getString(R.string.no_wifi_connection), getString(R.string.please_switch_to_a_WiFi_connection));
                        return;
                    } else if (showMessage3G() && !allowPlaybackOn3g) {
                        show3gDialog(true);
                        return;
                    }
                }
            }

            // Tablets release the orientation lock for playback.
            if (!AppSettings.getInstance().isPhone()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // The English key is used when the audio language equals the English ISO string, and
            // the Spanish key otherwise.
            ContentItem currentItem = UserSession.getInstance().getCurrentItem();
            // Logged-in users get the full type and free videos the free type; anyone else is sent
            // to log in.
            if (AppSettings.getInstance().isLoggedIn()) {
                if (currentItem.audioLanguage.equals(getString(R.string.c_english_iso))) {
                    videoTkey = currentItem.englishTKey;
                } else {
                    videoTkey = currentItem.spanishTKey;
                }
                videoType = getString(R.string.c_video_type_full);
                launchPlayer(videoTkey, videoType);
                setFullScreen(true);
            } else if (freeVideo) {
                if (currentItem.audioLanguage.equals(getString(R.string.c_english_iso))) {
                    videoTkey = currentItem.englishTKey;
                } else {
                    videoTkey = currentItem.spanishTKey;
                }
                videoType = getString(R.string.c_video_type_free);
                launchPlayer(videoTkey, videoType);
                setFullScreen(true);
            } else {
                if (AppSettings.getInstance().isPhone()) {
                    // Saved so that onResume() can start playback after the phone login navigation
                    // returns.
                    AppState.getInstance().pendingContentId = currentItem != null ? currentItem.contentId : null;
                    AppState.getInstance().pendingAction = "Play";
                    PhoneNavigator.navigate(getActivity(), 23);
                } else {
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    loginIntent.putExtra("loginType", "loginUser");
                    loginIntent.putExtra("loginResult", 1000);
                    loginIntent.putExtra("ButtonType", "Play");
                    startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Login returns here with LOGIN_REQUEST_CODE, and the pairing activities return with request
     * codes 1 and 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_CODE && AppSettings.getInstance().isLoggedIn()) {
            startPlaybackFlow();
        }
        // Pairing success reopens the dialog in its completed state; any other result ends
        // playback. Request 2 continues through pairingHandler message 101, which restarts the
        // flow.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && pairingDialog != null) {
                pairingDialog.setPairingCompleted(true);
                pairingDialog.show();
            } else {
                stopPlayback();
                finishIfVideoActivity();
            }
        } else if (requestCode == 2) {
            pairingHandler.sendEmptyMessage(101);
        }
    }

    /**
     * Plays in place on tablets, when playVideo is set, or while casting. Otherwise a phone opens
     * VideoPlayerActivity with the key, the type and the two network choices.
     */
    private void launchPlayer(final String videoTkey, final String videoType) {
        if (!AppSettings.getInstance().isPhone() || playVideo || CastSessionManager.getInstance().isCasting()) {
            startPlayback(videoTkey, videoType);
        } else {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra(VIDEO_TKEY, videoTkey);
            intent.putExtra(VIDEO_TYPE, videoType);
            intent.putExtra(PLAY_EXTERNAL, playExternal);
            intent.putExtra(ALLOW_PLAYBACK_ON_3G, allowPlaybackOn3g);
            startActivity(intent);
        }
    }

    /**
     * Submits the VideoRequest whose answer reaches responseCallback, and shows the loading view
     * in the meantime.
     */
    private void startPlayback(final String tkey, final String type) {
        if (!NetworkUtils.isConnected()) {
            showError(getString(R.string.error), getString(R.string.an_internet_connection_is_needed));
        } else {
            reporter = new PlaybackMetricsReporter(getActivity());
            // An empty key cannot be requested: a toast tells the user, the reporter and the
            // tracker record the missing key, and VideoPlayerActivity closes.
            if (TextUtils.isEmpty(tkey)) {
                Toast.makeText(getActivity(), getString(R.string.video_not_available), Toast.LENGTH_SHORT).show();
                stopPlayback();
                reporter.reportVideosNotAvailable();
                AnalyticsTracker.trackMissingTkey();
                finishIfVideoActivity();
            } else {
                showLoadingView();
                videoRequest = new VideoRequest(tkey, type);
                videoRequest.setCallback(responseCallback);
                videoRequest.setForceRefresh(true);
                ServiceManager.getInstance().submit(videoRequest);
            }
        }
    }

    /**
     * Must follow PlayerInit.init, because it sets up rendering for the player that PlayerHolder
     * holds and then binds the listeners and the renderer view to it.
     */
    @SuppressLint("NewApi")
    private void configureRenderer() {

        int pxFormat = getActivity().getWindow().getWindowManager().getDefaultDisplay().getPixelFormat();

        // set renderer attribute; screen pixel format 1 renders 888, 4 renders 565
        RendererSetup rendererSetup;
        switch (pxFormat) {
            case PixelFormat.RGBA_8888:    // Same with WindowManager.LayoutParams.FORMAT_RGBA_8888
            case PixelFormat.RGBX_8888:    // Same with WindowManager.LayoutParams.FORMAT_RGBX_8888
            case PixelFormat.RGB_888:      // Same with WindowManager.LayoutParams.FORMAT_RGB_888
            case 5:                        // BGRA_8888
                rendererSetup = new RendererSetup(getActivity(), playerHandler, 1);
                break;
            default:
                rendererSetup = new RendererSetup(getActivity(), playerHandler, 4);
                break;
        }
        rendererSetup.setup();

        // The fragment listens both to the player's renderer events and to the renderer view's
        // creation and size callbacks.
        PlayerHolder.getPlayer().setVideoRendererListener(this);
        videoRenderer.setListener(this);
        videoRenderer.setPostNexPlayerVideoRendererListener(this);
        videoRenderer.init(PlayerHolder.getPlayer());
        videoRenderer.setVisibility(View.VISIBLE);

        // On API 16 and later, phones and immersive mode let the renderer lay out behind the
        // navigation bar.
        if (Build.VERSION.SDK_INT > 15 && (AppSettings.getInstance().isPhone() || ThemeHelper.getInstance().isImmersiveMode())) {
            videoRenderer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * Plays the preroll in the platform VideoView before the main stream; when it completes,
     * startPlayer takes over.
     */
    private void startPreroll(String url) {
        Uri videoUri = Uri.parse(url);
        int width = DeviceUtils.getScreenWidth();
        int height = DeviceUtils.getScreenHeight();

        // On screens wider than 800 and taller than 480 pixels, "PRO3" in the URL becomes "PRO2";
        // a 1280x800 screen qualifies and 800x480 does not.
        if (width > 800 && height > 480) {
            String path = Uri.parse(videoUri.toString().replace("PRO3", "PRO2")).toString();
            videoUri = Uri.parse(path);
        }

        showPrerollView();
        prerollView.setVideoURI(videoUri);

        prerollView.requestFocus();
        prerollView.start();
        // These listeners are set after start(); the prepared callback only hides the loading
        // view.
        prerollView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer arg0) {
                try {
                    hideLoadingView();
                } catch (Exception ignored) {
                }
            }
        });
        prerollView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                // Cleared so that onResume() and resumePreroll treat the preroll as finished.
                prerollPosition = 0;
                loadingView.setVisibility(View.VISIBLE);   // Show progress circle until stream has started
                startPlayer();
            }
        });
        // A preroll error abandons the whole playback, not just the preroll.
        prerollView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                stopPlayback();
                finishIfVideoActivity();
                return true;
            }
        });
    }

    /**
     * With no connection it shows an error. Mobile data needs the "3G" preference and, while
     * "3GMessage" is on, prior consent; without consent the dialog asks and this returns false.
     * Passing uses up the consent by clearing allowPlaybackOn3g.
     */
    private boolean canStartPlayback() {
        if (!NetworkUtils.isConnected()) {
            showError(getString(R.string.error), getString(R.string.an_internet_connection_is_needed));
        } else {
            if (!NetworkUtils.isWifiConnected()) {
                if (!allow3gPlayback()) {
                    showError(getString(R.string.no_wifi_connection), getString(R.string.please_switch_to_a_WiFi_connection));
                    return false;
                } else if (showMessage3G() && !allowPlaybackOn3g) {
                    show3gDialog(false);
                    return false;
                }
            }
            allowPlaybackOn3g = false;
            return true;
        }

        return false;
    }

    /**
     * Order matters: videoActive is set before registerReceivers so that stopPlayback unregisters
     * them, the player is initialised before configureRenderer uses it, and the session starts
     * last so that its content URI callback opens the stream.
     */
    private void startPlayer() {
        if (!canStartPlayback()) {
            return;
        }

        reporter.reportPlaybackStart();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView = new PlayerView(getActivity());
        playerView.attach();
        videoActive = true;
        registerReceivers();
        showLoadingView();
        PlayerInit.init(getActivity());
        configureRenderer();
        // The external stream replaces the response URL once; clearing the flag makes the next
        // start use the response again.
        if (playExternal) {
            streamUrl = AppSettings.getInstance().getExternalStreamUrl();
            playExternal = false;
        }
        playbackSession = new PlaybackSession(getActivity(), streamUrl);
        playbackSession.setTkey(videoTkey);
        playbackSession.setListener(playbackListener);
        playbackSession.start();

    }

    /**
     * Resumes only a preroll that togglePause paused.
     */
    public void resumePreroll() {
        if (prerollView != null && prerollPosition > 0) {
            prerollView.start();
        }
    }

    /**
     * Pauses a running preroll. Otherwise it suspends the session, pauses the player unless its
     * state is 1 or 2, pauses the view, and abandons playback that is still loading.
     */
    public void togglePause() {
        if (prerollView.isPlaying()) {
            // A saved position above zero marks a preroll as paused mid-way; onResume() then skips the
            // poster and resumePreroll restarts it.
            prerollPosition = prerollView.getCurrentPosition();
            prerollView.pause();
        } else {
            playbackSession.suspend();

            // neither closed nor stopped
            if (PlayerHolder.getPlayer() != null && PlayerHolder.getPlayer().getState() != 1 && PlayerHolder.getPlayer().getState() != 2) {
                PlayerHolder.getPlayer().pause();
            }

            if (playerView != null) {
                playerView.pause();
            }

            if (loadingView.getVisibility() == View.VISIBLE) {
                stopPlayback();
                finishIfVideoActivity();
            }
        }
    }

    /**
     * Phones size the player view to the screen in pixels; tablets match the container. Bounds
     * come from the last updateSurfaceLayout and the position from the video response.
     */
    private void addPlayerView() {
        int width = DeviceUtils.getScreenWidth();
        int height = DeviceUtils.getScreenHeight();
        if (AppSettings.getInstance().isPhone()) {
            playerContainer.addView(playerView.getView(), width, height);
        } else {
            playerContainer.addView(playerView.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        playerView.reset();
        playerView.setVideoBounds(offsetLeft, offsetTop, scaledWidth, scaledHeight, surfaceWidth, surfaceHeight);
        playerView.setCaptionController(reporter.getClosedCaptionListener());
        playerView.setPositionSeconds(videoResponse.startPositionSeconds);

        if (fullScreenPreview) {
            if (videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                playerView.setCloseButtonVisible(false);
            }
        }

        playerView.setFullScreenListener(new PlayerView.Listener() {
            @Override
            public void onFullScreenChanged(boolean isFullscreen) {
                setFullScreen(isFullscreen);
            }
        });

        // An inline tablet preview cannot switch to full screen.
        if (!AppSettings.getInstance().isPhone() && videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview)) && !fullScreenPreview) {
            playerView.setFullScreenEnabled(false);
        }

        videoRenderer.setVisibility(View.VISIBLE);
    }

    private void openContent(URI uri) {
        int rc;
        boolean streaming = false;

        if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
            streaming = true;
        }
        String url = uri.toString();

        String filePath = (streaming) ? url : uri.getPath();
        String ccUrl = videoResponse.captionUrl;

        // open type 1 streams the content, 0 plays a local file
        rc = PlayerHolder.getPlayer().open(filePath, ccUrl, null, (streaming) ? 1 : 0, 0);

        // A return value of zero clears the buffer timer for the new content.
        if (rc == 0) {
            bufferStartMs = Long.MAX_VALUE;
        }
    }

    public void removePlayButton() {
        setButtonVisibility(View.GONE);
    }

    /**
     * Counts the main player session and a preroll that is playing; a paused preroll does not
     * count.
     */
    public boolean isPlayingNow() {
        return videoActive || (prerollView != null && prerollView.isPlaying());
    }

    public void stopPlayback() {
        stopPlayback(true);
    }

    /**
     * Off phones the tablet UI is restored: when showSystemUi is true a layout broadcast leaves
     * full screen, then the request is cancelled, window flags are cleared and the poster and
     * button return. Player teardown runs only while a session is active.
     */
    public void stopPlayback(boolean showSystemUi) {
        if (!AppSettings.getInstance().isPhone()) {
            if (showSystemUi) {
                Intent intent = new Intent("com.taldelin.intent.updateVideoLayout");
                intent.putExtra("video_layout_fullscreen", false);
                HBOApplication.getBroadcastManager().sendBroadcast(intent);
            }

            if (playerView != null) {
                playerView.reset();
            }

            if (videoRenderer != null) {
                videoRenderer.setKeepScreenOn(false);
            }

            if (videoRequest != null) {
                videoRequest.cancel();
            }

            ThemeHelper.getInstance().exitFullScreen(getActivity().getWindow());
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (!ThemeHelper.getInstance().isImmersiveMode()) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            hideAllViews();
            assetImage.setVisibility(View.VISIBLE);
            setButtonVisibility(View.VISIBLE);
            loadAssetImage();
        }

        prerollPosition = 0;
        if (videoActive) {
            videoActive = false;
            playVideo = false;

            if (playerView != null) {
                playerView.stopTimers();
                playerView.release();
            }

            // The receivers were registered when videoActive was set, so they are unregistered
            // only in this branch.
            unregisterReceivers();

            // The bookmark is saved before the background task runs; the task reads positionMs
            // when it runs.
            saveBookmark();
            // Shut down
            new PlayerStopTask(reporter).execute();
        }
    }

    /**
     * Shuts the player down off the UI thread, then on completion releases the renderer and starts
     * a pending preview.
     */
    private class PlayerStopTask extends AsyncTask<Void, Void, Void> {

        private PlaybackMetricsReporter reporter;

        public PlayerStopTask(PlaybackMetricsReporter playbackMetricsReporter) {
            this.reporter = playbackMetricsReporter;

        }

        @Override
        protected Void doInBackground(Void... args) {
            reporter.closeConvivaSession();
            reporter.reportStreamInfo();
            reporter.pauseSession(positionMs);
            reporter.reportBookmark(positionMs);
            if (CaptionControls.areCaptionsEnabled()) {
                reporter.getClosedCaptionListener().onCcToggle(false);
            }

            RendererSetup.stopRenderer();
            playbackSession.setListener(null);
            playbackSession.suspend();
            RendererSetup.closePlayer();
            playbackSession.release();
            playbackSession.reset();
            return null;
        }

        /**
         * Runs on the UI thread after teardown: the renderer is released, then a preview requested
         * by playPreview starts.
         */
        @Override
        protected void onPostExecute(Void arg0) {
            RendererSetup.releaseRenderer();

            if (restartPending) {
                startPreviewPlayback();
            }
        }
    }

    /**
     * Reports the failure, shows a toast, stops playback and closes VideoPlayerActivity.
     */
    private void onInitFailed() {
        String msg = getString(R.string.cp_init_failed);

        AnalyticsTracker.trackInitFailed();
        reporter.reportPlaybackError();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        stopPlayback();
        finishIfVideoActivity();
    }

    /**
     * A new percentage restarts the stall clock; the same percentage again checks how long it has
     * stood. Reports of 40 at 0 ms and 40 again at 21000 ms show the error.
     */
    public void onBuffering(int percent) {
        playerView.setStatusText("Buffering " + percent + " %");
        if (lastBufferPercent == percent) {
            checkBufferTimeout();
        } else {
            bufferStartMs = System.currentTimeMillis();
            lastBufferPercent = percent;
        }
    }

    /**
     * Resets the percentage. If an earlier stall never reached onBufferEnd its clock keeps running
     * and is checked; otherwise the clock starts now.
     */
    public void onBufferStart() {
        playerView.hideChrome();

        playerView.setStatusText("Buffering 0 %");
        lastBufferPercent = 0;
        if (bufferStartMs < Long.MAX_VALUE) {
            checkBufferTimeout();
        } else {
            bufferStartMs = System.currentTimeMillis();
        }

    }

    /**
     * Clears both timer values so the next buffering starts fresh.
     */
    public void onBufferEnd() {
        playerView.setStatusText("Buffering 100 %");
        playerView.scheduleHideControls();
        lastBufferPercent = 0;
        bufferStartMs = Long.MAX_VALUE;
    }

    /**
     * stopPlayback saves the bookmark first; for non-preview videos the in-memory bookmark is then
     * reset to 0.
     */
    public void onPlaybackEnd() {
        reporter.onPlaybackComplete();
        stopPlayback();

        if (!videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
            UserSession.getInstance().getCurrentItem().bookmarkSeconds = 0L;
        }
        finishIfVideoActivity();
    }

    private void handlePlaybackError() {
        onInitFailed();
        if (videoActive && PlayerHolder.hasPlayer()) {
            PlayerHolder.getPlayer().stop();
        }
    }

    public void onStateChanged(int newState, int oldState) {

    }

    public void onPlayerEvent(int databar, int msg) {
    }

    /**
     * The position is in milliseconds, and views that use seconds get it divided, so 61500 becomes
     * 61. The status text clears, and a pending seek is reported once, in seconds.
     */
    public void onTimeUpdate(int position) {
        positionMs = position;

        if (playerView.usesMillisecondPosition()) {
            playerView.setPositionMillis(position);
        } else {
            playerView.setPositionSeconds(position / 1000);
        }
        playerView.setStatusText("");
        reporter.onPlaybackTick(position);
        if (seekPending) {
            reporter.reportSeek(position / 1000);
            seekPending = false;
        }
        reporter.updateBookmark(positionMs);
    }

    /**
     * When the time since bufferStartMs exceeds BUFFER_TIMEOUT_MS, a generic error is shown, and
     * logged-in users also send stream info. lastBufferPercent becomes -1 so the next report
     * restarts the clock.
     */
    private void checkBufferTimeout() {
        if (System.currentTimeMillis() - bufferStartMs > BUFFER_TIMEOUT_MS) {
            if (AppSettings.getInstance().isLoggedIn()) {
                reporter.reportStreamInfo();
            }
            lastBufferPercent = -1;
            showError(getActivity().getString(R.string.error), getActivity().getString(R.string.other_error));
        }
    }

    /**
     * Only non-preview types write the in-memory bookmark, and only when positionMs is positive:
     * 125400 ms becomes 125 s.
     */
    private void saveBookmark() {
        if (!TextUtils.isEmpty(videoType) && !videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
            //Get content item from user session if it is a video type
            ContentItem currentContentItem = UserSession.getInstance().getCurrentItem();

            // Set the bookmark for the in-memory item if the video is playing
            if (positionMs > 0) {
                currentContentItem.bookmarkSeconds = positionMs / 1000;
            }
        }
    }

    /**
     * Builds the payload sent through MetricsSender for a cast session. The start position is
     * resumePositionSeconds when it is not negative, otherwise the stored bookmark; tokens and the
     * user ID are added only for logged-in users.
     */
    public void reportVideoResponse(VideoResponse videoResponse) {
        if (videoResponse != null) {
            MetricsPayload metricsPayload = new MetricsPayload();

            //Build the payload
            metricsPayload.setContentId(videoResponse.contentId);
            metricsPayload.setTitle(videoResponse.title);
            metricsPayload.setImageUrl(videoResponse.image.url);
            metricsPayload.setAssetId(videoResponse.assetId);
            metricsPayload.setTkey(videoResponse.tKey);
            metricsPayload.setCaptionsEnabled(CaptionControls.areCaptionsEnabled());

            if (videoResponse.videoType.equalsIgnoreCase(HBOApplication.getInstance().getString(R.string.c_video_type_preview))) {
                metricsPayload.setPreview(true);
            }

            metricsPayload.setDeviceType(AppSettings.getInstance().getDeviceType());

            if (AppSettings.getInstance().isLoggedIn()) {
                metricsPayload.setAuthToken(HttpClient.getAuthToken());
                metricsPayload.setSessionToken(HttpClient.getSessionToken());
                metricsPayload.setUserId(UserSession.getInstance().getUser().getUserId());
            }

            int progress = videoResponse.resumePositionSeconds >= 0 ? (int) videoResponse.resumePositionSeconds : AppSettings.getInstance().getBookmarkSeconds();
            metricsPayload.setStartPosition(progress);
            MetricsSender.send(metricsPayload);
        }
    }

    /**
     * Pauses only when the player state is 3, playing.
     */
    @Override
    public void onPauseRequested() {
        NexPlayer player = PlayerHolder.getPlayer();
        if (player != null && player.getState() == 3) { // playing
            playbackSession.suspend();
            player.pause();
        }
    }

    /**
     * Both preferences default to true when they have never been stored.
     */
    private boolean allow3gPlayback() {
        return PreferenceStore.getBoolean("3G", true);
    }

    private boolean showMessage3G() {
        return PreferenceStore.getBoolean("3GMessage", true);
    }

    /**
     * OK stores whether to show the message again (a ticked box turns it off) and grants consent.
     * It then reruns startPlaybackFlow when called from there, or startPlayer when nothing plays
     * yet. Cancel withdraws consent and abandons playback that has not begun.
     */
    private void show3gDialog(final boolean callStartPlayback) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.three_g_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final CheckBox dontShowMessage = (CheckBox) dialogView.findViewById(R.id.CheckBox01);
                        PreferenceStore.putBoolean("3GMessage", !dontShowMessage.isChecked());
                        allowPlaybackOn3g = true;
                        if (callStartPlayback) {
                            startPlaybackFlow();
                        } else if (!isPlayingNow()) {
                            startPlayer();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        allowPlaybackOn3g = false;
                        dialog.dismiss();
                        if (!isPlayingNow()) {
                            stopPlayback();
                            finishIfVideoActivity();
                        }
                    }
                }).create();
        dialog.show();
    }

    /**
     * Shows prompt 3 only when the Wi-Fi, mobile and active networks are each absent or
     * disconnected.
     */
    private void checkNetworkStatus() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileActiveNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiActiveNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        if ((wifiActiveNetworkInfo == null || !wifiActiveNetworkInfo.isConnected()) && (mobileActiveNetworkInfo == null || !mobileActiveNetworkInfo.isConnected()) && (activeNetworkInfo == null || !activeNetworkInfo.isConnected())) {
            showAction(3);
        }
    }

    /**
     * Runs unless the activity both lacks window focus and is finishing.
     */
    protected void showAction(int actionType) {
        if (getActivity().hasWindowFocus() || !getActivity().isFinishing()) {
            ActionRunner runner = new ActionRunner(getActivity(), actionListener);
            runner.run(actionType);
        }
    }

    /**
     * Shows the title and message through action 29; confirming it stops playback and closes
     * VideoPlayerActivity.
     */
    protected void showError(String title, String message) {
        if (getActivity().hasWindowFocus() || !getActivity().isFinishing()) {
            ActionRunner runner = new ActionRunner(getActivity(), actionListener);
            runner.setTitle(title);
            runner.setMessage(message);
            runner.run(29);
        }
    }

    /**
     * Registered only during playback. It first dismisses any dialog fragment tagged "dialog" and
     * stops there when Wi-Fi is connected or no player exists. A mobile connection gets the same
     * rules as canStartPlayback, and a total loss shows prompt 3 unless the phone is ringing.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            String ntype = "NetworkConnectivityChange: network type: " + networkInfo.getTypeName();

            ConnectivityManager cmgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiinfo = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog");

            if (dialogFragment != null) {
                try {
                    if (!dialogFragment.isDetached() && !dialogFragment.isRemoving()) {
                        dialogFragment.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }

            if ((wifiinfo.isAvailable() && wifiinfo.isConnected()) || !PlayerHolder.hasPlayer()) {
                return;
            }
            if (!networkInfo.getTypeName().equals("WIFI") && networkInfo.isConnectedOrConnecting()) {
                if (!allow3gPlayback()) {
                    showError(getString(R.string.no_wifi_connection), getString(R.string.please_switch_to_a_WiFi_connection));
                } else if (showMessage3G() && !allowPlaybackOn3g) {
                    show3gDialog(false);
                }
            } else if (noConnectivity && !phoneRinging) {
                showAction(3);
            }
        }
    }

    /**
     * Only IDLE clears phoneRinging; other states leave it as it is.
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        @TargetApi(Build.VERSION_CODES.CUPCAKE)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    phoneRinging = true;
                } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                    phoneRinging = false;
                }
            }
        }

    }

    /**
     * A device shutdown stops playback, which saves the bookmark and starts the player shutdown.
     */
    class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
                stopPlayback();
            }
        }

    }

    /**
     * Stops playback on the in-app finish-video broadcast while the activity is present and not
     * finishing.
     */
    private class FinishVideoReceiver extends BroadcastReceiver {
        public static final String ACTION_FINISH_VIDEO = "com.taldelin.intent.finishvideo";


        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && intent.getAction().equalsIgnoreCase(FinishVideoReceiver.ACTION_FINISH_VIDEO)) {
                stopPlayback();
            }
        }
    }

    /**
     * Installing the license starts the session again and a failed install ends playback.
     * Untrusted time and a missing license show prompts 27 and 28 on the UI thread; confirming
     * either one stops playback.
     */
    public class LicenseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("Intent.LICENSE_INSTALLED")) {
                playbackSession.start();
            } else if (intent.getAction().equalsIgnoreCase("Intent.LICENSE_INSTALLED_FAILED")) {
                AnalyticsTracker.trackLicenseInstallFailed();
                onInitFailed();
            } else if (intent.getAction().equalsIgnoreCase("Intent.UNTRUSTED_TIME")) {
                AnalyticsTracker.trackUntrustedTime();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAction(27);
                    }
                });
            } else if (intent.getAction().equalsIgnoreCase("Intent.NO_LICENSE")) {
                AnalyticsTracker.trackNoLicense();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAction(28);
                    }
                });
            }
        }
    }

    /**
     * Converts the part watched into degrees: bookmark seconds divided by duration minutes times
     * 60, times 360. An item with a "60" minute duration and a 1800 s bookmark gives 180, and a
     * missing or empty duration gives 0.
     */
    public int getProgressAngle() {
        int kAngle = 0;

        ContentItem item = UserSession.getInstance().getCurrentItem();

        if (item != null && item.durationMinutes != null && item.durationMinutes.length() > 0) {
            kAngle = (int) (((float) item.bookmarkSeconds / (Long.parseLong(item.durationMinutes) * 60)) * 360);
        }

        return kAngle;
    }

    /**
     * hidePlayButton overrides every request and keeps the button hidden.
     */
    private synchronized void setButtonVisibility(int visibility) {
        if (hidePlayButton) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(visibility);
        }
    }

    /**
     * A fragment with no video key is never full screen. On tablets, casting anything but a
     * preview also turns full screen off, the player view bounds move to left 0 when not full
     * screen, the choice is stored and a layout update is broadcast. Phones only tell the
     * reporter.
     */
    public void setFullScreen(boolean fullScreen) {
        // No video attached -> off
        if (TextUtils.isEmpty(videoTkey)) {
            fullScreen = false;
        }
        // Tell playback reporter
        if (reporter != null) {
            reporter.setPlayerMode(fullScreen);
        }

        if (!AppSettings.getInstance().isPhone()) {
            // No fullscreen while casting anything but a preview
            if (CastSessionManager.getInstance().isCasting() && !TextUtils.isEmpty(videoType) && !videoType.equalsIgnoreCase(getString(R.string.c_video_type_preview))) {
                fullScreen = false;
            }
            if (!DeviceUtils.isLegacyDevice && playerView != null) {
                if (fullScreen) {
                    playerView.setVideoBounds(offsetLeft, offsetTop, scaledWidth, scaledHeight, surfaceWidth, surfaceHeight);
                } else {
                    playerView.setVideoBounds(0, offsetTop, scaledWidth, scaledHeight, surfaceWidth, surfaceHeight);
                }
            }
            fullScreenLayout = fullScreen;
            // Request a layout update
            Intent intent = new Intent("com.taldelin.intent.updateVideoLayout");
            intent.putExtra("video_layout_fullscreen", fullScreen);
            HBOApplication.getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Stops playback and shows an error asking to unplug the HDMI cable.
     */
    @Override
    public void onHdmiConnected() {
        stopPlayback();
        showError(getString(R.string.error), getString(R.string.unplug_hdmi_cable));
    }

    @Override
    public void onStopRequested() {
        stopPlayback();
    }

    @Override
    public void onHdmiDisconnected() {
    }

    @Override
    public void onVideoRenderCapture(NexPlayer nexPlayer, int width, int height, int pixelByte, Object bitmap) {

    }

    @Override
    public void onVideoRenderCreate(NexPlayer nexPlayer, int width, int height, Object bitmap) {

    }

    @Override
    public void onVideoRenderDelete(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderPrepared(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderRender(NexPlayer nexPlayer) {

    }

    @Override
    public void onDisplayedRectChanged() {
    }

    /**
     * On the first render the output fills the renderer and the player view gets matching bounds.
     */
    @Override
    public void onFirstVideoRenderCreate() {
        if (videoRenderer != null) {
            videoRenderer.setOutputPos(0, 0, videoRenderer.getWidth(), videoRenderer.getHeight());
            playerView.setVideoBounds(0, 0, videoRenderer.getWidth(), videoRenderer.getHeight(), surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void onSizeChanged() {
        // sets the current output to fill the renderer
        if (videoRenderer != null) {
            videoRenderer.setOutputPos(0, 0, videoRenderer.getWidth(), videoRenderer.getHeight());
            if (fullScreenLayout) {
                playerView.setVideoBounds(offsetLeft, offsetTop, scaledWidth, scaledHeight, surfaceWidth, surfaceHeight);
            } else {
                playerView.setVideoBounds(0, 0, videoRenderer.getWidth(), videoRenderer.getHeight(), surfaceWidth, surfaceHeight);
            }
        }
    }

    /**
     * Stores the new video size, then re-fits on playerHandler's looper and skips the re-fit if
     * playback ended in between.
     */
    @Override
    public void onVideoSizeChanged() {
        Point videoSize = new Point();
        videoRenderer.getVideoSize(videoSize);
        videoWidth = videoSize.x;
        videoHeight = videoSize.y;

        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoActive) {
                    updateSurfaceLayout();
                }
            }
        });
    }

    /**
     * Fits the video into the surface, keeping its aspect ratio, using the last size from
     * onVideoSizeChanged.
     */
    @SuppressLint("NewApi")
    private void updateSurfaceLayout() {
        int surfaceWidth = DeviceUtils.getScreenWidth();
        int surfaceHeight = DeviceUtils.getScreenHeight();
        // Phones and immersive mode measure the full physical display including system bars; other
        // layouts keep DeviceUtils' screen size.
        if (AppSettings.getInstance().isPhone() || ThemeHelper.getInstance().isImmersiveMode()) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // API 17+ uses getRealMetrics and API 14-16 read the raw size by reflection. If
            // reflection fails, the DeviceUtils size stays.
            if (Build.VERSION.SDK_INT >= 17) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                surfaceWidth = realMetrics.widthPixels;
                surfaceHeight = realMetrics.heightPixels;
            } else if (Build.VERSION.SDK_INT >= 14) {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    surfaceWidth = (Integer) mGetRawW.invoke(display);
                    surfaceHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception ignored) {
                }
            }
        }
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        // Calculate ratios of surface width/video width and surface height/video height
        // Then use the smaller one, since we will ensure that the smaller ratio fits the video (without being cropped)
        float ratio = Math.min((float) surfaceWidth / videoWidth, (float) surfaceHeight / videoHeight);
        // A 640x480 video on a 1920x1080 surface gives ratios 3 and 2.25, so 2.25 is used, the
        // size becomes 1440x1080, and it is centred with offsetLeft 240 and offsetTop 0.
        scaledWidth = (int) (videoWidth * ratio);
        scaledHeight = (int) (videoHeight * ratio);
        // This centres the scaled video. For example, a 1920x1080 video on a 1920x1200 surface
        // gives offsetTop (1200 - 1080) / 2 = 60 and offsetLeft 0.
        offsetTop = (surfaceHeight - scaledHeight) / 2;
        offsetLeft = (surfaceWidth - scaledWidth) / 2;
        // Update layout parameters for the video and player view
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applied on the UI thread: the renderer takes the scaled size centred in its
                // parent, and the player view gets the matching bounds.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        scaledWidth, scaledHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoRenderer.setLayoutParams(layoutParams);

                playerView.setVideoBounds(offsetLeft, offsetTop, scaledWidth, scaledHeight, VideoPlayerFragment.this.surfaceWidth, VideoPlayerFragment.this.surfaceHeight);
            }
        });
    }
}
