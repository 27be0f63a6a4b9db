// Stand-in for the YouTube Android Player API: the player view. As the real one, it needs the YouTube app on the device (else SERVICE_MISSING) and a developer key (else DEVELOPER_KEY_INVALID); then it hands back a player that plays nothing over the network.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Answers on the main thread, as the player service does. */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!youTubeAppInstalled()) {
				listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
			} else if (TextUtils.isEmpty(developerKey)) {
				listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			} else {
				listener.onInitializationSuccess(this, new Player(), false);
			}
		});
	}

	private boolean youTubeAppInstalled() {
		try {
			getContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Keeps whether it plays. */
	private static class Player implements YouTubePlayer {
		private boolean playing;

		@Override
		public void loadVideo(String videoId) {
			playing = videoId != null;
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public void pause() {
			playing = false;
		}

		@Override
		public void release() {
			playing = false;
		}
	}
}
