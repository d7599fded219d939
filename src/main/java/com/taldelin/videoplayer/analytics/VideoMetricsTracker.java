/*
 * Turns player callbacks for one playback session into analytics calls: page-view, error and
 * video-progress metrics through MetricsTracker, and server-side progress, playback-event, summary
 * and periodic requests through ServiceManager. buildPlaybackInfo must run first, because most
 * later calls read the playbackInfo it stores, and several dereference it without a null check.
 * Playback callbacks then drive shared counters: updateElapsedTime advances elapsedCount, while
 * onPlaybackProgress adds to watchTicks, tickCount, inactivityTicks and ccEnabledDuration. Those
 * counters decide when milestones, session summaries and heartbeats are sent. The started flag
 * makes onPlayStart and onPlaybackResumed alternate, and the related flag is cleared by whichever
 * page-name method reads it first.
 */
package com.taldelin.videoplayer.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.api.BiEventRequest;
import com.taldelin.api.DeviceActivationRequest;
import com.taldelin.api.PeriodicRequest;
import com.taldelin.api.ProgressRequest;
import com.taldelin.api.SummaryRequest;
import com.taldelin.api.response.ConfigResponse;
import com.taldelin.api.response.DeviceActivationResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.AppContainer;
import com.taldelin.log.Logger;
import com.taldelin.metrics.ConvivaTracker;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.phone.watchlist.PhoneWatchListManager;
import com.taldelin.support.AppState;
import com.taldelin.support.UserSession;
import com.taldelin.support.model.AssetInfo;
import com.taldelin.support.model.CampaignManager;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PlaybackInfo;
import com.taldelin.support.model.VideoResponse;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.util.AnalyticsTracker;
import com.taldelin.util.IdGenerator;
import com.taldelin.util.NetworkUtils;
import com.taldelin.videoplayer.listener.CcListener;
import com.taldelin.videoplayer.player.PlayerHolder;

import java.util.HashMap;

/**
 * One instance follows one player session; its counters and flags are never reset except by the
 * specific callbacks noted below.
 */
public class VideoMetricsTracker {
    private final String tag = getClass().getSimpleName();

    // various count constants
    private final long fullReportTicks = 20 * 60;
    /**
     * Number of onPlaybackProgress calls between inactivity heartbeats; only signed-in
     * (non-anonymous) users advance the counter.
     */
    private final long heartbeatTicks = 2 * 60;
    /**
     * Compared against elapsedCount, which counts calls in which the position changed, not
     * wall-clock seconds.
     */
    private final long minWatchSeconds = 1 * 60;
    /**
     * After this many onPlaybackProgress calls within one play, event type 2 is sent once, except
     * for previews.
     */
    private static final long startWatchTicks = 300;

    private Context context;

    /**
     * Counts progress calls made while captions are on; ccListener reports it and then resets it
     * to zero.
     */
    private int ccEnabledDuration;
    /**
     * Last rounded-up percentage computed in onPlaybackProgress; onPlaybackCompleted uses it to
     * decide whether to send the 100 metric.
     */
    private int lastPercentage;
    /**
     * Starts at -1 so the first updateElapsedTime call always counts as a position change.
     */
    private long lastTime;
    private PlaybackInfo playbackInfo;
    /**
     * Reset by onPlayStart, so the event-type-2 threshold is measured per play.
     */
    private int watchTicks;
    /**
     * Wraps back to zero each time it reaches fullReportTicks, which triggers the session and
     * usage requests.
     */
    private int tickCount;
    /**
     * Never reset here, so it keeps growing across pauses, resumes and plays within this instance.
     */
    private long elapsedCount;
    /**
     * Only applied to dual-language, non-preview content in buildPlaybackInfo, and only when
     * non-zero.
     */
    private long seekOffset = 0;
    private int inactivityTicks;
    /**
     * Stays null until setFullScreen is called; addCommonMetrics sends it as-is.
     */
    private String playerMode;
    /**
     * True when the next onPlayStart may report a start; onPlayStart clears it and
     * onPlaybackResumed sets it again, so the two events alternate.
     */
    private boolean started = false;
    /**
     * Guards the single event-type-2 report per play; onPlayStart clears it.
     */
    private boolean startReported = false;
    private String playId;
    private boolean ccEnabled = false;
    /**
     * Static, so every tracker instance shares one value, which addCommonMetrics sends as
     * Metrics_IsFromLastplayed.
     */
    public static boolean fromLastPlayed;
    /**
     * Used as a set of milestones already sent; nothing in this class removes entries, so each
     * milestone goes out at most once per instance.
     */
    private HashMap<Integer, Boolean> reportedPercentages;

