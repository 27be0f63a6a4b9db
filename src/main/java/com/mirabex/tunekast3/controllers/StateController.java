package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * State of the start sequence the audio controller runs before the stream (breaking news, then the
 * audio ad), and how the app was started (alarm, pre-alarm). Sequence states: 0 not requested,
 * 1 loading, 2 received, 3 failed, 4 playing, 6 done or skipped. Request times are
 * SystemClock.elapsedRealtime() values; they, their intervals and the alarm flags are kept in the
 * default preferences by save() and read back by load().
 */
@Singleton
public class StateController {

	private static final String SHARED_CALLED_FOR_ALARM = "STATE_CALLED_FOR_ALARM";
	private static final String SHARED_CALLED_FOR_PRE_ALARM = "STATE_CALLED_FOR_PRE_ALARM";
	private static final String SHARED_LAST_REQUEST_BREAKING_NEWS_TIME = "STATE_LAST_REQUEST_BREAKING_NEWS_TIME";
	private static final String SHARED_REQUEST_INTERVAL_BREAKING_NEWS = "STATE_REQUEST_INTERVAL_BREAKING_NEWS";
	private static final String SHARED_LAST_REQUEST_PRE_ROLL_TIME = "STATE_LAST_REQUEST_PRE_ROLL_TIME";
	private static final String SHARED_REQUEST_INTERVAL_PRE_ROLL = "STATE_REQUEST_INTERVAL_PRE_ROLL";

	private Context appContext;

	private boolean calledForAlarm;
	private boolean calledForPreAlarm;

	private int breakingNewsState;
	private int preRollAudioState;
	private boolean breakingNewsPlayed;
	private boolean audioAdPlayed;

	private long lastRequestBreakingNewsTime;
	private long requestIntervalForBreakingNews;
	private long lastRequestPreRollAudioTime;
	private long requestIntervalForPreRollAudio;

	@Inject
	public StateController(Context context) {
		appContext = context.getApplicationContext();
	}

	public synchronized void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/**
	 * Sequence states and played flags are never stored. A new instance starts them at 0 and
	 * false.
	 */
	public synchronized void load() {
		SharedPreferences prefs = prefs();
		calledForAlarm = prefs.getBoolean(SHARED_CALLED_FOR_ALARM, false);
		calledForPreAlarm = prefs.getBoolean(SHARED_CALLED_FOR_PRE_ALARM, false);
		lastRequestPreRollAudioTime = prefs.getLong(SHARED_LAST_REQUEST_PRE_ROLL_TIME, 0);
		requestIntervalForPreRollAudio = prefs.getLong(SHARED_REQUEST_INTERVAL_PRE_ROLL, 0);
		loadBreakingNewsLastPlayed();
	}

	/**
	 * Reads back only when the breaking news were last requested and their interval, leaving the
	 * alarm flags as they are set now.
	 */
	public synchronized void loadBreakingNewsLastPlayed() {
		SharedPreferences prefs = prefs();
		lastRequestBreakingNewsTime = prefs.getLong(SHARED_LAST_REQUEST_BREAKING_NEWS_TIME, 0);
		requestIntervalForBreakingNews = prefs.getLong(SHARED_REQUEST_INTERVAL_BREAKING_NEWS, 0);
	}

	public synchronized void save() {
		// commit() writes synchronously, under the lock. Every time or interval setter rewrites
		// all six values, including the alarm flags as they stand at that moment.
		prefs().edit()
				.putBoolean(SHARED_CALLED_FOR_ALARM, calledForAlarm)
				.putBoolean(SHARED_CALLED_FOR_PRE_ALARM, calledForPreAlarm)
				.putLong(SHARED_LAST_REQUEST_BREAKING_NEWS_TIME, lastRequestBreakingNewsTime)
				.putLong(SHARED_REQUEST_INTERVAL_BREAKING_NEWS, requestIntervalForBreakingNews)
				.putLong(SHARED_LAST_REQUEST_PRE_ROLL_TIME, lastRequestPreRollAudioTime)
				.putLong(SHARED_REQUEST_INTERVAL_PRE_ROLL, requestIntervalForPreRollAudio)
				.commit();
	}

	/**
	 * The app is starting: the next play runs the whole start sequence again.
	 */
	public synchronized void onStart() {
		// Resets the sequence and stores the alarm flags as they are now.
		clearOnResume();
		save();
	}

