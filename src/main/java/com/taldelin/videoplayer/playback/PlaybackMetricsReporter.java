/*
 * Turns player lifecycle calls and per-tick position updates into analytics events, server
 * requests and stored bookmark data for one playback. buildResponse must run first, because it
 * stores the VideoResponse and the duration that most later reports read. After that,
 * resumeSession and pauseSession bracket sessions with a fresh play id. onPlaybackTick drives
 * counters for a one-time view event, periodic and idle reports, and percentage milestones, and
 * updateBookmark saves progress to a store chosen by platform. pauseSession, onPlaybackTick and
 * updateBookmark share one elapsed counter through updateElapsedTime, which also writes elapsed
 * and current time to preferences on each call. Metrics bundles take page names and sub types from
 * the current item in UserSession and navigation state from AppState.
 */
package com.taldelin.videoplayer.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.logging.Logger;
import com.taldelin.requests.BookmarkRequest;
import com.taldelin.requests.BusinessIntelligenceReport;
import com.taldelin.requests.HeartbeatRequest;
import com.taldelin.requests.PlaybackStateRequest;
import com.taldelin.requests.StreamInfoRequest;
import com.taldelin.requests.response.AdminQueryResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.requests.response.StopServiceResponse;
import com.taldelin.login.IdGenerator;
import com.taldelin.login.NetworkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.ConvivaTracker;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.phone.tabs.PhoneBookmarkStore;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.deeplink.DeepLinkHandler;
import com.taldelin.support.deeplink.RawVideoResponse;
import com.taldelin.support.deeplink.VideoResponse;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.videoplayer.engine.PlayerHolder;
import com.taldelin.videoplayer.controls.CcToggleListener;

import java.util.HashMap;

public class PlaybackMetricsReporter {

    // Ticks between periodic state reports
    private final long periodicReportTicks = 20 * 60;
    /**
     * Static, so its value is shared by every instance; addCommonMetrics copies it into each
     * common bundle as the last-played flag.
     */
    public static boolean isFromLastPlayed = false;

    // Ticks between idle reports
    private final long rateLimitTicks = 2 * 60;

    /**
     * Minimum value of the elapsed counter before updateBookmark writes anything to the stored
     * bookmark.
     */
    private final long bookmarkSeconds = 60;
    /**
     * Number of onPlaybackTick calls after a resume (5 * 60 = 300) before the one-time state-2
     * session event is sent.
     */
    private final long viewThreshold = 5 * 60;

    private Context context;
    /**
     * Last position in seconds seen by updateElapsedTime; starting at -1 makes the first real
     * position, including 0, count as a change.
     */
    private long lastPosition;
    /**
     * Counts toward periodicReportTicks and is reset to 0 each time it gets there.
     */
    private int stateTicks;
    /**
     * True while no session is open; resumeSession only opens one when this is set, and
     * pauseSession sets it again after reporting.
     */
    private boolean paused;
    /**
     * Guards the state-2 event so it fires at most once between resumes.
     */
    private boolean progressReported;
    /**
     * Counts toward rateLimitTicks, on non-TV platforms only.
     */
    private int idleTicks;
    /**
     * lastPercent is the last computed watch percentage; durationSeconds is the content duration
     * from buildResponse and keeps the full length even when a preview's result duration is
     * replaced.
     */
    private int lastPercent, durationSeconds;
    /**
     * Counts updateElapsedTime calls in which the position changed, not wall-clock seconds;
     * nothing in this class resets it, so it covers the object's whole life.
     */
    private long elapsedSeconds;
    /**
     * Set by buildResponse, to an empty VideoResponse when no item was given; addCommonMetrics,
     * getAssetTitle and fillBookmark read it directly, so buildResponse must run before them.
     */
    private VideoResponse response;
    /**
     * Keys are milestone percentages; the map is never cleared, so each milestone is reported at
     * most once per instance.
     */
    private HashMap<Integer, Boolean> milestonesReached;
    /**
     * Start position for bilingual full-length content; 0 means not set and keeps the server's
     * start position.
     */
    private long lastPlayedPosition = 0;
    /**
     * Ticks since the last resume, compared against viewThreshold.
     */
    private int pollTicks;
    /**
     * Regenerated on every resume, so each session's events carry their own id.
     */
    private String playId;
    private final String tag = this.getClass().getSimpleName();
    /**
     * Adds the related suffix to a page name; getPageName and reportPageLoad each clear it after
     * use, so only the first of them to run sees it.
     */
    private boolean relatedVideo = false;
    /**
     * Set by the caption listener; while true, each tick adds one to ccEnabledDuration.
     */
    private boolean closedCaptionsEnabled = false;
    /**
     * Ticks counted while captions were on since the last toggle; each toggle resets it to 0.
     */
    private int ccEnabledDuration = 0;
    /**
     * Null until setPlayerMode runs; sent as the player mode in every common metrics bundle.
     */
    private String playerMode;

	@SuppressLint("UseSparseArrays")
    public PlaybackMetricsReporter(Context context) {
        this.context = context;

        // We're not playing yet, so we cannot be getting ticks yet
        lastPosition = -1;
        stateTicks = 0;
        // Starting paused lets the first resumeSession pass its guard and open a session.
        paused = true;

        // We've reached no milestones yet
        milestonesReached = new HashMap<Integer, Boolean>();
    }

