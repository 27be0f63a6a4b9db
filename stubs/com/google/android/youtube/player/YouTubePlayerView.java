// Stand-in for the YouTube Android Player API: the player view. As the real one, it needs the YouTube app on the device (else SERVICE_MISSING) and a developer key (else DEVELOPER_KEY_INVALID); then it hands back a player that plays nothing over the network and shows a plain placeholder naming the video it was asked to play.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		// Any Context is accepted here, unlike the real view, which throws unless its activity
		// extends YouTubeBaseActivity.
		super(context, attrs);
	}

	/** 16:9 of its width, as the player's picture. */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = MeasureSpec.getSize(widthSpec) * 9 / 16;
		super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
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

	/** Keeps whether it plays; a loaded video shows as a solid dark grey block with its id. */
	private class Player implements YouTubePlayer {
		private boolean playing;

		@Override
		public void loadVideo(String videoId) {
			playing = videoId != null;
			TextView placeholder = new TextView(getContext());
			placeholder.setText("YouTube video " + videoId);
			placeholder.setGravity(Gravity.CENTER);
			placeholder.setTextColor(Color.WHITE);
			placeholder.setBackgroundColor(Color.DKGRAY);
			removeAllViews();
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
