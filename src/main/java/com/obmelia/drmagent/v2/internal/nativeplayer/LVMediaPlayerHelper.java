/*
 * Builds the vendor-backed playback backend and bridges the vendor player's callbacks to the
 * agent's own player interface. createPlayer constructs the vendor player and, on newer platforms,
 * gets SSL material through a native call. It writes that material to files, hands the paths to
 * the player and deletes the files, then applies the VideoShield mode when native code reports it
 * available, and wraps everything in a backend. Each set*Listener method takes the wrapper whose
 * retrieveMediaPlayer returns the vendor player, plus the player object clients should see, and
 * installs an adapter that forwards vendor callbacks with that object as the source; a null
 * listener installs null, clearing the vendor callback.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.media.TimedText;
import android.os.Build;
import android.os.Looper;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentSettings;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.NativeErrors;
import com.obmelia.drmagent.v2.internal.PlayerVendor;
import com.obmelia.drmagent.v2.internal.playback.MediaPlayerBackend;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.lifevibes.lvmediaplayer.LVMediaPlayer;

import java.io.File;
import java.util.HashMap;

public class LVMediaPlayerHelper {
    public static String TAG = "LVMediaPlayerHelper";

    /**
     * Returns a native status code, mapped through NativeErrors.toDrmError: SUCCESS means
     * VideoShield is available, NOT_SUPPORTED means it is absent, and any other code is a failure.
     */
    private static native int nativeIsVideoShieldEnabled();

    /**
     * Native status call given a fresh MediaPlayerSslData; createPlayer reads the object's
     * certificate and key data through its getters only after this call returns success.
     */
    private static native int nativeSetMediaPlayerSslData(MediaPlayerSslData mediaPlayerSslData);

    /**
     * Throws DRMAgentException instead of returning a partial backend, so any failing native
     * status or custom-mode error aborts before the backend is built.
     */
    public static MediaPlayerBackend createPlayer(Context context, DRMContentImpl drmContentImpl) {
        LVMediaPlayer lVMediaPlayer = new LVMediaPlayer(context);
        // SSL setup runs only on SDK 12 and above; below that the player is given no CA or client
        // certificate.
        if (Build.VERSION.SDK_INT >= 12) {
            MediaPlayerSslData mediaPlayerSslData = new MediaPlayerSslData();
            // Every non-success status, whatever its code, is reported as IO_FILE_CREATION_FAILED.
            if (NativeErrors.toDrmError(nativeSetMediaPlayerSslData(mediaPlayerSslData)) != DRMError.SUCCESS) {
                throw new DRMAgentException("Error getting media player SSL data", DRMError.IO_FILE_CREATION_FAILED);
            }
            // Each getter writes its data to a file under AgentSettings.basePath and returns that
            // path, so these three calls create the files the setters below point at.
            String sslServerCAPath = mediaPlayerSslData.getSslServerCAPath();
            String sslPlayerCertPath = mediaPlayerSslData.getSslPlayerCertPath();
            String sslPlayerKeyPath = mediaPlayerSslData.getSslPlayerKeyPath();
            lVMediaPlayer.setSSLCACert(sslServerCAPath, 0);
            lVMediaPlayer.setSSLClientCert(sslPlayerCertPath, 0, sslPlayerKeyPath, 0);
            // The deletes come only after both setters have received their paths; moving them
            // above the setters would hand the player paths to files that no longer exist.
            AgentSettings.deleteFile(new File(sslServerCAPath));
            AgentSettings.deleteFile(new File(sslPlayerCertPath));
            AgentSettings.deleteFile(new File(sslPlayerKeyPath));
        }
        DRMError drmError = NativeErrors.toDrmError(nativeIsVideoShieldEnabled());
        // NOT_SUPPORTED is tolerated and only skips the custom mode; every other non-success code
        // aborts creation with that same code.
        if (drmError != DRMError.SUCCESS && drmError != DRMError.NOT_SUPPORTED) {
            throw new DRMAgentException("Error getting VideoShield information", drmError);
        }
        if (drmError == DRMError.SUCCESS) {
            try {
                HashMap hashMap = new HashMap();
                hashMap.put("SetVsMode", NativePlayerConfig.getVideoShieldMode());
                // Any exception while building or applying the mode map, including one from
                // NativePlayerConfig, is rethrown as INVALID_PARAMETER with the cause attached.
                lVMediaPlayer.setCustomMode(hashMap);
            } catch (Exception e) {
                throw new DRMAgentException("Error setting media player custom mode", DRMError.INVALID_PARAMETER, e);
            }
        }
        // The backend is tagged with the NXP_LIFEVIBES vendor and given the main looper regardless
        // of which thread calls createPlayer.
        return new LVNativeMediaPlayer(drmContentImpl, PlayerVendor.NXP_LIFEVIBES, Looper.getMainLooper(), lVMediaPlayer);
    }

    public static void setInfoListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnInfoListener onInfoListener) {
        // The cast requires mediaPlayer to wrap an LVMediaPlayer; any other backing object throws
        // ClassCastException here, and the same holds in every set*Listener method.
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnInfoListener infoListener = null;
        if (onInfoListener != null) {
            infoListener = new LVMediaPlayer.OnInfoListener() {
                public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                    // The vendor's own player argument is dropped; the client receives
                    // mediaPlayer2, and its boolean result is returned to the vendor player
                    // unchanged.
                    return onInfoListener.onInfo(mediaPlayer2, what, extra);
                }
            };
        }
        lVMediaPlayer.setOnInfoListener(infoListener);
    }

    public static void setBufferingUpdateListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
        if (onBufferingUpdateListener != null) {
            bufferingUpdateListener = new LVMediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                    onBufferingUpdateListener.onBufferingUpdate(mediaPlayer2, percent);
                }
            };
        }
        lVMediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
    }

    public static void setSeekCompleteListener(final MediaPlayer mediaPlayer, final DelegatingMediaPlayer delegatingMediaPlayer, final MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnSeekCompleteListener seekCompleteListener = null;
        if (onSeekCompleteListener != null) {
            seekCompleteListener = new LVMediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(android.media.MediaPlayer mp) {
                    // signalSeekOccurred runs before the client callback, so whatever it records
                    // is already in place when the client's handler executes.
                    delegatingMediaPlayer.signalSeekOccurred();
                    onSeekCompleteListener.onSeekComplete(delegatingMediaPlayer);
                }
            };
        }
        lVMediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
    }

    public static void setErrorListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final DRMContentImpl drmContentImpl, final MediaPlayer.OnErrorListener onErrorListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnErrorListener errorListener = null;
        if (onErrorListener != null) {
            errorListener = new LVMediaPlayer.OnErrorListener() {
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    // Playback on the content is stopped before the client hears of the error, and
                    // the client's return value is passed back to the vendor player.
                    drmContentImpl.stopPlayback();
                    return onErrorListener.onError(mediaPlayer2, what, extra);
                }
            };
        }
        lVMediaPlayer.setOnErrorListener(errorListener);
    }

    public static void setCompletionListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnCompletionListener onCompletionListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnCompletionListener completionListener = null;
        if (onCompletionListener != null) {
            completionListener = new LVMediaPlayer.OnCompletionListener() {
                public void onCompletion(android.media.MediaPlayer mp) {
                    onCompletionListener.onCompletion(mediaPlayer2);
                }
            };
        }
        lVMediaPlayer.setOnCompletionListener(completionListener);
    }

    public static void setVideoSizeChangedListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = null;
        if (onVideoSizeChangedListener != null) {
            videoSizeChangedListener = new LVMediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                    onVideoSizeChangedListener.onVideoSizeChanged(mediaPlayer2, width, height);
                }
            };
        }
        lVMediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
    }

    public static void setPreparedListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnPreparedListener onPreparedListener) {
        LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
        LVMediaPlayer.OnPreparedListener preparedListener = null;
        if (onPreparedListener != null) {
            preparedListener = new LVMediaPlayer.OnPreparedListener() {
                public void onPrepared(android.media.MediaPlayer mp) {
                    onPreparedListener.onPrepared(mediaPlayer2);
                }
            };
        }
        lVMediaPlayer.setOnPreparedListener(preparedListener);
    }

    public static void setTimedTextListener(final MediaPlayer mediaPlayer, final MediaPlayer mediaPlayer2, final MediaPlayer.OnTimedTextListener onTimedTextListener) {
        // The listener is stored on the wrapper on every SDK level, while the vendor listener
        // below is installed only from SDK 16, where TimedText exists.
        mediaPlayer.setOnTimedTextListener(onTimedTextListener);
        if (Build.VERSION.SDK_INT >= 16) {
            LVMediaPlayer lVMediaPlayer = (LVMediaPlayer) mediaPlayer.retrieveMediaPlayer();
            android.media.MediaPlayer.OnTimedTextListener timedTextListener = null;
            if (onTimedTextListener != null) {
                timedTextListener = new android.media.MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(android.media.MediaPlayer mp, TimedText text) {
                        // Timed text arrives without timing here, so each subtitle gets
                        // Interval.NO_INTERVAL. A null sample clears the subtitle with empty text.
                        onTimedTextListener.onSubtitle(mediaPlayer2, new Subtitle(Interval.NO_INTERVAL, text != null ? text.getText() : ""));
                    }
                };
            }
            lVMediaPlayer.setOnTimedTextListener(timedTextListener);
        }
    }

    /**
     * Selects an audio track by language string on the vendor player; like the listener setters,
     * it requires the wrapper to hold an LVMediaPlayer.
     */
    public static void setAudioTrack2(MediaPlayer mediaPlayer, String language) {
        ((LVMediaPlayer) mediaPlayer.retrieveMediaPlayer()).setAudioTrack(language);
    }
}
