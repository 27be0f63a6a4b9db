/*
 * Plays the video named by the "uri" extra in a full-screen VideoView, optionally after a pre-roll
 * interstitial ad. onCreate reads the pre-roll type, restart delay and ad parameters from the
 * intent and resolves ad data, either parsed from the intent or loaded from stored prefs. It then
 * queues checkAndShowPreRollVideo, which either requests the interstitial or calls startVideo
 * directly. The ad listener calls startVideo when the ad fails to load, fails to show or closes.
 * The isStarted flag, set in startVideo, gates the back key and the seek on resume, and local
 * broadcasts mark creation and finishing.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public static final String VIDEO_START_ACTION = "com.mirabex.tunekast1717_139.VideoActivity.StartAction";
	public static final String VIDEO_STOP_ACTION = "com.mirabex.tunekast1717_139.VideoActivity.StopAction";

	public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
	public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
	public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";

	/**
	 * -1 means no type was passed and the ad is always requested; 0 and 1 apply the restart-delay
	 * check; any other value skips the pre-roll and starts the video directly.
	 */
	private int prerollVideoType = -1;
	/**
	 * Seconds between pre-rolls for types 0 and 1, read as an int extra and multiplied by 1000
	 * before it is compared with milliseconds.
	 */
	private long prerollVideoRestartDelay = 0;

	private AdInterstitialData preRollVideoData;
	public final static String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

	public final static String URI_PARAMETER = "uri";
	public final static String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

	/**
	 * Read only in startVideo, so it stays false until the video actually starts.
	 */
	private boolean finishOnCompletion;
	private Uri mUri;

	@InjectView(R.id.video_progressbar)
	private View progressBar;

	@InjectView(R.id.video_textview)
	private TextView progressTextView;

	@InjectView(R.id.video_view)
	private VideoView videoView;

	@InjectView(R.id.video_close)
	private View closeButton;

	@Inject
	private ParserFactory parserFactory;

	private boolean isStarted;

	/**
	 * Together with wasPlaying, captured in onPause so onResume can continue from the same point.
	 */
	private int pausedPosition = 0;

	private boolean wasPlaying;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final Window window = getWindow();
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		requestWindowFeature(android.view.Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_activity);

		// While false, back presses are ignored and onResume does not seek or restart the video.
		isStarted = false;
		// Paired with VIDEO_STOP_ACTION, which onPause sends only when the activity is finishing.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));
		
		closeButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		LogFactory.get().i(VideoActivity.class, "show ad video");

		prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
		prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);
		String prerollVideoParams = getIntent().getStringExtra(PREROLL_VIDEO_PARAMETERS);

		preRollVideoData = null;
		// Intent parameters take priority; the stored page-master data is used when none are
		// passed or the parser returns null.
		if ((prerollVideoParams != null) && !TextUtils.isEmpty(prerollVideoParams)) {
			AdInterstitialDataParser parser = (AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class);
			preRollVideoData = parser.parse(prerollVideoParams);
		}

		if (preRollVideoData == null) {
			preRollVideoData = interstitialController.prefs().loadPageMasterAdVideoData();
		}

		// The pre-roll check is queued through addAdRequest rather than called here; the video
		// starts only from checkAndShowPreRollVideo, requestPreRollVideo or the ad status
		// callbacks.
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				checkAndShowPreRollVideo();
			}
		});
	}

	private void checkAndShowPreRollVideo() {
		if (prerollVideoType == -1) {
			requestPreRollVideo();
			return;
		}

		// types 1 and 0 replay the pre-roll only after the restart delay has passed
		if (prerollVideoType == 1 || prerollVideoType == 0) {
			// Example: with a delay of 300 s the threshold is 300000 ms, so a pre-roll last played
			// 200000 ms ago skips the ad and starts the video, while one played 400000 ms ago
			// requests a new ad.
			long lastRun = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
			long current = Calendar.getInstance().getTimeInMillis();
			if ((current - lastRun) > (prerollVideoRestartDelay * 1000)) {
				requestPreRollVideo();
				return;
			}
		}

		startVideo();
	}

	/**
	 * Records the time only for types 0 and 1, the types that are throttled, and is called only
	 * when the ad closes, so a failed or unshown ad does not reset the delay.
	 */
	private void saveStartPreRollTimeIfNeeded() {
		if (prerollVideoType == 1 || prerollVideoType == 0) {
			long current = Calendar.getInstance().getTimeInMillis();
			interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(current);
		}
	}

	private void requestPreRollVideo() {
		if (preRollVideoData != null) {
			HashMap<String, Object> parameters = preRollVideoData.mapParameters();
			String siteId = preRollVideoData.getSiteId();
			String partnerId = preRollVideoData.getPartnerId();
			// Failure to receive, failure to show and closing each end in startVideo, so the user
			// reaches the video whatever happens to the ad; only status 1 returns 101, every other
			// status returns 100.
			interstitialController.createInterstitial(VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG, this, parameters, partnerId, siteId, new AdStatusListener() {
				@Override
				public int onStatusChanged(int status, Object... params) {
					String description = Status.print(status);
					switch (status) {
					case 1:
						// received: ask the controller to display it
						LogFactory.get().i(InterstitialController.class, description + ": Video Interstitial " + getMyName() + " received, display");
						return 101;

					case 5:
						LogFactory.get().i(InterstitialController.class, description + ": Ad Video Interstitial started at " + getMyName());
						break;

					case 2:
						LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
						startVideo();
						break;

					case 6:
						LogFactory.get().i(InterstitialController.class, description + ": Ad Video Interstitial closed at " + getMyName());
						saveStartPreRollTimeIfNeeded();
						startVideo();
						break;

					case 4:
						LogFactory.get().i(InterstitialController.class, description + ": Fail to show Video Interstitial at " + getMyName());
						startVideo();
						break;

					default:
						LogFactory.get().i(InterstitialController.class, description + ": Video Interstitial " + getMyName() + ", status does not processed");
						break;
					}
					return 100;
				}
			});
		} else {
			LogFactory.get().w(VideoActivity.class, "There is no page master ad properties.");
			startVideo();
		}
	}

	private void startVideo() {
		// Stays empty when the intent has no extras, which leads to finish(); TextUtils.isEmpty
		// also covers a null from getString.
		String url = "";
		// Marks the end of the ad phase: from here back presses are honoured and the close button
		// is shown.
		isStarted = true;
		closeButton.setVisibility(View.VISIBLE);
		if (getIntent().getExtras() != null) {
			url = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if (TextUtils.isEmpty(url)) {
			LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
			finish();
		} else {
			LogFactory.get().i(VideoActivity.class, "video url=" + url);
			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
			closeButton.setKeepScreenOn(true);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			mUri = Uri.parse(url);
			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setVideoURI(mUri);

			videoView.setMediaController(new MediaController(this));
			videoView.requestFocus();
			videoView.start();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the pre-roll decision or the ad is still pending.
		if(isStarted){
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean isPlayerStopped() {

		int rawState = audioServiceController.getRawAudioServiceState();

		// raw audio service states 0 and 3 mean no audio is playing
		boolean isMusicStopped = rawState == 0 || rawState == 3;
		boolean isNotStartedVideoAction = !videoView.isPlaying();

		// True only when the audio service reports state 0 or 3 and the video view is not playing
		// either.
		return isMusicStopped && isNotStartedVideoAction;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captured before pause() so both values reflect the state the user left.
		pausedPosition = videoView.getCurrentPosition();
		wasPlaying = videoView.isPlaying();
		videoView.pause();
		// On finishing, playback is released and the stop broadcast pairs with the start sent from
		// onCreate.
		if (isFinishing()) {
			videoView.stopPlayback();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.resume();
		// Skipped until startVideo has set mUri, so pausing during the ad phase cannot start the
		// video early; playback resumes only if it was running at pause time.
		if (isStarted && mUri != null) {
			videoView.seekTo(pausedPosition);
			if (wasPlaying) {
				videoView.start();
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogFactory.get().i(VideoActivity.class, "Error");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The result is set on completion even when the activity stays open, so a later close
		// still reports RESULT_OK.
		setResult(RESULT_OK);
		if (finishOnCompletion) {
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogFactory.get().i(VideoActivity.class, "Prepared");
		// The loading indicators shown since onCreate are hidden once the media is ready.
		progressBar.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
	}

	@Override
	protected String getMyName() {
		return "VideoActivity";
	}
}
