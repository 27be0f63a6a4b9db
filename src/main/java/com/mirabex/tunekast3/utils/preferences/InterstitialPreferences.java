package com.mirabex.tunekast3.utils.preferences;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.google.inject.Singleton;

import java.util.Calendar;

/**
 * Interstitial and video-ad settings from the station profile, current master and page master,
 * the stored ad request data, and the state the ad timers share (when the app went to background,
 * whether a video ad was shown, when a pre-roll last played).
 */
@Singleton
public class InterstitialPreferences extends PreferenceValues {

	private static final String SHARED_GO_BACKGROUND_TIME = "SHARED_GO_BACKGROUND_TIME";
	private static final String SHARED_AD_INTERSTITIAL_DATA = "SHARED_AD_INTERSTITIAL_DATA";
	private static final String SHARED_PAGE_MASTER_AD_VIDEO_DATA = "SHARED_PAGE_MASTER_AD_VIDEO_DATA";
	private static final String SHARED_AD_VIDEO_DATA = "SHARED_AD_VIDEO_DATA";

	/**
	 * This reads false until set.
	 */
	private final BooleanValue showAdVideo = new BooleanValue("SHARED_SHOW_AD_VIDEO");
	private final LongValue adInterstitialShowDelay = new LongValue("SHARED_AD_INTERSTITIAL_SHOW_DELAY");
	private final BooleanValue skipInterstitialAfterVideo = new BooleanValue("SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO");
	private final BooleanValue skipInterstitialAfterBackground = new BooleanValue("SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND");
	/**
	 * An unset delay reads 0, so video on return stays off until the profile sets it.
	 */
	private final LongValue adVideoRestartDelay = new LongValue("SHARED_AD_VIDEO_RESTART_DELAY");
	private final BooleanValue enabledAdAudioVideo = new BooleanValue("SHARED_ENABLED_AD_AUDIO_VIDEO");
	/**
	 * This period is in milliseconds, unlike the ad-sync poll period, which is in seconds.
	 */
	private final LongValue adInterstitialPool = new LongValue("SHARED_AD_INTERSTITIAL_POOL");
	private final BooleanValue adInterstitialOnceDisplayed = new BooleanValue("SHARED_AD_INTERSTITIAL_ONCE_DISPLAYED");
	/**
	 * An unset time reads 0 (the epoch), so the time elapsed since it is very large.
	 */
	private final LongValue episodePreRollVideoLastPlayTime = new LongValue("SHARED_EPISODE_PRE_ROLL_VIDEO_LAST_PLAY_TIME");
	private final LongValue videoEpisodePreRollVideoLastPlayTime = new LongValue("SHARED_VIDEO_EPISODE_PRE_ROLL_VIDEO_LAST_PLAY_TIME");

	/**
	 * Set once a video ad was shown (and closed), cleared at each start from the splash.
	 */
	public BooleanValue showAdVideo() {
		return showAdVideo;
	}

	/**
	 * Delay before the first image interstitial, in seconds.
	 */
	public LongValue adInterstitialShowDelay() {
		return adInterstitialShowDelay;
	}

	public BooleanValue skipInterstitialAfterVideo() {
		return skipInterstitialAfterVideo;
	}

	public BooleanValue skipInterstitialAfterBackground() {
		return skipInterstitialAfterBackground;
	}

	/**
	 * Time in background, in seconds, after which a video ad is shown on return; 0 or less is off.
	 */
	public LongValue adVideoRestartDelay() {
		return adVideoRestartDelay;
	}

	public BooleanValue enabledAdAudioVideo() {
		return enabledAdAudioVideo;
	}

	/**
	 * Poll period of image interstitials, in milliseconds.
	 */
	public LongValue adInterstitialPool() {
		return adInterstitialPool;
	}

	public BooleanValue adInterstitialOnceDisplayed() {
		return adInterstitialOnceDisplayed;
	}

	/**
	 * When the episode pre-roll video last played, in ms since the epoch.
	 */
	public LongValue episodePreRollVideoLastPlayTime() {
		return episodePreRollVideoLastPlayTime;
	}

	/**
	 * When the video-episode pre-roll last played, in ms since the epoch.
	 */
	public LongValue videoEpisodePreRollVideoLastPlayTime() {
		return videoEpisodePreRollVideoLastPlayTime;
	}

	public void saveGoBackgroundTime() {
		// The time is wall-clock milliseconds since the epoch.
		preferences().edit().putLong(SHARED_GO_BACKGROUND_TIME, Calendar.getInstance().getTimeInMillis()).commit();
	}

	/**
	 * The time the app last went to background (ms since the epoch), removed as it is read so it
	 * counts once; 0 when none is stored.
	 */
	public long getGoBackgroundTimeAndRemove() {
		long time = preferences().getLong(SHARED_GO_BACKGROUND_TIME, 0);
		// The removal is committed at once, so a second read returns 0 until the next save.
		preferences().edit().remove(SHARED_GO_BACKGROUND_TIME).commit();
		return time;
	}

	/**
	 * Image interstitial request data (from the current master).
	 */
	public void saveAdInterstitialData(AdInterstitialData data) {
		saveData(SHARED_AD_INTERSTITIAL_DATA, data);
	}

	public AdInterstitialData loadAdInterstitialData() {
		return loadData(SHARED_AD_INTERSTITIAL_DATA);
	}

	/**
	 * Video ad request data of the page master (pre-roll before videos).
	 */
	public void savePageMasterAdVideoData(AdInterstitialData data) {
		saveData(SHARED_PAGE_MASTER_AD_VIDEO_DATA, data);
	}

	public AdInterstitialData loadPageMasterAdVideoData() {
		return loadData(SHARED_PAGE_MASTER_AD_VIDEO_DATA);
	}

	/**
	 * Video ad request data of the station profile (pre-roll video).
	 */
	public void saveAdVideoData(AdInterstitialData data) {
		saveData(SHARED_AD_VIDEO_DATA, data);
	}

	private void saveData(String key, AdInterstitialData data) {
		// The data is stored as its JSON text. data must not be null.
		preferences().edit().putString(key, data.getJsonData(null)).commit();
	}

	/**
	 * Null when nothing (or nothing readable) is stored.
	 */
	private AdInterstitialData loadData(String key) {
		// An unset key passes null to the parser.
		return new AdInterstitialDataParser().parse(preferences().getString(key, null));
	}
}
