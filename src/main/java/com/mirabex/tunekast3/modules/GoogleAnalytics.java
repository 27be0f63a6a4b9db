/*
 * Wraps the Google Analytics SDK as static state shared by the whole app. initialize builds one
 * tracker per id in GA_TRACKING_IDS and chooses manual or periodic dispatch, and the sending
 * methods then loop over those trackers. start, stop and restartSession send session start and end
 * events through send, and start and stop also flip the started flag. startPingTimer schedules a
 * background timer whose pings go through sendPing, which sends only while started is true. In
 * manual mode each send path calls dispatchLocalHits right after queuing its hits.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleAnalytics {

    public static final String PODCAST_PLAY = "Podcast_Play";

    public static final String RADIO_OFF = "radioOff_android";
    public static final String RADIO_ON = "radioOn_android";

    public static final String TWITTER = "twitter_android";
    public static final String FACEBOOK = "facebook_android";
    public static final String HELP = "help_android";

    public static final String SCHEDULE_STATION = "scheduleStation_android";
    public static final String SCHEDULE_LOCAL = "scheduleLocal_android";
    public static final String LOCAL = "local_android";
    public static final String PODCASTS = "podcasts_android";
    public static final String VIDEOS = "videos_android";

    public static final String PLAYLIST_MOST_POPULAR = "playlistMostPopular_android";
    public static final String PLAYLIST_RECENTLY_PLAYED = "playlistRecentlyPlayed_android";

    public static final String TEXT_STATION = "textStation_android";
    public static final String SMS_STATION = "smsStation_android";

    public static final String ALARM_ACTIVATED = "alarmActivated_android";

    public static final String APP_IN_BACKGROUND = "appInBackground_android";
    public static final String APP_IN_FOREGROUND = "appInForeground_android";
    public static final String APP_START = "appStart_android";

    // session management events
    public static final String APP_START_FG_2 = "appStartFg2";
    public static final String APP_SESSION_START = "session start";
    public static final String APP_SESSION_END = "session end";
    public static final String LIVE_PING = "livePing";

    private static final String CATEGORY = "TuneKast3.0_android";

    /**
     * 4 * 60 * 60 = 14400, passed to setSessionTimeout, which takes seconds, so a GA session
     * lapses after four hours without hits.
     */
    public static final long SESSION_TIMEOUT = 4 * 60 * 60;

    /**
     * Must be filled before initialize runs, because ids added later get no tracker; each id is
     * also the key in trackers.
     */
    public static ArrayList<String> GA_TRACKING_IDS = new ArrayList<>();

    private static com.google.android.gms.analytics.GoogleAnalytics analytics;
    /**
     * Keyed by tracking id, so a repeated id or a second initialize call replaces the stored
     * tracker for that id, and each id still receives every hit once.
     */
    private static HashMap<String, Tracker> trackers = new HashMap<>();
    /**
     * Set only by initialize; when true, the send methods dispatch queued hits themselves instead
     * of relying on the SDK's periodic dispatch.
     */
    private static boolean sendManually;

    /**
     * Read by restartSession to decide whether an end event comes before the new start; nothing in
     * this class writes it.
     */
    public static boolean isSessionStarted;

    private static Timer pingTimer;
    /**
     * Gate for sendPing: false before the first start, true after start, and false again after
     * stop.
     */
    private static boolean started;

    /**
     * 3 * 60 * 1000 = 180000 ms, used both as the first delay and as the repeat period of the ping
     * timer.
     */
    public static final long LIVE_PING_TIMEOUT = 3 * 60 * 1000;

    /**
     * Takes positional arguments: a Context, a Boolean for manual sending and an Integer dispatch
     * period in seconds. Fewer than three entries throw ArrayIndexOutOfBoundsException, and wrong
     * types throw ClassCastException.
     */
    public static void initialize(Object... objects) {
        int objectIndex = 0;

        Context context = (Context) objects[objectIndex++];

        Boolean isSendManually = (Boolean) objects[objectIndex++];
        Integer autoSendPeriod = (Integer) objects[objectIndex++];
        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);

        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        LogFactory.get().i( GoogleAnalytics.class, "Initialize Google Analytics.");

        // sending of hits
        if (isSendManually != null && isSendManually) {
            sendManually = isSendManually;
            analytics.setLocalDispatchPeriod(0);
            LogFactory.get().i( GoogleAnalytics.class, "Set send manually.");
        } else {
            sendManually = false;
            // A null Boolean counts as automatic mode. A null period keeps the SDK default, and 0
            // or a negative value is logged and also keeps the default; for example, -5 reaches
            // the error branch and no period is set.
            if (autoSendPeriod != null) {
                if (autoSendPeriod > 0) {
                    LogFactory.get().i( GoogleAnalytics.class, "Set auto send period = " + autoSendPeriod);
                    analytics.setLocalDispatchPeriod(autoSendPeriod);
                } else {
                    LogFactory.get().e( GoogleAnalytics.class, "Fail to set autoSendPeriod, perion < 0 :" + autoSendPeriod);
                }
            }
        }

        LogFactory.get().i( GoogleAnalytics.class, "Setup trackers.");
        // Each id gets its own tracker with the four-hour session timeout, stored under that id.
        for (int i = 0; i < GA_TRACKING_IDS.size(); i++){
            String message = "Initialize tracker for : " + GA_TRACKING_IDS.get(i);
            Tracker tracker = analytics.newTracker(GA_TRACKING_IDS.get(i));

            tracker.enableAdvertisingIdCollection(true);
           if ( tracker != null) {
                message += ", success";
                // set session timeout
                tracker.setSessionTimeout(SESSION_TIMEOUT);
                trackers.put(GA_TRACKING_IDS.get(i), tracker);
            } else {
                message += ", fail, tracker is null";
            }
            LogFactory.get().i( GoogleAnalytics.class, message);
        }
    }

    /**
     * Cancels any earlier timer first, so only one ping timer runs. The first ping comes three
     * minutes after this call and then every three minutes on the timer's own thread, and the
     * captured context is held until cancelPingTimer.
     */
    public static void startPingTimer(final Context context) {
        cancelPingTimer();
        pingTimer = new Timer("ping-ga-timer");
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing(context);
            }
        }, LIVE_PING_TIMEOUT, LIVE_PING_TIMEOUT);
    }

    /**
     * Does nothing when no timer exists. Clearing the field lets startPingTimer create a fresh
     * Timer, since a cancelled Timer cannot schedule again.
     */
    public static void cancelPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Sends one event hit to every tracker; with no trackers, nothing is queued. A non-empty key
     * adds that raw hit parameter with the given value, so "&sc" with "start" makes the hit open a
     * new session. startSession also sets each tracker's screen name to the context's class name,
     * and that name stays on the tracker for later hits.
     */
    public static void send(Context context, String gaEvent, String key, String value, String logMessage, boolean startSession) {
        if (!TextUtils.isEmpty(logMessage)) {
            LogFactory.get().i( GoogleAnalytics.class, logMessage);
        }
        for (Tracker tracker : trackers.values()) {
            if (startSession) {
                tracker.setScreenName(context.getClass().getCanonicalName());
            }
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(CATEGORY, gaEvent);
            if (!TextUtils.isEmpty(key)) {
                eventBuilder.set(key, value);
            }
            tracker.send(eventBuilder.build());
        }

        // send events manually
        if (sendManually) {
            analytics.dispatchLocalHits();
        }
    }

    public static void sendEvent(Context context, String gaEvent) {
        // no-op
    }

    /**
     * Clearing started makes later timer pings log an error instead of sending. start sets it back
     * to true.
     */
    public static void stop(Context context){
        send(context, APP_SESSION_END, "&sc", "end", "end session", true);
        // Mark that session was stopped
        started = false;
    }

    /**
     * Unlike restartSession, this sets started, which gates the pings from startPingTimer.
     */
    public static void start(Context context) {
        send(context, APP_SESSION_START, "&sc", "start", "start session", true);
        started = true;
    }

    /**
     * Sends an end hit only while isSessionStarted is true, then always sends a start hit. It
     * leaves started untouched, so pings keep following start and stop.
     */
    public static void restartSession(Context context) {

            if (isSessionStarted) {
                // end the previous session before starting a new one
                send(context, APP_SESSION_END, "&sc", "end", "end session", true);
             }
            send(context, APP_SESSION_START, "&sc", "start", "start session", true);

    }

    /**
     * Runs on the timer thread when triggered by startPingTimer; the ping carries no extra
     * parameter and leaves the screen name unchanged.
     */
    public static void sendPing(Context context) {
        if (started) {
            send(context, LIVE_PING, null, null, "Ping", false);
        } else {
            LogFactory.get().e( GoogleAnalytics.class, "Ping is not sent because stop session was called before.");
        }
    }

    /**
     * The screen name is set on each tracker before the hit is built, so the screen view reports
     * it. The name also stays on the tracker, so later events from send carry it until another
     * name is set. A null or empty name only logs a warning.
     */
    public static void sendScreenName(Context context, String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            LogFactory.get().i( GoogleAnalytics.class, "GA, send screen name=" + screenName);
            for (Tracker tracker : trackers.values()) {
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                tracker.setScreenName(screenName);
                tracker.send(builder.build());
            }

            // send events manually
            if (sendManually) {
                analytics.dispatchLocalHits();
            }
        } else {
            LogFactory.get().w( GoogleAnalytics.class, "GA, screen name is empty");
        }
    }


    /**
     * Each tracker receives this event once, with a dispatch after it in manual mode.
     */
    public static void sendEventNew(String gaEvent) {

        for (Tracker tracker : trackers.values()) {
            tracker.send(new HitBuilders.EventBuilder(CATEGORY, gaEvent)
                    .build());
        }
        LogFactory.get().i( GoogleAnalytics.class, gaEvent);
        // send events manually
        if (sendManually) {
            analytics.dispatchLocalHits();
        }
    }

}
