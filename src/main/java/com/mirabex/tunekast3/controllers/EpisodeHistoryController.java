package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Listening history: the last played position of each episode, kept by episode id in the
 * app's preferences so an episode resumes where it was left.
 */
@Singleton
public class EpisodeHistoryController implements ObjectManager.ManagedObject {

	private static final String PREFERENCES_NAME = "EPISODE_HISTORY";

	private Context context;
	private String currentPlayingEpisodeId;
	private boolean initialized = false;

	@Inject
	public EpisodeHistoryController(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setCurrentPlayingEpisodeId(String episodeId) {
		currentPlayingEpisodeId = episodeId;
	}

	/**
	 * @return the saved position in ms, or -1 when the episode was never played.
	 */
	public int getEpsiodePosition(String episodeId) {
		if (episodeId == null) {
			return -1;
		}
		// The raw episode id is the preference key. A stored -1 reads the same as an episode never
		// played.
		return preferences().getInt(episodeId, -1);
	}

	public void savePosition(String episodeId, int position) {
		if (episodeId != null) {
			// apply() writes to disk later, but the in-memory preferences change at once, so a
			// read right after sees the new position.
			preferences().edit().putInt(episodeId, position).apply();
		}
	}

	public void savePositionForCurrentEpisode(int position) {
		// The current id is never cleared here. Saves go to the last episode set until another id
		// replaces it.
		if (currentPlayingEpisodeId == null) {
			LogFactory.get().w(EpisodeHistoryController.class, "No current episode to save position " + position);
			return;
		}
		savePosition(currentPlayingEpisodeId, position);
	}

	@Override
	public int getName() {
		return ObjectManager.Names.EPISODE_HISTORY_CONTROLLER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
		// Preferences are looked up on each call, so they follow a context changed here.
		context = ctx.getApplicationContext();
	}

	@Override
	public void initialize(Context ctx, int initContext) {
		initialized = true;
	}

	@Override
	public void dispose() {
		initialized = false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