	/**
	 * Playback stopped or the app came back: news and audio ad are checked again on the next play
	 * (each still only when its interval has passed).
	 */
	public synchronized void clearOnResume() {
		// Request times and intervals are kept, so the intervals still decide whether news and ad
		// are requested again.
		breakingNewsState = 0;
		preRollAudioState = 0;
		breakingNewsPlayed = false;
		audioAdPlayed = false;
	}

	// Alarm

	public synchronized void setCalledForAlarm(boolean calledForAlarm) {
		// Not saved here. The flag reaches the preferences only on the next save().
		this.calledForAlarm = calledForAlarm;
	}

	public synchronized boolean isCalledForAlarm() {
		return calledForAlarm;
	}

	public synchronized void setCalledForPreAlarm(boolean calledForPreAlarm) {
		this.calledForPreAlarm = calledForPreAlarm;
	}

	public synchronized boolean isCalledForPreAlarm() {
		return calledForPreAlarm;
	}

	public synchronized boolean isStartedForAlarm() {
		return calledForAlarm || calledForPreAlarm;
	}

	// Breaking news

	public synchronized int getBreakingNewsState() {
		return breakingNewsState;
	}

	public synchronized void setBreakingNewsState(int breakingNewsState) {
		this.breakingNewsState = breakingNewsState;
	}

	public synchronized boolean isProcessingBreakingNews() {
		return isProcessing(breakingNewsState);
	}

	public synchronized boolean isBreakingNewsPlayed() {
		return breakingNewsPlayed;
	}

	public synchronized void setBreakingNewsPlayed(boolean breakingNewsPlayed) {
		this.breakingNewsPlayed = breakingNewsPlayed;
	}

	public synchronized long getLastRequestBreakingNewsTime() {
		return lastRequestBreakingNewsTime;
	}

	public synchronized void setLastRequestBreakingNewsTime(long time) {
		lastRequestBreakingNewsTime = time;
		save();
	}

	public synchronized long getRequestIntervalForBreakingNews() {
		return requestIntervalForBreakingNews;
	}

	public synchronized void setUpdateIntervalForBreakingNews(long interval) {
		requestIntervalForBreakingNews = interval;
		save();
	}

	public synchronized boolean isItTimeToBreakingNews() {
		return isItTime(lastRequestBreakingNewsTime, requestIntervalForBreakingNews);
	}

	// Audio ad before the stream (pre-roll)

	public synchronized int getPreRollAudioState() {
		return preRollAudioState;
	}

	public synchronized void setPreRollAudioState(int preRollAudioState) {
		this.preRollAudioState = preRollAudioState;
	}

	public synchronized boolean isProcessingPreRollAudio() {
		return isProcessing(preRollAudioState);
	}

	/**
	 * Returns the audio ad request time.
	 */
	public synchronized long getLastRequestPreRollVideoTime() {
		return lastRequestPreRollAudioTime;
	}

	public synchronized void setLastRequestPreRollAudioTime(long time) {
		lastRequestPreRollAudioTime = time;
		save();
	}

	public synchronized long getRequestIntervalForPreRollAudio() {
		return requestIntervalForPreRollAudio;
	}

	public synchronized void setUpdateIntervalForPreRollAudio(long interval) {
		requestIntervalForPreRollAudio = interval;
		save();
	}

	/**
	 * Checks the audio ad interval.
	 */
	public synchronized boolean isItTimeToPreRollVIdeo() {
		return isItTime(lastRequestPreRollAudioTime, requestIntervalForPreRollAudio);
	}

	// Video ad

	/**
	 * Set when a video ad took the place of the audio ad (started or shown), cleared when it
	 * failed.
	 */
	public synchronized void setAudioAdPlayed(boolean audioAdPlayed) {
		this.audioAdPlayed = audioAdPlayed;
	}

	public synchronized void onAdVideoDisplayed() {
		audioAdPlayed = true;
	}

	public synchronized boolean isAdVideoDisplayed() {
		return audioAdPlayed;
	}

	private static boolean isProcessing(int state) {
		// 0, 3 and 6 are not in progress, so a failed step no longer counts as processing.
		return state == 1 || state == 2 || state == 4;
	}

	private static boolean isItTime(long lastRequestTime, long interval) {
		// A time of 0 or less (never requested, or nothing stored) is always due, and so is an
		// interval of 0. Example: last request at 1_000_000 ms with an interval of 600_000 is due
		// from elapsedRealtime 1_600_000 on.
		return lastRequestTime <= 0 || SystemClock.elapsedRealtime() - lastRequestTime >= interval;
	}
}