    /**
     * Only buildResponse reads this, for bilingual non-preview content, so it must be set before
     * that call to take effect.
     */
    public void setLastPlayedPosition(long timer) {
        this.lastPlayedPosition = timer;
    }
    
    /**
     * The flag is consumed and cleared by whichever of getPageName or reportPageLoad runs first.
     */
    public void setRelatedVideo(boolean relatedVideo) {
        this.relatedVideo = relatedVideo;
    }

    /**
     * The returned listener updates closedCaptionsEnabled and ccEnabledDuration, so caption
     * toggles only count once it is wired to the caption control.
     */
    public CcToggleListener getClosedCaptionListener() {
        return closedCaptionListener;
    }


    /**
     * Build out a VideoResponse Object containing information needed for streaming content
     *
     * @param videoData input ContentItem Object
     * @param response  input RawVideoResponse
     * @return VideoResponse with video-related items
     */
    public VideoResponse buildResponse(ContentItem videoData, RawVideoResponse response, boolean detailCardExist) {
    	Context hboContext = HBOApplication.getAppContext();
        String strEnglish = hboContext.getString(R.string.c_english_iso);
        String strSpanish = hboContext.getString(R.string.c_spanish_iso);

        VideoResponse result = new VideoResponse();
        // When videoData is null nothing is filled in, but the empty result still replaces the
        // stored response and is returned.
        if (videoData != null) {
            // Falls back from itemType to alternateType, then to an empty string.
            String itemType = "";
            if (videoData.itemType != null) {
                itemType = videoData.itemType;
            } else if (videoData.alternateType != null) {
                itemType = videoData.alternateType;
            }

            // Inside this method the name response means the RawVideoResponse parameter, which
            // hides the field until this.response is assigned at the end.
            result.ticket = response.ticket;
            result.thumbnail = response.thumbnail;


            result.title = videoData.title;
            result.itemType = itemType;
            // durationSeconds gets the content duration here; the preview override further down
            // changes only result.duration, so bookmark clamping and progress use the full length.
            durationSeconds = videoData.duration;
            result.duration = durationSeconds;
            result.contentId = videoData.contentId;
            // Bilingual items keep English only when the audio language is English and otherwise
            // get Spanish; non-bilingual items are always English.
            result.language = videoData.bilingual == true ? videoData.audioLanguage.equals(strEnglish) ? strEnglish : strSpanish : strEnglish;
            result.videoType = response.videoType;
            result.convivaVideoType = response.videoType;
            result.rating = videoData.rating;
            result.streamId = response.streamId;

            result.startPositionSeconds = response.startPositionSeconds;

            boolean isTALLViewer = ((UserSession.getInstance().getUser().getEntitlements().contains("PRO2_VIDEO") == true));
            // On TV platforms, for users holding that entitlement and with a non-null URL, the
            // stream URL prefix is rewritten to another host and path; in every other case the URL
            // is copied as is.
            if (AppSettings.getInstance().isTvPlatform() && isTALLViewer && response.streamUrl!=null ) {
                result.streamUrl = response.streamUrl.replace("http://smooth.streaming.example/", "http://hls.streaming.example/hls");
            } else {
                result.streamUrl = response.streamUrl;
            }
            result.bilingual = videoData.bilingual;

            result.contentItem = videoData;

            // Series fields are copied only when a series title is present, so other items leave
            // season and episode unset.
            if (!TextUtils.isEmpty(videoData.seriesTitle)) {
                result.seriesTitle = videoData.seriesTitle;
                result.season = videoData.season;
                result.episode = videoData.episode;
            }

            // For previews the reported duration comes from the English preview, parsed from text;
            // a non-numeric value throws NumberFormatException.
            if (response.videoType.equals(hboContext.getString(R.string.c_video_type_preview))) {
                result.duration = Integer.parseInt(videoData.englishPreview.duration);
            }

            // Previews of bilingual items pick English or Spanish preview keys by audio language,
            // previews of other items use the English preview keys, and full content picks English
            // or Spanish keys the same way, using English when not bilingual.
            if (response.videoType.equals(hboContext.getString(R.string.c_video_type_preview)) && videoData.bilingual == true) {
                if (videoData.audioLanguage.equals(hboContext.getString(R.string.c_english_iso))) {
                    result.tKey = videoData.englishPreview.tKey;
                    result.offeringTKey = videoData.englishPreview.offeringTKey;
                    result.mediaTKey = videoData.englishPreview.mediaTKey;
                } else {
                    result.tKey = videoData.spanishPreview.tKey;
                    result.offeringTKey = videoData.spanishPreview.offeringTKey;
                    result.mediaTKey = videoData.spanishPreview.mediaTKey;
                }
            } else if (response.videoType.equals(hboContext.getString(R.string.c_video_type_preview))
                    && videoData.bilingual == false) {
                result.tKey = videoData.englishPreview.tKey;
                result.offeringTKey = videoData.englishPreview.offeringTKey;
                result.mediaTKey = videoData.englishPreview.mediaTKey;
            } else {
                result.tKey = videoData.bilingual == false ? videoData.englishTKey : videoData.audioLanguage.equals(hboContext.getString(R.string.c_english_iso)) ? videoData.englishTKey : videoData.spanishTKey;
                result.offeringTKey = videoData.bilingual == false ? videoData.englishOfferingTKey : videoData.audioLanguage.equals(hboContext.getString(R.string.c_english_iso)) ? videoData.englishOfferingTKey : videoData.spanishOfferingTKey;
                result.mediaTKey = videoData.bilingual == false ? videoData.englishMediaTKey : videoData.audioLanguage.equals(hboContext.getString(R.string.c_english_iso)) ? videoData.englishMediaTKey : videoData.spanishMediaTKey;

                // Only bilingual full content uses lastPlayedPosition, and only when it was set to
                // something other than 0.
                if (videoData.bilingual && lastPlayedPosition != 0) {
                    result.startPositionSeconds = lastPlayedPosition;
                }
            }

            // detailCard is only used off the phone; getVideoInitiatedPage later uses this value
            // to decide how to build the initiating page.
            if(detailCardExist && !AppSettings.getInstance().isPhone()){
            	result.playLocation = "detailCard";
            	
            }
            else{
            result.playLocation = "ProductInfo";
            }
            //Set Metrics tags in shared preference
            PreferenceStore.putStrings(hboContext, new String[]{"TKey", "offeringTKey", "mediaTKey"},
                    new String[]{result.tKey,result.offeringTKey,result.mediaTKey});

        }
        this.response = result;
        return result;
    }
    /**
     * Build out an error Bundle object
     *
     * @param input raw video response carrying the error
     * @return bundle with the error title and message
     */
    public Bundle buildErrorBundle(RawVideoResponse input) {
        // Each check is independent, so an error code matching more than one pattern sends more
        // than one error report before the bundle is built.
        if (input.errorCode.contains("30-46")) {
            reportError(HBOApplication.getAppContext().getString(R.string.m_exceeded_simultaneous_stream_max));
        }

        if (input.errorCode.contains("50-11")) {
            reportError(HBOApplication.getAppContext().getString(R.string.m_parental_error));
        }
        
        if( input.errorCode.endsWith("-COMCAST")) {
            reportError( HBOApplication.getAppContext().getString(R.string.m_comcast_playback_error_message));
        }
        
        // Defaults are resource strings; a non-empty title and message from the server replace
        // them, index 0 being the title and index 1 the message.
        String titles[] = new String[]{HBOApplication.getAppContext().getString(R.string.error), HBOApplication.getAppContext().getString(R.string.other_error)};

        if (!TextUtils.isEmpty(input.errorTitle)) {
            titles[0] = input.errorTitle;
        }

        if (!TextUtils.isEmpty(input.errorMessage)) {
            titles[1] = input.errorMessage;
        }

        Bundle result = new Bundle();
        result.putStringArray("errorMg", titles);
        return result;
    }
    
