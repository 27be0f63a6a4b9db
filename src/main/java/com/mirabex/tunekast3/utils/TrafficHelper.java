package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Shared traffic state: the traffic master shown last, the report playing (audio context 8), the
 * "play all" queue and the audio state saved before traffic audio started, which onAudioStopped
 * gives back to the audio service.
 */
@Singleton
public class TrafficHelper {
	private static final String PREF_PAUSE_LIVE_RADIO = "TRAFFIC_PAUSE_LIVE_RADIO";

	@Inject
	private Provider<AudioServiceController> audioServiceController;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	private String trafficUrl;
	private TrafficMaster trafficMaster;
	private String currentTrafficId;
	private Object serviceState;
	private boolean playAll;
	private ArrayList<TrafficItem> playAllItems = new ArrayList<TrafficItem>();
	/**
	 * -1 means before the first report, so getNextPlayAllItem then finds the first report with
	 * audio.
	 */
	private int playAllPosition = -1;
	/** Each play-all load takes the next number; an answer whose number is no longer current is dropped. */
	private int requestGenerator = 0;

	/** Whether live radio (and episodes) pause while traffic or weather audio plays; on by default. */
	public static boolean isPauseLiveRadio(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_PAUSE_LIVE_RADIO, true);
	}

	public static void setPauseLiveRadio(SharedPreferences preferences, boolean pause) {
		preferences.edit().putBoolean(PREF_PAUSE_LIVE_RADIO, pause).apply();
	}

	/** The station has a traffic screen: a traffic service (report list) or traffic web page. */
	public static boolean isSupportedTraffic(StationProfile profile) {
		return profile != null && (!TextUtils.isEmpty(profile.getTrafficServiceUrl()) || !TextUtils.isEmpty(profile.getTrafficUrl()));
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	public TrafficMaster getTrafficMaster() {
		return trafficMaster;
	}

	public void setTrafficMaster(TrafficMaster trafficMaster) {
		this.trafficMaster = trafficMaster;
	}

	public String getCurrentTrafficId() {
		return currentTrafficId;
	}

	public void setCurrentTrafficId(String currentTrafficId) {
		this.currentTrafficId = currentTrafficId;
	}

	/** The audio state from before the first traffic report, restored by onAudioStopped. */
	public void setServiceState(Object serviceState) {
		this.serviceState = serviceState;
	}

	public boolean isPlayAll() {
		return playAll;
	}

	public void setPlayAll(boolean playAll) {
		this.playAll = playAll;
	}

	/** Drops the answer of a play-all load still under way. */
	public void updateRequestGenerator() {
		requestGenerator++;
	}

	/**
	 * Plays every report of master one after another: the list comes from the master's play-all
	 * url (with the reports' ids), or is the master's own list when it has no such url.
	 */
	public void startPlayAll(final TrafficMaster master, HandlerWrapper handlerWrapper, final Runnable onFail) {
		// The number is taken even when the master's own list is played, so an earlier load still
		// under way is dropped on both paths.
		updateRequestGenerator();
		final int requestId = requestGenerator;
		if (TextUtils.isEmpty(master.getPlayAllUrl())) {
			playItems(master.getItems(), onFail);
			return;
		}
		mirabexHttpUtils.getTrafficMaster(master.generatePlayAllUrl(), handlerWrapper, new DataCallback<TrafficMaster>() {
			@Override
			public void onReady(TrafficMaster data) {
				// A startPlayAll or updateRequestGenerator since this load began makes the answer
				// stale, and it plays nothing.
				if (requestId == requestGenerator) {
					playItems(data.getItems(), onFail);
				}
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(TrafficHelper.class, "play all: load error", e);
				// A stale load's failure is only logged; onFail does not run for it.
				if (requestId == requestGenerator && onFail != null) {
					onFail.run();
				}
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A timeout is treated like any other load error.
				onError(e);
			}
		});
	}

	private void playItems(ArrayList<TrafficItem> items, Runnable onFail) {
		// A null list counts as empty, so nothing plays and onFail runs.
		playAllItems = items != null ? items : new ArrayList<TrafficItem>();
		// The search starts again from before index 0, whatever an earlier play-all left.
		playAllPosition = -1;
		TrafficItem first = getNextPlayAllItem();
		if (first != null) {
			audioServiceController.get().playTraffic(true, first.getId(), first.getAudioUrl());
		} else if (onFail != null) {
			onFail.run();
		}
	}

	/** The play-all report now playing, or null outside play-all. */
	public TrafficItem getCurrentPlayAllPlaying() {
		if (!playAll || playAllPosition < 0 || playAllPosition >= playAllItems.size()) {
			return null;
		}
		return playAllItems.get(playAllPosition);
	}

	/** Moves to the next play-all report with audio and returns it, or null past the last one. */
	public TrafficItem getNextPlayAllItem() {
		return movePlayAll(1);
	}

	/** Moves to the previous play-all report with audio and returns it, or null before the first one. */
	public TrafficItem getPreviousPlayAllItem() {
		return movePlayAll(-1);
	}

	/** A report without audio can't be played: it is passed over. */
	private TrafficItem movePlayAll(int step) {
		// When no report with audio lies that way, playAllPosition stays as it was. For reports a
		// (audio), b (none), c (audio) at position 0, the next step gives c at 2, and a further
		// step returns null with the position still 2.
		for (int i = playAllPosition + step; i >= 0 && i < playAllItems.size(); i += step) {
			if (!TextUtils.isEmpty(playAllItems.get(i).getAudioUrl())) {
				playAllPosition = i;
				return playAllItems.get(i);
			}
		}
		return null;
	}

	/** Traffic audio is over: ends play-all and gives the audio service back what played before. */
	public void onAudioStopped() {
		LogFactory.get().i(TrafficHelper.class, "traffic audio stopped, restore previous audio");
		playAll = false;
		playAllItems = new ArrayList<TrafficItem>();
		playAllPosition = -1;
		currentTrafficId = null;
		// The state is taken and cleared before restoreCurrent, so it is handed back once; a
		// second stop passes null.
		Object state = serviceState;
		serviceState = null;
		audioServiceController.get().restoreCurrent(state);
	}
}
