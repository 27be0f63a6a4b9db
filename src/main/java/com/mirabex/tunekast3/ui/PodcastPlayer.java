/*
 * Drives the player panel of the episode screen. setupView builds the play and mute controls,
 * wires the download, next, previous, share and seek views, and starts a self-rescheduling
 * position poll on the handler. The episode shown and its pre-roll settings live in fields that
 * callers fill through the setters before the play button reads them; switchEpisode replaces all
 * of them together from the next episode. The download button's state is pushed in from outside
 * through the display methods, and onDownloadClick picks its action from the last state shown.
 * setDisableNextPrevEpisodes and setEpisodeActivity must be called before setupView, which reads
 * them.
 */
package com.mirabex.tunekast3.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * Player of the episode screen (category 20): play/pause and mute controls, the download
 * button with its progress ring, next/previous episode and share. Holds the episode shown and its
 * pre-roll settings, which the play button reads.
 */
public class PodcastPlayer extends UiController {

	/**
	 * Ids under which the two controls are stored in the controls map; switchEpisode fetches the
	 * play button back by PLAY_BUTTON.
	 */
	public static class Controls {
		public static final int PLAY_BUTTON = 2001;
		public static final int MUTE_BUTTON = 2002;
	}

	/**
	 * Called after switchEpisode has stored the new episode and pointed the audio controller at
	 * it, but before playback is started; prevItem is whatever was shown before and is null if no
	 * episode had been set.
	 */
	public interface EpisodeChangedListener {
		void onEpisodeChanged(DownloadItem prevItem, DownloadItem nextItem);
	}

	@Inject
	private InterstitialController interstitialController;

	@Inject
	private PodcastDownloader podcastDownloader;

	private View view;
	private View downloadLayout;
	private TextView downloadButton;
	private CircleProgressView downloadProgress;
	private View nextButton;
	private TextView positionText;
	private SeekBar seekBar;
	private View previousButton;

	/**
	 * Null until setPodcast is called; onDownloadClick does nothing while it is null, and
	 * changeEpisodeToPlayersEpisode needs it set.
	 */
	private DownloadItem downloadItem;
	private String prerollUrl;
	/**
	 * -1 until a setter or switchEpisode gives it the episode's value.
	 */
	private int preRollAudioVideoState = -1;
	private int preRollVideoInterval;
	private AdInterstitialData preRollVideoParameters;
	private boolean disableNextPrevEpisodes;
	private EpisodeActivity episodeActivity;
	/**
	 * Mirrors the label last shown by the display methods rather than asking the downloader, so
	 * the next tap matches what the user sees.
	 */
	private int downloadState = PodcastDownloader.States.NOT_DOWNLOADED;
	private final ArrayList<EpisodeChangedListener> episodeChangedListeners = new ArrayList<EpisodeChangedListener>();

	@Override
	public int getCategory() {
		return Category.PODCAST_PLAYER;
	}

	@Override
	public boolean isMyContext(int contextId) {
		// Only audio context 1 belongs to this player; changeEpisodeToPlayersEpisode passes the
		// same 1 to changeEpisodeUrl.
		return contextId == 1;
	}