    /**
     * Must run before any report that uses addCommonMetrics, or the mode is sent as null.
     */
    public void setPlayerMode(boolean fullScreenMode){
        playerMode = fullScreenMode ? "Full-Screen" : "embedded";
    }

    public void reportStreamInfo() {

        // Only for logged-in users; the result goes to responseListener, which acts on two
        // response types only.
        if (AppSettings.getInstance().isLoggedIn()) {
            StreamInfoRequest streamInfoRequest = new StreamInfoRequest();
            streamInfoRequest.setCallback(responseListener);
            ServiceManager.getInstance().submit(streamInfoRequest);
        }

    }


    public void reportBookmark(long positionInMillis) {
        // Integer division drops the milliseconds, so 1999 ms becomes 1 second.
        long positionInSecond = positionInMillis / 1000;

        long active = 0;
        // Positions that are negative or within the last 12 seconds are bookmarked as 0; for a
        // 3600-second title, 3590 exceeds 3588 and is sent as 0, while 3500 is sent unchanged.
        if (positionInSecond >= 0 && positionInSecond <= (durationSeconds - 12)) {
            active = positionInSecond;
        }

        // No bookmark is sent before buildResponse or for previews.
        if (response != null && !response.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview))) {
            BookmarkRequest bookmarkRequest = new BookmarkRequest();
            bookmarkRequest.setPosition(active);
            bookmarkRequest.setOfferingTKey(response.offeringTKey);
            bookmarkRequest.setDuration(durationSeconds);
            ServiceManager.getInstance().submit(bookmarkRequest);
        }

    }

    /**
     * Needs response set, since its video type is saved alongside the new id.
     */
    private void generatePlayId() {
        playId = IdGenerator.generate(context);
        PreferenceStore.putStrings(context, new String[]{"playID", "videoType"}, new String[]{playId, response.videoType});
    }

    public void recordStreamInitiation() {
        // The lifetime counter is read as an integer, incremented and written back as text.
        Integer initiationCount = PreferenceStore.getInteger(context,"LifeTimeStreamInitiation").intValue() + 1;
        PreferenceStore.putStrings(context, new String[]{"LifeTimeStreamInitiation"}, new String[]{initiationCount.toString()} );

        // Sends the 0% milestone, which reportProgressMilestone lets through on every platform,
        // then opens the first session at the server's start position.
        reportProgressMilestone(0);
        resumeSession(response.startPositionSeconds);
    }

    public void resumeSession(long positionInMillis) {
        // Repeated resumes without a pause are ignored, so the play id and the state-1 event are
        // produced once per session.
        if (paused) {

            generatePlayId();
            // The position is passed through unchanged, and the state-1 event reports zero
            // elapsed.
            reportSessionEvent(1, 0, positionInMillis);

            // Resetting these rearms the state-2 view event for the new session.
            progressReported = false;
            pollTicks = 0;

            paused = false;
        }
    }

    public void pauseSession(long positionInMillis) {

        long positionInSeconds = positionInMillis / 1000;

        // Runs before the checks, so even an ignored pause advances the elapsed counter and
        // updates the stored times.
        long activeElapsed = updateElapsedTime(positionInSeconds);
        // Nothing is sent if already paused, if nothing has been counted, or for previews; in
        // those cases paused keeps its value.
        if (!paused && activeElapsed > 0 && !response.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview))) {

            // Recalibrate to use the longest known playback time.
            if (positionInMillis == -1)
                positionInSeconds = durationSeconds;

            // Marked paused only when the event is sent; the -1 case above is needed because
            // integer division turns -1 ms into 0, which would otherwise be reported instead of
            // durationSeconds.
            paused = true;

            reportSessionEvent(3, activeElapsed, positionInSeconds);
        }

    }

    private void reportSessionEvent(int state, long activeElapsed, long currentPosition) {

        // Negative positions and a missing response drop the event without a report.
        if (response == null || currentPosition < 0)
            return;

        // The report is only built when the business-intelligence feature flag is on; the play id
        // from generatePlayId ties the events of one session together.
        if(AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.BUSINESS_INTELLIGENCE_REPORTING)) {
            BusinessIntelligenceReport businessIntelligenceReport = new BusinessIntelligenceReport();
            businessIntelligenceReport.setState(state);
            businessIntelligenceReport.setPlayId(playId);
            businessIntelligenceReport.setElapsed(activeElapsed);
            businessIntelligenceReport.setPosition(currentPosition);
            businessIntelligenceReport.setTKey(response.tKey);
            businessIntelligenceReport.setOfferingTKey(response.offeringTKey);
            businessIntelligenceReport.setMediaTKey(response.mediaTKey);
            ServiceManager.getInstance().submit(businessIntelligenceReport);
        }

    }

    public void onPlaybackTick(long positionInMillis) {
        // Each call is one tick; the counters below advance by exactly one per call, which the
        // equality checks rely on.
        long positionInSeconds = positionInMillis / 1000;
        long activeElapsed = updateElapsedTime(positionInSeconds);

        pollTicks += 1;
        // Fires once per session after 300 ticks, for non-preview content only.
        if (pollTicks >= viewThreshold && !progressReported && !response.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_preview)) ) {
            progressReported = true;
            reportSessionEvent(2, activeElapsed, positionInSeconds);
        }
        
        if (closedCaptionsEnabled){
        	ccEnabledDuration++;
        }

        // Periodic state reports
        stateTicks += 1;
        // Equality test with reset: with 1200, the periodic metrics, playback state request and
        // heartbeat go out on ticks 1200, 2400 and so on.
        if (stateTicks == periodicReportTicks) {
            reportPeriodicMetrics();
            stateTicks = 0;
            reportPlaybackState();
            reportHeartbeat();
        }

        // Idle reports are skipped entirely on TV platforms; elsewhere they go out every 120
        // ticks.
        if (!AppSettings.getInstance().isTvPlatform()) {
            idleTicks += 1;
            if (idleTicks == rateLimitTicks) {
                reportIdleMetrics();
                idleTicks = 0;
            }
        }

        //Checking the milestones in video progress
        if (durationSeconds > 0) {
            // The percentage comes from the elapsed counter, not the position, and is rounded up:
            // 31 elapsed of 600 gives 5.17, so 6, which falls in the 5 to 10 window.
            int percentPlayed = (int) Math.ceil(((float) activeElapsed / durationSeconds) * 100);
            // Milestones are only rechecked when the percentage changed, or while the last one is
            // still 0.
            if(lastPercent != percentPlayed || lastPercent == 0) {
                lastPercent = percentPlayed;
                if (milestonesReached != null) {
                    // Each milestone has a window (5-10, 25-30, 50-55, 75-80, 95-99); a percentage
                    // that jumps over a window never reports it, and the else-if chain reports at
                    // most one milestone per tick.
                    if (percentPlayed >= 5 && percentPlayed <= 10 && !milestonesReached.containsKey(5)) {
                        milestonesReached.put(5, true);
                        reportProgressMilestone(5);
                    } else if (percentPlayed >= 25 && percentPlayed <= 30 && !milestonesReached.containsKey(25)) {
                        milestonesReached.put(25, true);
                        reportProgressMilestone(25);
                    } else if (percentPlayed >= 50 && percentPlayed <= 55 && !milestonesReached.containsKey(50)) {
                        milestonesReached.put(50, true);
                        reportProgressMilestone(50);
                    } else if (percentPlayed >= 75 && percentPlayed <= 80 && !milestonesReached.containsKey(75)) {
                        milestonesReached.put(75, true);
                        reportProgressMilestone(75);
                    } else if (percentPlayed >= 95 && percentPlayed <= 99 && !milestonesReached.containsKey(95)) {
                        milestonesReached.put(95, true);
                        reportProgressMilestone(95);
                    }
                }

            }
        }


    }

    private void reportPlaybackState() {

        // The response is handled by responseListener.
        PlaybackStateRequest playbackStateRequest = new PlaybackStateRequest();
        playbackStateRequest.setCallback(responseListener);
        ServiceManager.getInstance().submit(playbackStateRequest);
    }

    public void onPlaybackComplete() {
        // Force milestone to be ~100% track-wise
        if (lastPercent >= 99) {
            reportProgressMilestone(100);
        }
    }

    /**
     * Monitors both elapsed and current time
     *
     * @param positionInSeconds the player's reported position
     */

    private long updateElapsedTime(long positionInSeconds) {
        // Calls with an unchanged position leave the counter as it is; each change adds exactly 1
        // however far the position moved, so a seek counts as one.
        if (lastPosition != positionInSeconds) {
            elapsedSeconds += 1;
        }

        // Written on every call, whether or not the counter moved.
        PreferenceStore.putStrings(context, new String[]{"videoElapsedTime", "videoCurrentTime"},
                new String[]{elapsedSeconds + "", positionInSeconds + ""});
        lastPosition = positionInSeconds;

        return elapsedSeconds;
    }


    private void reportHeartbeat() {

        HeartbeatRequest heartbeatRequest = new HeartbeatRequest();
        ServiceManager.getInstance().submit(heartbeatRequest);
    }




    // Web Report (Non-metrics)

    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onError(ServiceResponse response) {

        }

        @Override
        public void onResponse(ServiceResponse response) {

            int type = response.getType();
            // Only types 62 and 63 have cases; any other type passes through the switch with no
            // effect.
            switch (type) {
                case 62:
                    final String responseStopServiceData = ((StopServiceResponse) response).getData();
                    if (responseStopServiceData != null) {
                        // A non-null type-62 payload stores the text 3 under lastbievent.
                        PreferenceStore.putStrings(context, new String[]{"lastbievent"}, new String[]{"3"});
                    }
                    break;

                case 63:
                    final String responseAdminLogQueueData = ((AdminQueryResponse) response).getData();
                    if (responseAdminLogQueueData != null) {
                        String logText = "response data admin query service service: " + responseAdminLogQueueData;
                    }
                    break;
            }
        }

    };


    //Metrics Report


    private CcToggleListener closedCaptionListener = new CcToggleListener() {

        @Override
        public void onCcToggle(boolean enabled) {
            
        	//report the user playing video time with cc disabled (first) then the cc status.
        	reportCcToggle(enabled, ccEnabledDuration);
        	// Flag and counter change only after reportCcToggle, so the report carries the count
        	// for the period that just ended.
        	closedCaptionsEnabled = enabled;
        	ccEnabledDuration = 0;
        }
    };



    /**
     * Reports a progress milestone
     * <p/>
     * percent Present percent completely watched
     */
    private void reportProgressMilestone(int percent) {

        // On non-TV platforms only the 0% milestone is sent; every other percentage is dropped
        // here.
        if (AppSettings.getInstance().isTvPlatform() || percent == 0) {
            Bundle milestone = new Bundle();


            milestone.putInt("Metrics_VideoPercentage", percent);
            milestone.putString("Metrics_PageType", context.getString(R.string.m_video));
            milestone.putString("Metrics_PageSubType", getPageSubType());
            milestone.putString("Metrics_PageName", getCurrentPageName());


            // Needs response set, since addCommonMetrics reads it.
            addCommonMetrics(milestone);
            MetricsTracker.trackVideoProgress(milestone);
        }
    }

	/**
     * Reports CC button toggled event
     */


    private void reportCcToggle(boolean enabled, int duration){
        Bundle data = new Bundle();
        data.putBoolean("Metrics_CcButtonEnabled", enabled);
        // The duration goes in only when captions are turned off, when ccEnabledDuration holds the
        // ticks they were on.
        if (!enabled){
        	data.putInt("Metrics_CcEnabledDuration", duration);
        }
        data.putString("Metrics_PageType",  context.getString(R.string.m_video));
        data.putString("Metrics_PageSubType", getPageSubType());
        data.putString("Metrics_VideoTitle", response.title);
        data.putString("Metrics_PageName", getCurrentPageName());
        data.putString("Metrics_AssetTitle", getAssetTitle());

        // TV and other platforms use separate tracker calls.
        if (AppSettings.getInstance().isTvPlatform()) {
            MetricsTracker.trackTvClosedCaption(data);
        } else {
            MetricsTracker.trackClosedCaption(data);
        }

    }
    /**
     * Reports a page view of the video page
     */

    public void reportPageView(){
        Bundle pageView = new Bundle();
        pageView.putString("Metrics_PageType",  context.getString(R.string.m_video));
        pageView.putString("Metrics_PageSubType", getPageSubType());
        pageView.putString("Metrics_PageName", getCurrentPageName());
        
        if(response != null)
        pageView.putString("Metrics_VideoTitle", response.title);
        pageView.putString("Metrics_AssetTitle", getAssetTitle());
        
        MetricsTracker.trackVideoView(pageView);
    } 
    
    
    /**
     * Same payload as the 0% milestone, but sent on every platform with no TV filter.
     */
    public void reportPlaybackStart() {
        Bundle playbackStart = new Bundle();
        playbackStart.putInt("Metrics_VideoPercentage", 0);
        playbackStart.putString("Metrics_PageType", context.getString(R.string.m_video) );
        playbackStart.putString("Metrics_PageSubType", getPageSubType());
        playbackStart.putString("Metrics_PageName", getCurrentPageName());


        addCommonMetrics(playbackStart);
        MetricsTracker.trackVideoProgress(playbackStart);

    }

    private void reportPeriodicMetrics() {

        // Carries only page fields, so unlike idle reports it does not need a response.
        Bundle heartbeat = new Bundle();
        heartbeat.putString("Metrics_PageType", context.getString(R.string.m_video));
        heartbeat.putString("Metrics_PageSubType", getPageSubType());
        heartbeat.putString("Metrics_PageName", getCurrentPageName());
        MetricsTracker.trackPeriodic(heartbeat);
    }

    private void reportIdleMetrics() {

        Bundle idle = new Bundle();
        idle.putString("Metrics_PageType", context.getString(R.string.m_video));
        idle.putString("Metrics_PageSubType", getPageSubType());
        idle.putString("Metrics_PageName", getCurrentPageName());

        // Adds common video fields, so a response must be set before the first idle report.
        addCommonMetrics(idle);
        MetricsTracker.trackIdle(idle);
    }

    /**
     * Logged only when hitting an error state from general playback
     */

    public void reportPlaybackError() {

        Bundle err = new Bundle();
        err.putString("Metrics_PageType", context.getString(R.string.m_video));
        err.putString("Metrics_PageSubType", getPageSubType());
        err.putString("Metrics_ErrorName", context.getString(R.string.m_video_cannot_play));
        err.putString("Metrics_PageName", getCurrentPageName());
        // Common video fields are added only once a response exists, so this error can be reported
        // before buildResponse.
        if (response != null) {
            addCommonMetrics(err);
        }
        MetricsTracker.trackPlaybackError(err);
    }

    public void reportError(String msg) {

        Bundle err = new Bundle();
        err.putString("Metrics_PageType", context.getString(R.string.m_video));
        err.putString("Metrics_PageSubType", getPageSubType());
        err.putString("Metrics_ErrorName", msg);
        // Uses getPageName, which also consumes the related flag, where most reports here use
        // getCurrentPageName.
        err.putString("Metrics_PageName", getPageName());
        MetricsTracker.trackError(err);
    }

    /*
         * Reports an error when no videos are available for playback
         *
         */
    public void reportVideosNotAvailable() {

        // buildPageBundle adds the campaign referral and leaves out the sub type when there is no
        // current item.
        Bundle error = buildPageBundle();
        error.putString("Metrics_ErrorName", "Videos Not Avail");
        MetricsTracker.trackError(error);
    }

    public void reportPageLoad() {

        Bundle pageLoad = new Bundle();
        pageLoad.putString("Metrics_PageType", context.getString(R.string.m_video));
        pageLoad.putString("Metrics_PageSubType", getPageSubType());
        // Appends the related suffix when set; the flag is cleared afterwards so later page loads
        // do not repeat it.
        pageLoad.putString("Metrics_PageName", getCurrentPageName() + (relatedVideo?"|" + context.getString(R.string.m_related):""));
        pageLoad.putString("Metrics_CampaignReferral", DeepLinkHandler.getInstance().getCampaign());

        MetricsTracker.trackPageLoad(pageLoad);
        relatedVideo = false;
    }

    /**
     * Reports a view for an asset.
     * <p/>
     * tKey TKey to report view for.
     */
    public void reportAssetView(String tKey) {

        Bundle assetView = new Bundle();
        assetView.putString("Metrics_PageType", context.getString(R.string.m_video));
        assetView.putString("Metrics_PageSubType", getPageSubType());
        assetView.putString("Metrics_AssetTkey", tKey);
        assetView.putString("Metrics_PageName", getCurrentPageName());

        MetricsTracker.trackAssetView(assetView);
    }

    public void reportDeviceActivation(){
        // Sent only off TV, always marked as activated and as the passive activation type.
        if(!(AppSettings.getInstance().isTvPlatform())){
        	Bundle deviceActivation = new Bundle();
        	deviceActivation.putBoolean("Metrics_IsDeviceActivated", true);
        	deviceActivation.putString("Metrics_PageType", context.getString(R.string.m_video));
        	deviceActivation.putString("Metrics_PageSubType", getPageSubType());
        	deviceActivation.putString("Metrics_PageName", getCurrentPageName());
        	deviceActivation.putString("Metrics_ActivationType", context.getString(R.string.m_device_activation_type_passive));
        	MetricsTracker.trackDeviceActivation(deviceActivation);
        }
    }

    /**
     * Reports a seek, with the position it landed on in seconds.
     */
    public void reportSeek(int seconds) {
        Bundle seek = buildActionBundle("Seek");
        seek.putInt("Metrics_VideoPosition", seconds);
        MetricsTracker.logAction(seek);
    }

    public void reportCastHandoff() {
        MetricsTracker.logAction(buildActionBundle("Cast Handoff"));
    }

    public void reportCastStarted() {
        MetricsTracker.logAction(buildActionBundle("Cast Started"));
    }

    /**
     * Shared base for action events: action name, page type, sub type and page name.
     */
    private Bundle buildActionBundle(String actionName) {
        Bundle action = new Bundle();
        action.putString("Metrics_ActionName", actionName);
        action.putString("Metrics_PageType", context.getString(R.string.m_video));
        action.putString("Metrics_PageSubType", getPageSubType());
        action.putString("Metrics_PageName", getCurrentPageName());
        return action;
    }

    /**
     * Build out the most basic page params for associated errors
     */
    private Bundle buildPageBundle() {
        // Unlike getPageSubType, which returns an empty string, a missing current item here leaves
        // the sub type key out of the bundle.
        String pageSubType = null;
        ContentItem videoData = UserSession.getInstance().getCurrentItem();
        if (videoData != null) {
            if (!TextUtils.isEmpty(videoData.seriesTitle)) {
                pageSubType = videoData.seriesTitle;
            } else {
                pageSubType = videoData.title;
            }
        }
        // Prepare data packet
        Bundle result = new Bundle();
        result.putString("Metrics_PageType", context.getString(R.string.m_video));
        if (pageSubType != null) {
            result.putString("Metrics_PageSubType", pageSubType);
        }
        result.putString("Metrics_PageName", getPageName());
        result.putString("Metrics_CampaignReferral", DeepLinkHandler.getInstance().getCampaign());

        return result;
    }


    private String getPageName() {
        String pageName = "";
        ContentItem contentItem = UserSession.getInstance().getCurrentItem();
        if (contentItem != null) {
            pageName = contentItem.getPageName();
        }
        // Appends the related suffix once, then clears the flag.
        if (relatedVideo) {
            pageName += ("|" + context.getString(R.string.m_related));
            relatedVideo = false;
        }
        return pageName;
    }


    /**
     * Reads the stored response throughout, so callers need buildResponse to have run.
     */
    private void addCommonMetrics(Bundle b) {

        b.putString("Metrics_NetworkType", NetworkUtils.getNetworkType());
        b.putString("Metrics_VideoTitle", response.title);
        b.putString("Metrics_VideoLanguage", response.language);

		// The free video type is reported under the full-length label; other types are sent as
		// stored.
		String videoType = response.videoType.equalsIgnoreCase(context.getString(R.string.c_video_type_free)) ? context.getString(R.string.m_full_length) : response.videoType;
		b.putString("Metrics_VideoType", videoType);

        b.putString("Metrics_VideoPlayerMode", playerMode);
        b.putString("Metrics_VideoRating", response.rating);

        b.putString("Metrics_VideoTkey", response.tKey);

        b.putString("Metrics_VideoPlayLocation", response.playLocation);
        // getVideoInitiatedPage calls equalsIgnoreCase on this value; buildResponse sets it
        // whenever it is given an item.
        String videoInitiatedPage = getVideoInitiatedPage(response.playLocation);
        b.putString("Metrics_VideoInitiatedPage", videoInitiatedPage);

        b.putString("Metrics_AssetTitle", getAssetTitle());
        b.putBoolean("Metrics_IsFromLastplayed", isFromLastPlayed);
        

        // Duration is sent off TV only, taken from response.duration, which holds the preview
        // length for previews.
        if (!(AppSettings.getInstance().isTvPlatform())) {
            b.putString("Metrics_VideoDuration", Integer.toString(response.duration));
        }
    }

    private String getCurrentPageName() {
        // Stays null when there is no current item.
        String pageName = null;
        ContentItem videoData = UserSession.getInstance().getCurrentItem();
        if (videoData != null) {
            pageName = videoData.getPageName();
        }

        return pageName;
    }

    private String getVideoInitiatedPage(String strPlayLocation) {
        String videoInitiatedPage;

        // Example with section Movies, subSection A, category Drama, subCategory New: first
        // Movies|A, then the category replaces it with Movies|Drama and drops the subsection, then
        // Movies|Drama|New, then the detail-card label is appended.
        if (strPlayLocation.equalsIgnoreCase("detailCard")) {
            videoInitiatedPage = AppState.getInstance().section ;
            videoInitiatedPage += (AppState.getInstance().subSection!= null ? "|" + AppState.getInstance().subSection : "");

            if (AppState.getInstance().category != null && AppState.getInstance().category.length() > 0) {
                videoInitiatedPage = AppState.getInstance().section + "|" + AppState.getInstance().category;
            }

            if (AppState.getInstance().subCategory != null && AppState.getInstance().subCategory.length() > 0) {
                videoInitiatedPage += "|" + AppState.getInstance().subCategory;
            }
            videoInitiatedPage += "|"+context.getString(R.string.m_detail_card);
        } else {
            // Any other play location uses the current item's page name.
            videoInitiatedPage = getCurrentPageName();
        }
        return videoInitiatedPage;
    }

    private String getPageSubType() {
        ContentItem videoData = UserSession.getInstance().getCurrentItem();

        if (videoData == null) {
            return "";
        }

        String pageSubType;

        // Series use the series title, everything else the item title.
        if (!TextUtils.isEmpty(videoData.seriesTitle)) {
            pageSubType = videoData.seriesTitle;
        } else {
            pageSubType = videoData.title;
        }
        return pageSubType;
    }

    private String getAssetTitle() {
        String assetTitle;
        // An episode of a series reads as "Episode 3 - Title"; a series with no episode, and
        // anything that is not a series, use the title alone.
        if (response.seriesTitle != null) {
            if (response.episode != null && response.episode.length() > 0) {
                assetTitle = "Episode " + response.episode;
                assetTitle += (" - " + response.title);
            } else {
                assetTitle = response.title;
            }
        } else {
            assetTitle = response.title;
        }
        return assetTitle;
    }


    public void startConvivaSession() {
        // Does nothing while a session is active or when Conviva is disabled in settings.
        if (ConvivaTracker.isSessionActive()||!AppSettings.getInstance().isConvivaEnabled()) {
            return;
        }

        if (response == null || response.contentItem == null) {
            Logger.error(tag, "Failed to create conviva session. Detected one or more null objects");
            return;
        }

        // Passes the stream URL, the item title and the whole response.
        ConvivaTracker.createSession(null,  response.streamUrl, response.contentItem.title, response);
    }

    public void initConviva(){
        // Attaches only when a player exists.
        if (PlayerHolder.getPlayer() != null) {
            ConvivaTracker.attachPlayer(PlayerHolder.getPlayer());
        }
    }

    public void closeConvivaSession() {
        ConvivaTracker.closeSession();
    }

    public void updateBookmark(long positionInMillis) {

        if (AppSettings.getInstance().isLoggedIn()) {
            long positionInSeconds = positionInMillis / 1000;


            // This call also advances the shared elapsed counter, so bookmark updates and ticks
            // add to the same count.
            long activeElapsed = updateElapsedTime(positionInSeconds);

            // Nothing is written until the counter reaches 60.
            if (activeElapsed >= bookmarkSeconds) {
                com.taldelin.support.model.ContentItem featureInfo = getStoredBookmark();

                // A missing bookmark, or one for another title, is replaced by a new empty item,
                // which is read back so the fill targets the stored instance.
                if (featureInfo == null || !featureInfo.tKey.equalsIgnoreCase(response.tKey)) {
                    setStoredBookmark(new com.taldelin.support.model.ContentItem());
                    featureInfo = getStoredBookmark();
                }

                fillBookmark(featureInfo, positionInSeconds);
            }

        }

    }

    private com.taldelin.support.model.ContentItem getStoredBookmark() {
        // Phones keep the bookmark in PhoneBookmarkStore and other devices in WatchListManager's
        // last played item; setStoredBookmark uses the same split.
        if (AppSettings.getInstance().isPhone()) {
            return PhoneBookmarkStore.getInstance().bookmark;
        }
        return WatchListManager.getInstance().lastPlayedItem;
    }

    private void setStoredBookmark(com.taldelin.support.model.ContentItem featureInfo) {
        if (AppSettings.getInstance().isPhone()) {
            PhoneBookmarkStore.getInstance().bookmark = featureInfo;
            return;
        }

        WatchListManager.getInstance().lastPlayedItem = featureInfo;

    }

    private void fillBookmark(com.taldelin.support.model.ContentItem featureInfo, long currentTime) {

        if (featureInfo == null) {
            return;
        }

        Context c = HBOApplication.getAppContext();
        VideoResponse videoContent = response;
        // For a series the title becomes the series title and the subtitle joins season, label and
        // episode: season "Season 2" and episode "5" give "Season 2 / " plus the label, a space
        // and 5.
        if (!TextUtils.isEmpty(videoContent.seriesTitle)) {
            featureInfo.title = videoContent.seriesTitle;
            StringBuilder sb = new StringBuilder();
            sb.append(videoContent.season).append(" / ").append(c.getString(R.string.episode_watchlist)).append(" ").append(videoContent.episode);
            featureInfo.subtitle = sb.toString();
            
			// A season that parses to a number sets seasonNumber; otherwise the text goes to
			// seasonName.
			if (!TextUtils.isEmpty(videoContent.season)) { // Season
				Object number = parseNumericOrText(videoContent.season);
				if (number instanceof String) {
					featureInfo.seasonName = (String) number;
				} else {
                    featureInfo.seasonNumber = (Integer) number;}
			}
			if (!TextUtils.isEmpty(videoContent.episode)) {
                // The episode number is taken on its own or after its first space; text that
                // yields no number leaves it unset, and the subtitle keeps the text.
                Object number = parseNumericOrText(videoContent.episode);
                if (number instanceof Integer) {
                    featureInfo.episodeNumber = (Integer) number;
                }
            }
        } else {
            featureInfo.title = videoContent.title;
        }
        featureInfo.tKey = videoContent.tKey;
        featureInfo.contentId = videoContent.contentId;
        featureInfo.itemType = videoContent.itemType;
        // Double division: 1800 of 3600 gives 0.5; a zero duration gives infinity or NaN rather
        // than an exception.
        featureInfo.progress = (double) currentTime / durationSeconds;
    }

	// Returns the number after the first space (or the whole text) as Integer when it parses, else as String
	private Object parseNumericOrText(String textOrNumber) {
		int number = 0;
		Object result = textOrNumber;
		// With a space, the second space-separated token replaces the input: "Season 2" becomes
		// "2" and parses to Integer 2, while "Part Two" becomes "Two" and is returned as that
		// String.
		if (!TextUtils.isEmpty(textOrNumber)&& textOrNumber.contains(" ")) {
			String[] text = textOrNumber.split(" ");
			if (text != null && text.length > 0) {
				textOrNumber = text[1];
				result = text[1];
			}
		}
		// Without a space the whole text is parsed: "12" gives 12, and "Finale" is returned
		// unchanged.
		try {
			number = Integer.parseInt(textOrNumber);
			result = number;
		} catch (NumberFormatException e) {
		}
		return result;
	}

}