    /**
     * Consumed once: trackPageView or getPageNameWithRelated appends the related suffix and then
     * clears it.
     */
    private boolean related = false;

    /**
     * Taken from the asset in buildPlaybackInfo; for previews, info.durationSeconds is overwritten
     * but this field keeps the asset value.
     */
    private int durationSeconds;

    /**
     * Shared by the device-activation and summary requests; onError ignores failures.
     */
    private ResponseListener taskListener = new ResponseListener() {
        @Override
        public void onResponse(final ServiceResponse response) {
            switch (response.getType()) {
            // When type 62 returns data, the response is cast to DeviceActivationResponse and
            // "lastbievent" is stored as "3".
            case 62:
                DeviceActivationResponse dar = (DeviceActivationResponse) response;
                if (dar.getData() != null) {
                    AnalyticsTracker.putValues(context, new String[] { "lastbievent" },
                        new String[] { "3" });
                }
                break;
            case 63:
                ConfigResponse cfg = (ConfigResponse) response;
                if (cfg.getData() != null) {
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onError(ServiceResponse response) {
        }
    };

    /**
     * Handed to the player through getCcListener; each toggle reports the state being entered
     * together with the count gathered so far.
     */
    private CcListener ccListener = new CcListener() {
        @Override
        public void onCcChanged(boolean enabled) {
            // Sends the previous count before resetting it, so turning captions off reports how
            // many ticks they were on.
            sendCcMetric(enabled, ccEnabledDuration);
            ccEnabled = enabled;
            ccEnabledDuration = 0;
        }
    };

    /**
     * started begins true so that the first onPlayStart reports a play start.
     */
    @SuppressLint("UseSparseArrays")
    public VideoMetricsTracker(Context context) {
        this.context = context;

        lastTime = -1;
        tickCount = 0;

        started = true;
        reportedPercentages = new HashMap<Integer, Boolean>();
    }

    public void setSeekOffset(long offset) {
        seekOffset = offset;
    }

    public void setRelated(boolean related) {
        this.related = related;
    }

    public CcListener getCcListener() {
        return ccListener;
    }


    /**
     * Copies asset and response fields into a new PlaybackInfo, picks English or Spanish keys, and
     * stores the result as playbackInfo for the other methods. A null assetInfo yields an empty
     * PlaybackInfo that is still stored.
     */
    public PlaybackInfo buildPlaybackInfo(AssetInfo assetInfo, VideoResponse videoResponse, boolean detailCardExist) {

        // Reads strings from the application context, not from the context passed to the
        // constructor.
        Context context = HBOApplication.getAppContext();

        String englishLanguage = context.getString(R.string.c_english_iso);
        String spanishLanguage = context.getString(R.string.c_spanish_iso);

        PlaybackInfo info = new PlaybackInfo();
        String imageUrl = "";

        if (assetInfo != null) {

            // Prefers imageUrl, then fallbackImageUrl, otherwise leaves the empty string.
            if (assetInfo.imageUrl != null) {
                imageUrl = assetInfo.imageUrl;
            } else if (assetInfo.fallbackImageUrl != null) {
                imageUrl = assetInfo.fallbackImageUrl;
            }

            info.videoTitle = assetInfo.title;
            info.durationSeconds = durationSeconds = assetInfo.durationSeconds;
            info.imageUrl = imageUrl;
            info.assetId = assetInfo.assetId;

            // Non-dual content is always English; dual content is English only when the asset's
            // language matches the English ISO string.
            if (!assetInfo.isDualLanguage) {
                info.language = englishLanguage;
            } else if (assetInfo.language.equals(englishLanguage)) {
                info.language = englishLanguage;
            } else {
                info.language = spanishLanguage;
            }

            String videoType = videoResponse.videoType;
            info.videoType = videoType;
            info.contentType = videoType;
            info.rating = assetInfo.rating;
            info.viewingKey = videoResponse.viewingKey;
            info.videoId = videoResponse.videoId;
            info.startPosition = videoResponse.startPosition;
            info.bookmark = videoResponse.bookmark;
            info.isDualLanguage = assetInfo.isDualLanguage;
            info.assetInfo = assetInfo;

            if (!TextUtils.isEmpty(assetInfo.seriesTitle)) {

                info.seriesTitle = assetInfo.seriesTitle;
                info.season = assetInfo.seasonNumber;
                info.episode = assetInfo.episodeNumber;
            }

            // Previews take their duration from primaryPreview.durationText, which must parse as
            // an integer or parseInt throws.
            if (videoType.equals(context.getString(R.string.c_video_type_preview))) {
                info.durationSeconds = Integer.parseInt(assetInfo.primaryPreview.durationText);
            }

            // Dual-language previews pick the primary or secondary preview keys by language;
            // single-language previews always use the primary preview.
            if ((videoType.equals(context.getString(R.string.c_video_type_preview))) && (assetInfo.isDualLanguage)) {
                // handle dual language content for preview
                if (assetInfo.language.equals(context.getString(R.string.c_english_iso))) {
                    info.tkey = assetInfo.primaryPreview.tkey;
                    info.offeringTkey = assetInfo.primaryPreview.offeringTkey;
                    info.mediaTkey = assetInfo.primaryPreview.mediaTkey;
                } else {
                    info.tkey = assetInfo.secondaryPreview.tkey;
                    info.offeringTkey = assetInfo.secondaryPreview.offeringTkey;
                    info.mediaTkey = assetInfo.secondaryPreview.mediaTkey;
                }
            } else if ((videoType.equals(context.getString(R.string.c_video_type_preview))) && (!assetInfo.isDualLanguage)) {
                info.tkey = assetInfo.primaryPreview.tkey;
                info.offeringTkey = assetInfo.primaryPreview.offeringTkey;
                info.mediaTkey = assetInfo.primaryPreview.mediaTkey;
            } else {
                if (!assetInfo.isDualLanguage) {
                    info.tkey = assetInfo.englishTkey;
                } else if (assetInfo.language.equals(context.getString(R.string.c_english_iso))) {
                    info.tkey = assetInfo.englishTkey;
                } else {
                    info.tkey = assetInfo.spanishTkey;
                }

                if (!assetInfo.isDualLanguage) {
                    info.offeringTkey = assetInfo.englishOffering;
                } else if (assetInfo.language.equals(context.getString(R.string.c_english_iso))) {
                    info.offeringTkey = assetInfo.englishOffering;
                } else {
                    info.offeringTkey = assetInfo.spanishOffering;
                }

                if (!assetInfo.isDualLanguage) {
                    info.mediaTkey = assetInfo.englishMediaTkey;
                } else if (assetInfo.language.equals(context.getString(R.string.c_english_iso))) {
                    info.mediaTkey = assetInfo.englishMediaTkey;
                } else {
                    info.mediaTkey = assetInfo.spanishMediaTkey;
                }

                // A non-zero seek offset replaces the response's start position only for
                // dual-language full content, so onStreamStart starts from that offset.
                if (assetInfo.isDualLanguage) {

                    if (seekOffset != 0) {
                        info.startPosition = seekOffset;
                    }
                }
            }

            // This value also selects the branch in getInitiatedPage.
            if (detailCardExist) {
                info.playLocation = "detailCard";
            } else {
                info.playLocation = "ProductInfo";

            }

            // Persists the three keys so later analytics can read them.
            AnalyticsTracker.putValues(context, new String[] { "TKey", "offeringTKey",
                "mediaTKey" }, new String[] { info.tkey, info.offeringTkey, info.mediaTkey });
        }

        // Stored even when assetInfo is null, which leaves videoType null for later
        // equalsIgnoreCase calls.
        playbackInfo = info;
        return info;
    }

    /**
     * Each matching errorCode pattern sends its own trackError event, so one code can trigger
     * several. The returned bundle holds a two-element "errorMg" array with the title first and
     * the message second.
     */
    public Bundle buildErrorBundle(VideoResponse videoResponse) {

        Logger.debug(tag, "videoResponse.errorCode:" + videoResponse.errorCode + "videoResponse.errorMessage "
            + videoResponse.errorMessage);

        // Uses contains and endsWith, so a code with extra text still matches; a null errorCode
        // throws.
        if (videoResponse.errorCode.contains("30-46")) {
            trackError(HBOApplication.getAppContext().getString(R.string.m_exceeded_simultaneous_stream_max));
        }

        if (videoResponse.errorCode.contains("50-11")) {
            trackError(HBOApplication.getAppContext().getString(R.string.m_parental_error));
        }

        if (videoResponse.errorCode.endsWith("-COMCAST")) {
            trackError(HBOApplication.getAppContext().getString(R.string.m_comcast_playback_error_message));
        }

        // Starts with generic strings, which are replaced only when the response supplies a
        // non-empty title or message.
        String result[] = { HBOApplication.getAppContext().getString(R.string.error),
            HBOApplication.getAppContext().getString(R.string.other_error) };

        if (!TextUtils.isEmpty(videoResponse.errorTitle)) {
            result[0] = videoResponse.errorTitle;
        }

        if (!TextUtils.isEmpty(videoResponse.errorMessage)) {
            result[1] = videoResponse.errorMessage;
        }

        Bundle bundle = new Bundle();
        bundle.putStringArray("errorMg", result);
        return bundle;
    }

    /**
     * Any false value gives "embedded"; true gives "Full-Screen".
     */
    public void setFullScreen(boolean fullscreen) {
        playerMode = fullscreen ? "Full-Screen" : "embedded";

    }

    /**
     * Only signed-in users send it; the reply goes to taskListener.
     */
    public void sendAccountEvent() {
        if (UserSession.getInstance().isLoggedIn()) {
            DeviceActivationRequest dar = new DeviceActivationRequest();
            dar.setListener(taskListener);
            ServiceManager.getInstance().sendRequest(dar);
        }
    }

    /**
     * Converts milliseconds to whole seconds and sends the position for non-preview content.
     * Example: with durationSeconds 1200, any time past 1188 is sent as 0, as is a negative time,
     * so finished or invalid positions report the start.
     */
    public void reportProgress(long progress) {

        long currentTime = progress / 1000;

        if (currentTime < 0 || currentTime > durationSeconds - 12) {
            currentTime = 0;
        }

        if (playbackInfo != null
            && !playbackInfo.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview))) {
            ProgressRequest pr = new ProgressRequest();
            pr.setPlayTime(currentTime);
            pr.setOfferingTkey(playbackInfo.offeringTkey);
            pr.setDuration(durationSeconds);
            ServiceManager.getInstance().sendRequest(pr);
        }
    }

    /**
     * Each play gets a new id, which sendPlaybackEvent attaches to every event until the next
     * refresh; playbackInfo must already be set.
     */
    private void refreshPlayId() {
        playId = IdGenerator.generatePlayId(context);
        AnalyticsTracker
            .putValues(context, new String[] { "playID", "videoType" },
                new String[] { playId, playbackInfo.videoType });
    }

    /**
     * Increments the stored lifetime count, sends the 0% progress metric, then reports a play
     * start at the stored start position. It needs playbackInfo from buildPlaybackInfo.
     */
    public void onStreamStart() {
        Integer initiationCount = AnalyticsTracker.getInteger(context, "LifeTimeStreamInitiation").intValue();
        initiationCount++;
        AnalyticsTracker.putValues(context, new String[] { "LifeTimeStreamInitiation" },
            new String[] { initiationCount.toString() });

        sendProgressMetric(0);
        onPlayStart(playbackInfo.startPosition);

    }

    /**
     * Sends event type 1 with start 0 and end pos under a new play id, then resets the per-play
     * counters. The call is ignored until started is set again by the constructor or
     * onPlaybackResumed.
     */
    public void onPlayStart(long pos) {

        // only record one play start id
        if (!started) {
            return;
        }
        refreshPlayId();
        sendPlaybackEvent(1, 0, pos);
        startReported = false;
        watchTicks = 0;
        started = false;

    }

    /**
     * Sends event type 3 only after a play start has cleared started and at least one position
     * change has been counted; previews are skipped.
     */
    public void onPlaybackResumed(long pos) {

        long currentTime = pos / 1000;
        long eTime = updateElapsedTime(currentTime);

        if (started || eTime <= 0
            || playbackInfo.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview))) {
            return;
        }

