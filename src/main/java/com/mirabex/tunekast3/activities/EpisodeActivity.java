/*
 * Shows one podcast episode screen. It reads a serialized DownloadItem from the launching intent,
 * swaps in the downloaded copy when the downloader has one, and builds a PodcastPlayer for it
 * through uiManager. The title, cover and notification image follow the current item through
 * changeDownloadItem, which the player's episode-change listener also calls. Downloader status and
 * progress listeners are registered in onResume and removed in onPause; they keep the player's
 * download display in step with the item whose id matches downloadItem. Ad banner callbacks record
 * the banner height and then ask the player to recompute its sizes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

public class EpisodeActivity extends BaseAdActivity {

	public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";
	/**
	 * Read in onCreate; when true it is passed to createPodcastPlayer as disableNextPrevEpisode.
	 */
	public static final String EXTRA_DISABLE_NEXT_PREV_EPISODE = "EXTRA_DISABLE_NEXT_PREV_EPISODE";

	@InjectView(R.id.episode_layout)
	private ViewGroup episodeLayout;

	@InjectView(R.id.episode_header_layout)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.episode_imageview)
	private ImageView episodeImageView;

	/**
	 * Cache that loads the episode cover. It is activated in onResume, and its pending loads are
	 * cancelled in onPause.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache oneImageAtlasCache;

	@InjectView(R.id.episode_player_relative_layout)
	private ViewGroup episodePlayerLayout;

	@Inject
	private ParserFactory parserFactory;
	/**
	 * Stays null when onCreate closes the screen early, so onResume and onPause check it before
	 * touching listeners.
	 */
	private PodcastPlayer podcastPlayer;
	/**
	 * The item on screen. Listeners compare ids against it without regard to case, and it is
	 * replaced on an episode change, a finished download or a download error.
	 */
	private DownloadItem downloadItem;
	private boolean disableNextPrevEpisode = false;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;
	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	/**
	 * Starts as the container's layout height. It becomes the measured height once an ad arrives
	 * and 0 when an ad fails, and getAdBannerHeight exposes it.
	 */
	private int adBannerHeight;

	/**
	 * Registered in onResume only when the player holds a current episode, and the check is
	 * repeated here at delivery time. The notification's id, its text (title joined with
	 * description) and its image are set for nextItem before the screen switches to it.
	 */
	PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
		@Override
		public void onEpisodeChanged(DownloadItem prevItem, DownloadItem nextItem) {
			if(podcastPlayer != null && podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
				NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(EpisodeActivity.this, nextItem.getId());
				String notificationText = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(nextItem.getEpisode().getEpisodeTitle(), nextItem.getEpisode().getEpisodeDescription());
				NotificationPlayer.updateNotificationText(EpisodeActivity.this, notificationText, nextItem.getId(), 1);
				NotificationPlayer.updateNotificationImage(EpisodeActivity.this, nextItem.getPodcastImgUrl(), nextItem.getPodcastImgMd5(),
						nextItem.getId(), 1);
				changeDownloadItem(nextItem);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_activity);

		// The start episode arrives as a JSON string under the DownloadItem simple class name key,
		// and the factory's DownloadItemParser parses it.
		String startEpisodeJson = getIntent().getStringExtra(DownloadItem.class.getSimpleName());
		downloadItem = ((DownloadItemParser) parserFactory.getParser(DownloadItem.class)).parse(startEpisodeJson);
		disableNextPrevEpisode = getIntent().getBooleanExtra(EXTRA_DISABLE_NEXT_PREV_EPISODE, false);

		// On a failed parse, or an item without an episode, the screen logs, shows a toast and
		// posts finish, so onCreate returns first. podcastPlayer stays null, and later lifecycle
		// methods skip their player work.
		if (downloadItem == null || downloadItem.getEpisode() == null) {
			LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
			CustomToast.showToast(this, "Fail to get Episode");
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			String startEpisodeId = downloadItem.getId();
			// prefer the downloaded copy of the episode if there is one
			DownloadItem selectedItem = podcastDownloader.findItemInDownloads(startEpisodeId);
			if(selectedItem != null) {
				downloadItem = selectedItem;
			}
			uiCalculations.setup(R.id.episode_imageview, episodeImageView);
			// The banner is created and initialized before its container height is read, because
			// adBannerHeight starts from that layout height.
			adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
			initializeAdBanner();
			adBannerHeight = getAdBannerContainer().getLayoutParams().height;
			// The player is built for the chosen item, which is the downloaded copy when
			// findItemInDownloads returned one.
			podcastPlayer = uiManager.createPodcastPlayer(this, downloadItem, disableNextPrevEpisode);
			changeDownloadItem(downloadItem);

			setupListeners();
			// With this extra the screen starts playing the notification player's last podcast
			// right away.
			if (getIntent().getBooleanExtra("SHARED_PLAYER_PLAY_EPISODE_AFTER_START", false)) {
				openEpisodeActivityAndStartEpisode();
			}
		}
	}

	@Override
	protected Runnable getOnReceiveAdRunnable() {
		final Runnable old = super.getOnReceiveAdRunnable();
		return new Runnable() {
			@Override
			public void run() {
				old.run();

				getAdBannerContainer().measure(0, 0);
				adBannerHeight = getAdBannerContainer().getMeasuredHeight();

				podcastPlayer.setupPlayerSizes();
			}
		};
	}

	@Override
	protected Runnable getOnFailReceiveAdRunnable() {
		final Runnable old = super.getOnFailReceiveAdRunnable();
		return new Runnable() {
			@Override
			public void run() {
				old.run();
				adBannerHeight = 0;

				podcastPlayer.setupPlayerSizes();
			}
		};
	}

	public int getAdBannerHeight() {
		return adBannerHeight;
	}
	
	/**
	 * Sets the title at once and loads the cover asynchronously. The callback arrives on the
	 * activity handler, and a null drawable leaves the previous image in place.
	 */
	private void changeDownloadItem(DownloadItem newDownloadItem) {
		downloadItem = newDownloadItem;
		titleTextView.setText(downloadItem.getEpisode().getEpisodeTitle());
		oneImageAtlasCache.loadOrGetDrawable(downloadItem.getPodcastImgUrl(), null, null, null, null, false, null, new AtlasCache.LoadDrawableCallback() {
			@Override
			public void loaded(Drawable drawable, Object extras) {
				if (drawable != null) {
					episodeImageView.setImageDrawable(drawable);
				}
			}
		}, handlerWrapper.getHandler());
		NotificationPlayer.updateNotificationImage(getApplicationContext(), downloadItem.getPodcastImgUrl(), downloadItem.getPodcastImgMd5(),
				downloadItem.getId(), 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cache is activated even when the screen is closing after a failed start, because the
		// null check comes later.
		oneImageAtlasCache.activate();
		if (podcastPlayer == null) {
			return;
		}

		podcastDownloader.registerStatusListener(statusListener);
		podcastDownloader.registerProgressListeer(progressListener);
		
		updateAudio();
		// The episode listener is added only when the player holds a current episode, but onPause
		// removes it in every case.
		if(podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
			podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
		}
	}

	/**
	 * Does nothing until the downloader is ready, and onReady calls it again then. The state codes
	 * map as follows: 0 means not downloaded; 1 means loading at the reported progress (state 1
	 * with 0.4 gives displayPodcastInLoad(0.4)); 3 means loading at 0; 2 and 4 mean downloaded.
	 * Any other code leaves the display unchanged.
	 */
	public void updateAudio() {
		if (podcastDownloader.isReady()) {
			PodcastDownloader.DownloadStatus downloadStatus = podcastDownloader.getItemStatus(downloadItem.getId());
			switch (downloadStatus.state) {
			case 0:
				podcastPlayer.displayPodcastNotDownloaded();
				break;
			case 1:
				podcastPlayer.displayPodcastInLoad(downloadStatus.progress);
				break;
			case 2:
				podcastPlayer.displayPodcastDownloaded();
				break;
			case 3:
				podcastPlayer.displayPodcastInLoad(0);
				break;
			case 4:
				podcastPlayer.displayPodcastDownloaded();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Updates the loading display only for the item on screen; onUpdated is ignored.
	 */
	private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {
		
		@Override
		public void onProgress(DownloadItem obj, float progress) {
			if (downloadItem.getId().equalsIgnoreCase((obj.getId()))) {
				podcastPlayer.displayPodcastInLoad(progress);
			}
		}

		@Override
		public void onUpdated(DownloadItem obj, int position) {
		}
	};

	private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {

		@Override
		public void onReady() {
			updateAudio();
		}

		// Replaces both downloadItem and the player's podcast with the finished item. When the
		// player holds a current episode and audio is paused or stopped, the player switches to
		// the player's episode.
		@Override
		public void onItemComplete(DownloadItem obj) {
			if (downloadItem.getId().equalsIgnoreCase(obj.getId())) {
				downloadItem = obj;
				podcastPlayer.setPodcast(obj);
				podcastPlayer.displayPodcastDownloaded();
				CustomToast.showToast(EpisodeActivity.this, getString(R.string.downloads_load_complete));
				if(podcastPlayer.whetherAnCurrentEpisodeToPlayer() && audioServiceController.isPausedOrStopped()) {
					podcastPlayer.changeEpisodeToPlayersEpisode();
				}
			}
		}

		@Override
		public void onItemError(DownloadItem obj, Object data) {
			if (downloadItem.getId().equalsIgnoreCase(obj.getId())) {
				downloadItem = obj;
				podcastPlayer.displayPodcastDownloaded();
				CustomToast.showToast(EpisodeActivity.this, getString(R.string.downloads_load_error));
			}
		}

		@Override
		public void onItemCanceled(DownloadItem obj) {
			if (downloadItem.getId().equalsIgnoreCase(obj.getId())) {
				podcastPlayer.displayPodcastNotDownloaded();
			}
		}

		@Override
		public void onItemAdded(DownloadItem obj) {
			if (downloadItem.getId().equalsIgnoreCase(obj.getId())) {
				podcastPlayer.displayPodcastInLoad(0);
			}
		}
	};

	@Override
	protected void onPause() {
		if (podcastPlayer != null) {
			podcastDownloader.unregisterStatusListener(statusListener);
			podcastDownloader.unregisterProgressListener(progressListener);
			podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
		}
		super.onPause();
		oneImageAtlasCache.cancelAll();
		if(isFinishing() && podcastPlayer != null) {
			uiManager.removePodcastPlayer(podcastPlayer);
		}
	}
	
	/**
	 * The back button closes any share menu before it finishes the activity.
	 */
	private void setupListeners() {
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uiManager.removeShareMenu();
                finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Clears the image so the view drops its reference to the cached cover drawable.
		if (episodeImageView != null) {
			episodeImageView.setImageDrawable(null);
		}
		super.onDestroy();
	}

	private void expandTouchAreas() {
		expandTouchArea(buttonArea, headerBackButton);
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return adBannerWrapper;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Banner properties are read as JSON from shared preferences under a fixed key.
		return JSONSharedPreferencesStorage
				.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}
	
	/**
	 * When a share controller is already open, this only logs a warning. Otherwise it builds the
	 * share menu inside episode_share_layout from the player's current item and the station
	 * profile, passing 2 and null through unchanged.
	 */
	public void openShareMenu() {
		ShareController shareController = (ShareController) uiManager.playerOfClass(UiController.Category.SHARE, ShareController.class);
		if(shareController != null && shareController.isOpen()) {
			LogFactory.get().w(EpisodeActivity.class, "Share menu is open!");
		} else {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.episode_share_layout);
			String shareTitle = podcastPlayer.getDownloadItem().getTrackName();
			String shareApplicationUrl = dataManager.getStationProfile().getAppSharingUrl();
			String stationName = dataManager.getStationProfile().getDisplayStationName();
			String imageUrl = podcastPlayer.getDownloadItem().getPodcastImgUrl();
			String podcastName = podcastPlayer.getDownloadItem().getPodcastName();
			String episodeTitle = podcastPlayer.getDownloadItem().getEpisode().getEpisodeTitle();
			uiManager.createShareMenu(this, handlerWrapper, layout, 2, shareTitle, imageUrl, shareApplicationUrl, null, stationName,
					podcastName, episodeTitle);
		}

	}

	@Override
	public void onBackPressed() {
		// uiManager handles back first, and the default behaviour runs only when it does not
		// consume the press.
		if (!uiManager.handleBackPressed(this)) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void openEpisodeActivityAndStartEpisode() {
		DownloadItem currentPodcast = NotificationPlayer.getLastPlayerPodcast(this);
		if (currentPodcast != null) {
			podcastPlayer.setPodcast(currentPodcast);
			podcastPlayer.setPrerollUrl(currentPodcast.getPodcastPreRollAudioUrl());
			podcastPlayer.setPreRollAudioVideoState(currentPodcast.getPodcastPreRollAudioVideoState());
			podcastPlayer.setPreRollVideoInterval(currentPodcast.getPodcastPreRollVideoPeriod());
			podcastPlayer.setPreRollVideoParameters(currentPodcast.getAdInterstitialData());
			((PodcastPlayerPlayButton) podcastPlayer.getControl(2001)).checkNeedPlayPreRollAudioVideoAndStartEpisode();
			NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(EpisodeActivity.this, currentPodcast.getId());
			String notificationText = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(currentPodcast.getEpisode().getEpisodeTitle(), currentPodcast.getEpisode().getEpisodeDescription());
			NotificationPlayer.updateNotificationText(EpisodeActivity.this, notificationText, currentPodcast.getId(), 1);
			NotificationPlayer.updateNotificationImage(EpisodeActivity.this, currentPodcast.getPodcastImgUrl(), currentPodcast.getPodcastImgMd5(),
					currentPodcast.getId(), 1);
		} else {
			audioServiceController.runNextPlay();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ShareController sc = (ShareController) uiManager.playerOfClass(UiController.Category.SHARE, ShareController.class);
		if (sc != null) {
			sc.onActivityResult(requestCode, resultCode, data);
		}
	}

}