	@Override
	public void setView(View view) {
		this.view = view;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void setupView() {
		super.setupView();

		PodcastPlayerPlayButton playButton = new PodcastPlayerPlayButton(this, Controls.PLAY_BUTTON);
		playButton.initialize();
		playButton.setupView(uiCalculations, view);
		// The play button follows playback actions, while the mute button below only follows the
		// activity's pause and resume.
		registerListener(playButton, Action.START_PLAY, Action.PAUSE, Action.RESUME, Action.STOP, Action.START_BUFFERING);
		controls.put(playButton.getId(), playButton);

		PodcastPlayerMuteButton muteButton = new PodcastPlayerMuteButton(this, Controls.MUTE_BUTTON);
		muteButton.initialize();
		muteButton.setupView(uiCalculations, view);
		registerListener(muteButton, Action.ACTIVITY_PAUSE, Action.ACTIVITY_RESUME);
		controls.put(muteButton.getId(), muteButton);

		downloadLayout = view.findViewById(R.id.player_download_layout);
		downloadButton = (TextView) view.findViewById(R.id.player_download_button);
		downloadProgress = (CircleProgressView) view.findViewById(R.id.player_download_progress);
		downloadProgress.setProgressColor(getAppContext().getResources().getColor(R.color.podcast_download_progress_color));
		downloadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadClick();
			}
		});

		nextButton = view.findViewById(R.id.player_next_button);
		previousButton = view.findViewById(R.id.player_previous_button);
		// Read only here, so a later setDisableNextPrevEpisodes call does not change the buttons'
		// visibility.
		int nextPrevVisibility = disableNextPrevEpisodes ? View.GONE : View.VISIBLE;
		nextButton.setVisibility(nextPrevVisibility);
		previousButton.setVisibility(nextPrevVisibility);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchEpisode(true);
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchEpisode(false);
			}
		});

		view.findViewById(R.id.player_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires setEpisodeActivity to have been called before the tap.
				episodeActivity.openShareMenu();
			}
		});

		positionText = (TextView) view.findViewById(R.id.player_position_textview);
		seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The poll below also sets the progress every 500 ms; without the fromUser check
				// each of those updates would issue a seek.
				if (fromUser) {
					audioController.seekPlayingPosition(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		// Starts the poll; it keeps itself going by posting again at its end.
		handler.post(showPosition);

		setupPlayerSizes();
	}

	/**
	 * Shows the native player's position and duration twice a second while the episode screen is
	 * open; nothing while no episode is loaded (duration 0).
	 */
	private final Runnable showPosition = new Runnable() {
		@Override
		public void run() {
			// The loop ends once the activity is finishing; with no activity set it keeps running.
			if (episodeActivity != null && episodeActivity.isFinishing()) {
				return;
			}
			int duration = audioController.getEpisodeDuration();
			int position = audioController.getEpisodePosition();
			// A duration of 0 or less leaves the bar and label as they were.
			if (duration > 0) {
				seekBar.setMax(duration);
				seekBar.setProgress(position);
				positionText.setText(formatTime(position) + " / " + formatTime(duration));
			}
			handler.postDelayed(this, 500);
		}
	};

	private static String formatTime(int ms) {
		// For example, 125400 ms gives 125 s and prints "2:05"; a negative value is clamped to 0
		// and prints "0:00". The US locale keeps the digits ASCII.
		int seconds = Math.max(0, ms) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Keeps the player above the ad banner of the episode screen.
	 */
	public void setupPlayerSizes() {
		if (view != null && episodeActivity != null) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// A negative banner height is treated as 0. The cast requires the panel's layout
			// params to be margin params.
			params.bottomMargin = Math.max(0, episodeActivity.getAdBannerHeight());
			view.setLayoutParams(params);
		}
	}

	private void onDownloadClick() {
		if (downloadItem == null) {
			return;
		}
		// NOT_DOWNLOADED starts a download and IN_PROGRESS or WAITING cancels it. Anything else,
		// such as the COMPLETE set by displayPodcastDownloaded, asks the downloader for the real
		// status and downloads again only if that status is ERROR.
		switch (downloadState) {
			case PodcastDownloader.States.NOT_DOWNLOADED:
				LogFactory.get().i(PodcastPlayer.class, "Download episode " + downloadItem.getId());
				podcastDownloader.addDownload(downloadItem);
				break;
			case PodcastDownloader.States.IN_PROGRESS:
			case PodcastDownloader.States.WAITING:
				LogFactory.get().i(PodcastPlayer.class, "Cancel download of episode " + downloadItem.getId());
				podcastDownloader.removeDownload(downloadItem.getId());
				break;
			default:
				// a failed download is shown like a finished one: a tap tries it again
				if (podcastDownloader.getItemStatus(downloadItem.getId()).state == PodcastDownloader.States.ERROR) {
					LogFactory.get().i(PodcastPlayer.class, "Retry download of episode " + downloadItem.getId());
					podcastDownloader.addDownload(downloadItem);
				}
				break;
		}
	}

	/**
	 * Each display method also records downloadState, so the button's label and its tap action
	 * stay in step.
	 */
	public void displayPodcastNotDownloaded() {
		downloadState = PodcastDownloader.States.NOT_DOWNLOADED;
		downloadProgress.setVisibility(View.GONE);
		downloadButton.setText(R.string.podcast_download_button);
	}

	public void displayPodcastInLoad(float progress) {
		downloadState = PodcastDownloader.States.IN_PROGRESS;
		downloadProgress.setVisibility(View.VISIBLE);
		// The value is passed straight to the ring view, so its range is whatever
		// CircleProgressView expects.
		downloadProgress.setProgress(progress);
		downloadButton.setText(R.string.podcast_download_cancel_button);
	}

	public void displayPodcastDownloaded() {
		downloadState = PodcastDownloader.States.COMPLETE;
		downloadProgress.setVisibility(View.GONE);
		downloadButton.setText(R.string.podcast_downloaded_button);
	}

	/**
	 * Moves to the next or previous episode of the audio controller's playlist and starts it.
	 */
	private void switchEpisode(boolean toNext) {
		// The callback gets a SwitchEpisodeInfo; when that info or its nextEpisode is null,
		// nothing changes.
		audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
			@Override
			public void run() {
				DownloadItem next = getParam() != null ? getParam().nextEpisode : null;
				if (next == null) {
					LogFactory.get().w(PodcastPlayer.class, "No episode to switch to");
					return;
				}
				// The downloader's own item for the same id is preferred, so a finished download's
				// file and state carry over to the new episode.
				DownloadItem downloaded = podcastDownloader.findItemInDownloads(next.getId());
				if (downloaded != null) {
					next = downloaded;
				}
				// The old episode is taken before setPodcast overwrites it, so listeners receive
				// both. The order is: store the episode, then its pre-roll settings, then the
				// audio controller, then the listeners; the play button runs last so it reads the
				// new values.
				DownloadItem prev = downloadItem;
				setPodcast(next);
				// All four pre-roll settings are replaced, so none are left over from the previous
				// episode.
				setPrerollUrl(next.getPodcastPreRollAudioUrl());
				setPreRollAudioVideoState(next.getPodcastPreRollAudioVideoState());
				setPreRollVideoInterval(next.getPodcastPreRollVideoPeriod());
				setPreRollVideoParameters(next.getAdInterstitialData());
				audioController.setCurrentEpisode(next);
				// Iterates over a copy so a listener can unregister itself inside the callback
				// without a ConcurrentModificationException.
				for (EpisodeChangedListener listener : new ArrayList<EpisodeChangedListener>(episodeChangedListeners)) {
					listener.onEpisodeChanged(prev, next);
				}
				((PodcastPlayerPlayButton) getControl(Controls.PLAY_BUTTON)).checkNeedPlayPreRollAudioVideoAndStartEpisode();
			}
		}, toNext);
	}

	/**
	 * Points the audio controller at this player's episode (e.g. its fresh download) without
	 * starting it.
	 */
	public void changeEpisodeToPlayersEpisode() {
		// The local file is used only when the download is complete, has no errors and the file
		// exists; otherwise the episode's stream URL is used.
		String url = downloadItem.isDownloadComplete() && !downloadItem.hasDownloadErrors() && downloadItem.checkFileExist()
				? downloadItem.getFilePath() : downloadItem.getEpisode().getAudioUrl();
		// Passes context 1, the context isMyContext accepts.
		audioController.changeEpisodeUrl(downloadItem.getId(), url, prerollUrl, 1);
		audioController.setCurrentEpisode(downloadItem);
	}

	/**
	 * True when the episode shown here is the one the audio controller plays or last played.
	 */
	public boolean whetherAnCurrentEpisodeToPlayer() {
		DownloadItem current = audioController.getCurrentEpisode();
		// Ids are compared ignoring case; the result is false if either episode or the current
		// episode's id is null.
		return current != null && downloadItem != null && current.getId() != null
				&& current.getId().equalsIgnoreCase(downloadItem.getId());
	}

	public void registerEpisodeChangedListener(EpisodeChangedListener listener) {
		// Registering the same listener twice has no effect.
		if (!episodeChangedListeners.contains(listener)) {
			episodeChangedListeners.add(listener);
		}
	}

	public void unregisterEpisodeChangedListener(EpisodeChangedListener listener) {
		// Removing a listener that was never registered does nothing.
		episodeChangedListeners.remove(listener);
	}

	@Override
	public void finalize() {
		super.finalize();
		// Clears the listeners after the base teardown, so later switches notify nobody.
		episodeChangedListeners.clear();
	}

	public AnalyticsHelper getAnalyticsHelper() {
		// Requires setEpisodeActivity to have been called.
		return episodeActivity.getAnalyticsHelper();
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public DownloadItem getDownloadItem() {
		return downloadItem;
	}

	public void setPodcast(DownloadItem podcast) {
		this.downloadItem = podcast;
	}

	public String getPrerollUrl() {
		return prerollUrl;
	}

	public void setPrerollUrl(String prerollUrl) {
		this.prerollUrl = prerollUrl;
	}

	public int getPreRollAudioVideoState() {
		return preRollAudioVideoState;
	}

	public void setPreRollAudioVideoState(int preRollAudioVideoState) {
		this.preRollAudioVideoState = preRollAudioVideoState;
	}

	/**
	 * In seconds.
	 */
	public int getPreRollVideoInterval() {
		return preRollVideoInterval;
	}

	public void setPreRollVideoInterval(int preRollVideoInterval) {
		this.preRollVideoInterval = preRollVideoInterval;
	}

	public AdInterstitialData getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	public void setDisableNextPrevEpisodes(boolean disableNextPrevEpisodes) {
		this.disableNextPrevEpisodes = disableNextPrevEpisodes;
	}

	public EpisodeActivity getEpisodeActivity() {
		return episodeActivity;
	}

	public void setEpisodeActivity(EpisodeActivity episodeActivity) {
		this.episodeActivity = episodeActivity;
	}
}