        // A position of -1 is reported as the content duration rather than a time.
        long end = pos == -1 ? durationSeconds : currentTime;

        started = true;
        sendPlaybackEvent(3, eTime, end);

    }

    /**
     * Drops the event when there is no playbackInfo, when end is negative, or when the user lacks
     * the reporting feature.
     */
    private void sendPlaybackEvent(int type, long start, long end) {
        if (playbackInfo == null || end < 0
            || !UserSession.getInstance().hasFeature(UserSession.Feature.BUSINESS_INTELLIGENCE_REPORTING)) {
            return;
        }
        BiEventRequest ber = new BiEventRequest();
        ber.setEventType(type);
        ber.setPlayId(playId);
        ber.setStartTime(start);
        ber.setEndTime(end);
        ber.setVideoTkey(playbackInfo.tkey);
        ber.setOfferingTkey(playbackInfo.offeringTkey);
        ber.setMediaTkey(playbackInfo.mediaTkey);

        ServiceManager.getInstance().sendRequest(ber);
    }

    /**
     * Called per playback tick. It advances the shared counters and fires events at fixed tick
     * counts and percentage bands.
     */
    public void onPlaybackProgress(long pos) {

        long currentTime = pos / 1000;
        long eTime = updateElapsedTime(currentTime);
        // Counts every call, including calls with an unchanged position, while eTime counts only
        // position changes.
        watchTicks++;

        // startReported limits this to one event per play.
        if (watchTicks >= startWatchTicks && !startReported
            && !playbackInfo.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview))) {
            startReported = true;
            sendPlaybackEvent(2, eTime, currentTime);
        }

        if (ccEnabled) {
            ccEnabledDuration++;
        }

        // for session events
        if (++tickCount == fullReportTicks) {
            // Reached every 1200 calls, and the summary and periodic requests follow the periodic
            // view.
            trackPeriodic();
            tickCount = 0;
            sendSessionEvent();
            sendUsageEvent();
        }

        // for inactivity events
        if (!UserSession.getInstance().isAnonymous() && (++inactivityTicks == heartbeatTicks)) {
            // inactivityTicks only advances for non-anonymous users because the condition
            // short-circuits.
            trackInactivity();
            inactivityTicks = 0;
        }

        // Progress
        if (durationSeconds > 0) {
            // Uses elapsed ticks rather than the position. Example: eTime 90 and duration 1200
            // give 7.5, rounded up to 8, which falls in the 5–10 band and sends the 5% milestone
            // once.
            int percentage = (int) Math.ceil((float) eTime / durationSeconds * 100);
            // A band entered with no change in percentage is skipped, except while lastPercentage
            // is 0.
            if ((lastPercentage != percentage) || lastPercentage == 0) {
                lastPercentage = percentage;
                if (reportedPercentages != null) {
                    // Each band is a few percent wide, so a tick landing anywhere inside still
                    // triggers its milestone; a skipped band is never sent.
                    if (percentage >= 5 && percentage <= 10 && !reportedPercentages.containsKey(5)) {
                        reportedPercentages.put(5, true);
                        sendProgressMetric(5);
                    } else if (percentage >= 25 && percentage <= 30 && !reportedPercentages.containsKey(25)) {
                        reportedPercentages.put(25, true);
                        sendProgressMetric(25);
                    } else if (percentage >= 50 && percentage <= 55 && !reportedPercentages.containsKey(50)) {
                        reportedPercentages.put(50, true);
                        sendProgressMetric(50);
                    } else if (percentage >= 75 && percentage <= 80 && !reportedPercentages.containsKey(75)) {
                        reportedPercentages.put(75, true);
                        sendProgressMetric(75);
                    } else if (percentage >= 95 && percentage <= 99 && !reportedPercentages.containsKey(95)) {
                        reportedPercentages.put(95, true);
                        sendProgressMetric(95);
                    }
                }
            }
        }

    }

    /**
     * The summary reply goes to taskListener, which ignores types other than 62 and 63.
     */
    private void sendSessionEvent() {
        SummaryRequest sr = new SummaryRequest();
        sr.setListener(taskListener);
        ServiceManager.getInstance().sendRequest(sr);
    }

    /**
     * 100% is sent only if the last computed percentage reached 99, so a completion reached by
     * seeking without ticks sends nothing.
     */
    public void onPlaybackCompleted() {

        if (lastPercentage >= 99) {

            sendProgressMetric(100);
        }
    }

    // counts the ticks in which the playback position changed
    private long updateElapsedTime(long currentTime) {
        // Calls with an unchanged position add nothing, so calling both onPlaybackProgress and
        // trackWatchProgress for one position counts once.
        if (lastTime != currentTime) {
            elapsedCount++;
        }

        AnalyticsTracker.putValues(context,
            new String[] { "videoElapsedTime", "videoCurrentTime" }, new String[] {
                "" + elapsedCount, "" + currentTime });

        // Also publishes the tick count and position under "videoElapsedTime" and
        // "videoCurrentTime".
        lastTime = currentTime;
        return elapsedCount;
    }

    private void sendUsageEvent() {
        PeriodicRequest per = new PeriodicRequest();
        ServiceManager.getInstance().sendRequest(per);
    }

    /**
     * Sends only for anonymous users, or for 0%, which is sent for everyone; so milestone
     * percentages reach MetricsTracker only for anonymous sessions.
     */
    private void sendProgressMetric(int percentage) {

        if (UserSession.getInstance().isAnonymous() || percentage == 0) {
            Bundle data = new Bundle();
            data.putInt("Metrics_VideoPercentage", percentage);
            data.putString("Metrics_PageType", context.getString(R.string.m_video));
            data.putString("Metrics_PageSubType", getPageSubType());
            data.putString("Metrics_PageName", getPageName());
            addCommonMetrics(data);
            MetricsTracker.trackVideoProgress(data);
        }

    }

    private void sendCcMetric(boolean on, int duration) {
        Bundle data = new Bundle();
        data.putBoolean("Metrics_CcButtonEnabled", on);
        // The duration is included only when captions are being turned off.
        if (!on) {
            data.putInt("Metrics_CcEnabledDuration", duration);
        }
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_VideoTitle", playbackInfo.videoTitle);
        data.putString("Metrics_PageName", getPageName());
        data.putString("Metrics_AssetTitle", getAssetTitle());

        if (on) {
            MetricsTracker.trackCcOn(data);
        } else {
            MetricsTracker.trackCcOff(data);
        }

    }

    /**
     * Video title is added only if playbackInfo exists, but getAssetTitle still reads
     * playbackInfo.
     */
    public void trackVideoLoad() {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_PageName", getPageName());
        if (playbackInfo != null) {
            data.putString("Metrics_VideoTitle", playbackInfo.videoTitle);
        }
        data.putString("Metrics_AssetTitle", getAssetTitle());
        MetricsTracker.trackVideoLoadEvent(data);
    }

    /**
     * Unlike sendProgressMetric, this sends 0% with no user check.
     */
    public void trackVideoStart() {
        Bundle data = new Bundle();
        data.putInt("Metrics_VideoPercentage", 0);
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_PageName", getPageName());
        addCommonMetrics(data);
        MetricsTracker.trackVideoProgress(data);
    }

    private void trackPeriodic() {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_PageName", getPageName());
        MetricsTracker.trackPeriodicView(data);
    }

    private void trackInactivity() {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_PageName", getPageName());
        addCommonMetrics(data);
        MetricsTracker.trackInactivityEvent(data);
    }

    /**
     * Builds an error bundle from the current asset rather than playbackInfo, using the series
     * title, else the asset title, as subtype. It also consumes the related flag.
     */
    private Bundle buildNoVideoBundle() {
        String seriesTitle = null;
        AssetInfo asset = AppContainer.getInstance().getCurrentAsset();
        if (asset != null) {
            if (!TextUtils.isEmpty(asset.seriesTitle)) {
                seriesTitle = asset.seriesTitle;
            } else {
                seriesTitle = asset.title;
            }
        }
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        if (seriesTitle != null) {
            data.putString("Metrics_PageSubType", seriesTitle);
        }
        data.putString("Metrics_PageName", getPageNameWithRelated());
        data.putString("Metrics_CampaignReferral", CampaignManager.getInstance().getCampaignReferral());
        return data;
    }

    /**
     * Common video fields are added only when playbackInfo exists.
     */
    public void trackPlaybackError() {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_ErrorName", context.getString(R.string.m_video_cannot_play));
        data.putString("Metrics_PageName", getPageName());
        if (playbackInfo != null) {
            addCommonMetrics(data);
        }
        MetricsTracker.trackPlaybackErrorEvent(data);
    }

    /**
     * Uses getPageNameWithRelated, so this call clears the related flag.
     */
    public void trackError(String errorName) {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_ErrorName", errorName);
        data.putString("Metrics_PageName", getPageNameWithRelated());
        MetricsTracker.trackErrorEvent(data);
    }

    /**
     * Reuses buildNoVideoBundle and adds a fixed error name.
     */
    public void trackNoVideos() {
        Bundle data = buildNoVideoBundle();
        data.putString("Metrics_ErrorName", "Videos Not Avail");
        MetricsTracker.trackErrorEvent(data);
    }

    /**
     * Appends the related suffix when set and then clears the flag, so only the first page view
     * after setRelated(true) carries it.
     */
    public void trackPageView() {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_PageName", getPageName() + (related ? "|" + context.getString(R.string.m_related) : ""));
        data.putString("Metrics_CampaignReferral", CampaignManager.getInstance().getCampaignReferral());
        MetricsTracker.trackPageViewEvent(data);
        related = false;
    }

    /**
     * The tkey comes from the caller, not from playbackInfo.
     */
    public void trackAssetLoad(String assetTkey) {
        Bundle data = new Bundle();
        data.putString("Metrics_PageType", context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_AssetTkey", assetTkey);
        data.putString("Metrics_PageName", getPageName());
        MetricsTracker.trackAssetLoadEvent(data);
    }

    /**
     * Reports a passive activation; anonymous users send nothing.
     */
    public void trackDeviceActivation() {
        if (!UserSession.getInstance().isAnonymous()) {
            Bundle data = new Bundle();
            data.putBoolean("Metrics_IsDeviceActivated", true);
            data.putString("Metrics_PageType", context.getString(R.string.m_video));
            data.putString("Metrics_PageSubType", getPageSubType());
            data.putString("Metrics_PageName", getPageName());
            data.putString("Metrics_ActivationType", context.getString(R.string.m_device_activation_type_passive));
            MetricsTracker.trackDeviceActivationEvent(data);
        }
    }

    /**
     * Returns the current asset's page name, or an empty string, plus the related suffix; it
     * clears related so the suffix appears once.
     */
    private String getPageNameWithRelated() {
        String pagename = "";
        AssetInfo asset = AppContainer.getInstance().getCurrentAsset();
        if (asset != null) {
            pagename = asset.getPageName();
        }
        if (related) {
            pagename += "|" + context.getString(R.string.m_related);
            related = false;
        }
        return pagename;
    }

    /**
     * Adds the fields shared by progress, inactivity and error metrics; playbackInfo must be set.
     */
    private void addCommonMetrics(Bundle data) {
        data.putString("Metrics_NetworkType", NetworkUtils.getNetworkType());
        data.putString("Metrics_VideoTitle", playbackInfo.videoTitle);
        data.putString("Metrics_VideoLanguage", playbackInfo.language);
        // The free video type is reported as the full-length label; every other type is sent
        // unchanged.
        data.putString("Metrics_VideoType", playbackInfo.videoType.equalsIgnoreCase(context
                .getString(R.string.c_video_type_free)) ? context.getString(R.string.m_full_length)
            : playbackInfo.videoType);
        data.putString("Metrics_VideoPlayerMode", playerMode);
        data.putString("Metrics_VideoRating", playbackInfo.rating);
        data.putString("Metrics_VideoTkey", playbackInfo.tkey);
        data.putString("Metrics_VideoPlayLocation", playbackInfo.playLocation);
        data.putString("Metrics_VideoInitiatedPage", getInitiatedPage(playbackInfo.playLocation));
        data.putString("Metrics_AssetTitle", getAssetTitle());
        data.putBoolean("Metrics_IsFromLastplayed", fromLastPlayed);
        // Duration is sent only for non-anonymous users.
        if (!UserSession.getInstance().isAnonymous()) {
            data.putString("Metrics_VideoDuration", Integer.toString(playbackInfo.durationSeconds));
        }
    }

    /**
     * Returns null when no current asset exists, unlike getPageNameWithRelated.
     */
    private String getPageName() {
        AssetInfo asset = AppContainer.getInstance().getCurrentAsset();
        return asset != null ? asset.getPageName() : null;
    }

    /**
     * For detail-card plays, builds a "|"-joined path from AppState. Example: primary "A",
     * secondary "B" and no tertiary give "A|B|<detail card>"; a tertiary "C" replaces the
     * secondary, giving "A|C|<detail card>". Any other location returns getPageName.
     */
    private String getInitiatedPage(String playLocation) {

        if (playLocation.equalsIgnoreCase("detailCard")) {
            String path = AppState.getInstance().primaryPath
                + (AppState.getInstance().secondaryPath != null ? "|" + AppState.getInstance().secondaryPath : "");

            // A non-empty tertiary path replaces the primary-plus-secondary path rather than
            // extending it.
            if (AppState.getInstance().tertiaryPath != null && AppState.getInstance().tertiaryPath.length() > 0) {
                path = AppState.getInstance().primaryPath + "|" + AppState.getInstance().tertiaryPath;
            }

            if (AppState.getInstance().quaternaryPath != null && AppState.getInstance().quaternaryPath.length() > 0) {
                path += "|" + AppState.getInstance().quaternaryPath;
            }

            path += ("|" + context.getString(R.string.m_detail_card));

            return path;

        } else {
            return getPageName();
        }
    }

    /**
     * Gives an empty string with no asset, otherwise the series title, falling back to the title.
     */
    private String getPageSubType() {
        AssetInfo asset = AppContainer.getInstance().getCurrentAsset();
        if (asset == null) {
            return "";
        } else {
            return !TextUtils.isEmpty(asset.seriesTitle) ? asset.seriesTitle : asset.title;
        }
    }

    /**
     * Series content with a non-empty episode gives "Episode 4 - Title"; anything else gives the
     * plain video title.
     */
    private String getAssetTitle() {
        String result;
        if (null != playbackInfo.seriesTitle) {
            if (null != playbackInfo.episode && playbackInfo.episode.length() > 0) {
                result = "Episode " + playbackInfo.episode;
                result += " - " + playbackInfo.videoTitle;
            } else {
                result = playbackInfo.videoTitle;
            }
        } else {
            result = playbackInfo.videoTitle;
        }
        return result;
    }

    /**
     * Starts a session only when none is active and the user has it enabled, and only with
     * playbackInfo and its assetInfo present; otherwise it logs an error.
     */
    public void startConvivaSession() {
        if (!ConvivaTracker.isActive() && UserSession.getInstance().isConvivaEnabled()) {
            if (playbackInfo != null && playbackInfo.assetInfo != null) {
                ConvivaTracker.startSession(null, playbackInfo.bookmark, playbackInfo.assetInfo.title, playbackInfo);
            } else {
                Logger.error(tag, "Failed to create conviva session. Detected one or more null objects");
            }
        }
    }

    /**
     * Does nothing while PlayerHolder holds no player.
     */
    public void attachConvivaPlayer() {
        if (PlayerHolder.getPlayer() != null) {
            ConvivaTracker.attachPlayer(PlayerHolder.getPlayer());
        }
    }

    public void releaseConvivaSession() {
        ConvivaTracker.release();
    }

    /**
     * For signed-in users, once at least 60 position changes have been counted, updates the
     * last-played item with the current position. If the stored item has a different tkey, it is
     * replaced by a new item first.
     */
    public void trackWatchProgress(long pos) {

        if (UserSession.getInstance().isLoggedIn()) {

            long currentTime = pos / 1000;
            long eTime = updateElapsedTime(currentTime);
            if (eTime >= minWatchSeconds) {
                ContentItem item = getStoredMediaItem();
                if (item == null || !item.tkey.equalsIgnoreCase(playbackInfo.tkey)) {
                    item = new ContentItem();
                    setStoredMediaItem(item);
                    // Reads the item back through the getter so that the object filled is the one
                    // the manager now holds.
                    item = getStoredMediaItem();
                }
                fillMediaItem(item, currentTime);
            }
        }
    }

    /**
     * Phone layouts use PhoneWatchListManager; other layouts use WatchListManager.
     */
    private ContentItem getStoredMediaItem() {
        return UserSession.getInstance().isPhoneLayout() ? PhoneWatchListManager.getInstance().lastPlayedItem
            : WatchListManager.getInstance().lastPlayedItem;
    }

    private void setStoredMediaItem(ContentItem item) {
        if (UserSession.getInstance().isPhoneLayout()) {
            PhoneWatchListManager.getInstance().lastPlayedItem = item;
        } else {
            WatchListManager.getInstance().lastPlayedItem = item;
        }
    }

    /**
     * Series content gets a "season / episode label episode" subtitle and parsed season and
     * episode numbers; other content gets only the title. Progress is stored as a fraction: 600
     * seconds of 1200 gives 0.5.
     */
    private void fillMediaItem(ContentItem item, long currentTime) {

        if (item != null) {
            Context ctx = HBOApplication.getAppContext();
            PlaybackInfo info = playbackInfo;

            if (!TextUtils.isEmpty(info.seriesTitle)) {

                item.title = info.seriesTitle;

                StringBuilder sb = new StringBuilder();
                sb.append(info.season).append(" / ").append(ctx.getString(R.string.episode_watchlist)).append(" ")
                    .append(info.episode);
                item.subtitle = sb.toString();

                if (!TextUtils.isEmpty(info.season)) {
                    // A season that does not parse as an integer is kept as text in episodeLabel
                    // instead of seasonNumber.
                    Object seasonNumber = parseEpisodeValue(info.season);
                    if (seasonNumber instanceof String) {
                        item.episodeLabel = (String) seasonNumber;
                    } else {
                        item.seasonNumber = (Integer) seasonNumber;
                    }
                }

                if (!TextUtils.isEmpty(info.episode)) {

                    Object episode = parseEpisodeValue(info.episode);
                    // An episode value that does not parse as an integer leaves episodeNumber
                    // unset; the subtitle keeps its text.
                    if (episode instanceof Integer) {
                        item.episodeNumber = (Integer) episode;
                    }
                }
            } else {
                item.title = info.videoTitle;
            }

            item.tkey = info.tkey;
            item.imageUrl = info.thumbnailUrl;
            item.posterUrl = info.imageUrl;
            item.progressPercent = ((double) currentTime) / durationSeconds;
        }
    }

    /**
     * tries to parse episode or season value object, returns parsed int if
     * valid integer or complex string
     */
    private Object parseEpisodeValue(String value) {
        // With a space, only the second word is parsed. Example: "Season 3" gives 3, "3" gives 3,
        // and "Special" stays the String "Special".
        if (!TextUtils.isEmpty(value) && value.contains(" ")) {
            String[] data = value.split(" ");
            if (data != null && data.length > 1) {
                value = data[1];
            }
        }

        Object object = value;
        try {
            // On a parse failure the text is returned unchanged, so callers distinguish the two
            // results with instanceof.
            object = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }

        return object;
    }
}
