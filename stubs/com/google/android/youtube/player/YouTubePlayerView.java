// Stand-in for the YouTube Android Player API: the player view; there is no player service here, so initialize reports SERVICE_MISSING.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Answers on the main thread with an initialization failure. */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(
				() -> listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING));
	}
}
