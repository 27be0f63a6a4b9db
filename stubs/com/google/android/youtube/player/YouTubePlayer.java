// Stand-in for the YouTube Android Player API: the player and its initialization callbacks.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** What a player was initialized through (a YouTubePlayerView). */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void loadVideo(String videoId);

	boolean isPlaying();

	void pause();

	void release();
}
