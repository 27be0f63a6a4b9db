/*
 * Coordinates all of the app's audio playback through a MediaServiceFacade: the live stream,
 * slider-based podcast lists, downloaded episodes, audio ads, breaking news, weather, traffic, the
 * alarm intro, and a separate alarm MediaPlayer. Broadcasts from MediaPlayerService are routed to
 * lists of MediaServiceFilter, keyed by the broadcast's play context, and each filter is built
 * with a reference to this controller. runNextPlay drives the start sequence through
 * StateController states: breaking news first, then the audio ad, then the live stream or the
 * podcast list. Each network reply is posted to the main thread and re-enters runNextPlay.
 * configure must run before initialize, and dispose undoes both.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServicePodcastAppFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.mirabex.tunekast3.utils.weather.WeatherState;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Контроллер управления MediaService, инициализирует и управляет воспроизведением, различныйми
 * переключениями реклам и прочими моментами связанными с воспроизведением медиа информации.
 * 
 * 
 *A class that manages all work with audio through MediaPlayerService.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, ClosableEntity {

	/**
	 * Single-method callback. loadnAndStartBreakingNews uses one instance so its network callback
	 * can hand the reply to shared handling code.
	 */
	public interface OnDataReady<T> {
		void onReady(T data);
	}

	/**
	 * Action of the local broadcast that updateUi sends. audioServiceReceiver is registered for it
	 * and passes the category, action and extras to uiManager, so UI updates reach the UI manager
	 * asynchronously through LocalBroadcastManager rather than by a direct call.
	 */
	public static final String ACTION_UPDATE_PLAYER_UI = "com.mirabex.tunekast1717_139PlayerUi.Update";

	/**
	 * Intent extra keys for the UI category and action ids. audioServiceReceiver reads them back
	 * and falls back to the invalid ids when they are absent.
	 */
	public static final String EXTRA_ACTION = "UiActionExtra";
	public static final String EXTRA_CATEGORY = "UiCategoryExtra";

	/**
	 * Preference keys for the podcast-app resume point. initialize reads both;
	 * storePodcastAppCurrentPosition writes the id on every call but the position only when called
	 * from the timer or stopEpisode.
	 */
	public static final String SHARED_PODCAST_APP_LAST_ID = "SHARED_PODCAST_APP_LAST_ID";
	public static final String SHARED_PODCAST_APP_LAST_POSITION = "SHARED_PODCAST_APP_LAST_POSITION";

	/**
	 * Period in milliseconds of the timer that saves the podcast-app position while context 9 is
	 * playing. It is also the delay before the first save.
	 */
	public static final long STORE_PODCAST_APP_POSITION_PERIOD = 1000;
	/**
	 * Period and initial delay, in milliseconds, of the timer that rebroadcasts the current
	 * breaking-news item to the UI.
	 */
	private static final long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	/**
	 * Интерфейс, использующийся для проверки, можно ли выполнить действие.
	 */
	public static interface BeforeActionsListener {
		/**
		 * Both action ids equal 10, so beforeActionListeners holds a single entry for them. The
		 * listener registered under either id is asked before runNextPlay and before playEpisode.
		 */
		static int ACTION_PLAY_STREAM = 10;
		static int ACTION_PLAY_PODCAST = 10;

		/**
		 * Return false to cancel the action. runNextPlay and playEpisode then log and return
		 * without touching playback.
		 */
		boolean canExecuteAction(int actionId);
	}

	/**
	 * Информация о текущем эпизоде и его пре-ролле.
	 */
	public static class EpisodeInfo {
		/**
		 * States of the episode pre-roll request, advanced by playEpisode. NOT_REQUESTED goes to
		 * PROCESS, or straight to COMPLETE when there is no pre-roll URL. PROCESS ends in SUCCESS
		 * or ERROR, and SUCCESS becomes STARTED while the ad plays. From STARTED or ERROR, and
		 * from SUCCESS when the ad URL is empty, the next step plays the episode itself.
		 */
		public static final int PREROLL_NOT_REQUESTED = 0;
		public static final int PREROLL_REQUEST_PROCESS = 1;
		public static final int PREROLL_REQUEST_ERROR = 2;
		public static final int PREROLL_REQUEST_SUCCESS = 3;
		public static final int PREROLL_REQUEST_STARTED = 4;
		public static final int PREROLL_REQUEST_COMPLETE = 5;

		private String episodeId;
		private String episodeUrl;

		public String getEpisodeUrl() {
			return episodeUrl;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public void setEpisodeId(String episodeId) {
			this.episodeId = episodeId;
		}

		/**
		 * Replaces the pre-roll URL and resets the request to NOT_REQUESTED with no ad data, so
		 * the next playEpisode call requests the pre-roll again instead of resuming.
		 */
		public void changePrerollStateAndUrl(String episodePreRollUrl) {
			this.prerollUrl = episodePreRollUrl;
			prerollRequest = PREROLL_NOT_REQUESTED;
			prerollAudio = null;
		}

		private String prerollUrl;
		private int prerollRequest = PREROLL_NOT_REQUESTED;
		private PrerollAudio prerollAudio;

		/**
		 * Sets only the URL. Callers set the id separately, through setEpisodeId or directly on
		 * the fields as restoreCurrent does.
		 */
		private void changeEpisode(String newEpisodeUrl) {
			episodeUrl = newEpisodeUrl;
		}

		public PrerollAudio getPrerollAudio() {
			return prerollAudio;
		}

		public void setPrerollAudio(PrerollAudio newPrerollAudio) {
			this.prerollAudio = newPrerollAudio;
		}

		public String getPrerollUrl() {
			return prerollUrl;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int newPrerollRequest) {
			this.prerollRequest = newPrerollRequest;
		}

		/**
		 * Контекст воспроизведения эпизода.
		 */
		private int playContext;

		/**
		 * Field-by-field copy, including playContext. The PrerollAudio object is shared by
		 * reference, not duplicated. changeEpisodeUrl uses this to keep the outgoing episode in
		 * previousEpisodeInfo before overwriting episodeInfo.
		 */
		public void copy(EpisodeInfo info) {
			episodeId = info.episodeId;
			episodeUrl = info.episodeUrl;
			prerollRequest = info.prerollRequest;
			prerollAudio = info.prerollAudio;
			prerollUrl = info.prerollUrl;
			playContext = info.playContext;
		}
	}

	/**
	 * Facade to the playback service. dispose sets it to null and initialize fetches it again, so
	 * most methods here check it for null before use.
	 */
	@Inject
	private MediaServiceFacade mediaServiceFacade;

	@Inject
	private UiManager uiManager;

	/**
	 * Play-context string that playNative receives for the stream ad and for news items; every
	 * other playNative call here passes an empty string.
	 */
	@InjectResource(R.string.default_play_context)
	private String defaultPlayContext;

	/**
	 * Static so that the static playClickSound can reach it. It is set only in initialize, so
	 * playClickSound and setAlarmVolume need initialize to have run first.
	 */
	private static AudioManager audioManager;

	private Context appContext;

	/**
	 * Wraps a Handler on the main looper. Network, timer and facade callbacks post through it, so
	 * state changes and runNextPlay run on the main thread. dispose calls its dispoce method.
	 */
	private HandlerWrapper handlerWrapper;

	@Inject
	private WeatherHelper weatherHelper;

	/**
	 * Passed to ObjectManagerHelper.Builder when restartService rebuilds the managed objects.
	 */
	@Inject
	private ObjectManagerHelper managerHelper;

	/**
	 * Время последнего перезапуска службы воспроизведения (ms).
	 */
	private long lastResetServiceTime = 0;
	/**
	 * Minimum gap in milliseconds between two service restarts. A NEED_RESTART broadcast that
	 * arrives sooner after lastResetServiceTime is logged and ignored.
	 */
	public static final int MAX_RESTART_SERVICE_DELLAY = 1300;

	/**
	 * Список URL-адресов для воспроизведения.
	 */
	private List<String> streamUrlList = new ArrayList<String>();

	/**
	 * Включается, если радио подключение прервано.
	 */
	private boolean streamInterrupt = false;

	/**
	 * Set to true by dispose and to false by initialize. isInitialized and isClosed both read it.
	 */
	private boolean isClosed;

	@Inject
	private AlarmIntroHelper alarmIntroHelper;

	@Inject
	private PrerollAudioHelper prerollAudioHelper;

	/**
	 * Управление состояние воспроизведения звука.
	 */
	@Inject
	private StateController stateController;

	/**
	 * URL-адрес для рекламы аудио.
	 */
	private String prerollAudioUrl;

	/**
	 * URL-адрес для экстренной передачи.
	 */
	private String breakingNewsUrl;

	/**
	 * URL-адрес предупреждения потока.
	 */
	private String streamAlertUrl;

	/**
	 * Request ids for breaking-news and ad requests. Each request takes the next id from
	 * nextRequestId and stores it as currentRequestId, and each reply is ignored unless its
	 * captured id still matches. resetCurrentRequestId sets -1, which no request id equals,
	 * because ids start at 1.
	 */
	private int nextRequestId = 0;
	private int currentRequestId;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Round-robin cursor into the pre-roll tracking URL list, advanced by getNextTrackingUrl.
	 */
	private int currentTrackingUrl = 0;

	@Inject
	private NielsenHelper nielsenHelper;

	/**
	 * Данные аудио пре-ролла.
	 */
	private PrerollAudio preRollAudioData;

	/**
	 * Плеер для будильника.
	 */
	private MediaPlayer additionalMediaPLayer;

	/**
	 * Prepared flag for additionalMediaPLayer. Its OnPreparedListener sets it; prepareAlarm,
	 * stopPlayAlarm and dispose clear it. While it is false, play requests retry through
	 * waitAndRun.
	 */
	private boolean isMediaPlayerPrepeared = false;

	/**
	 * Set when a stop arrives before the alarm player is prepared. The next waitAndRun run
	 * consumes it and ends the retry loop instead of starting playback.
	 */
	private boolean isMediaPlayerStoping = false;

	/**
	 * Tells waitAndRun whether to retry playAlarmLoop or playAlarmOnce.
	 */
	private boolean isMediaPLayerLoop = false;

	/**
	 * Текущая экстренная передача
	 */
	private BreakingNews breakingNews;

	/**
	 * Текущий индекс сообщения об экстренной передаче.
	 */
	private int currentBreakingNews = 0;

	/**
	 * Test hook called with fixed numeric ids. prepareTestData may return a replacement for the
	 * data it receives.
	 */
	@Inject
	private TestingHelper testingHelper;

	/**
	 * Таймер для обновления интерфейса экстренной передачи.
	 */
	private Timer timerForPeriodicallyBreakingNewsUIUpdate;

	/**
	 * Таймер для сохранения позиции подкаста.
	 */
	private Timer storePodacstAppPositionTimer;

	/**
	 * Помощник для управления историей прослушивания
	 */
	@Inject
	private EpisodeHistoryController historyController;

	/**
	 * Менеджер соединений для трекинговых запросов пре-ролла.
	 */
	private BasicHttpClientConnectionManager connectionManager;

	/**
	 * Помощник для управления хранилищем.
	 */
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Podcast-app resume point, loaded from preferences in initialize and refreshed by
	 * storePodcastAppCurrentPosition. podcastAppNeedRestore makes podcastPlayerGetFirstItemToPlay
	 * start from lastPodcastAppEpisodeId, and doPlayEpisode starts context 9 at
	 * lastPodcastAppPosition unless asked to seek to the beginning.
	 */
	private int lastPodcastAppPosition = 0;
	private String lastPodcastAppEpisodeId = null;
	private boolean podcastAppNeedRestore = false;

	/**
	 * changeEpisodeUrl copies episodeInfo into previousEpisodeInfo before replacing it, so
	 * getPreviousEpisodeInfo reports the episode that was current before the last change.
	 */
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
	private EpisodeInfo episodeInfo = new EpisodeInfo();

	/**
	 * Список воспроизведения эпизодов.
	 */
	private DownloadMaster episodesPlaylist = new DownloadMaster();
	/**
	 * Ids already in episodesPlaylist. addEpisodesToPlayList relies on HashSet.add returning false
	 * to skip duplicates, so the set and the playlist must be cleared and edited together.
	 */
	private HashSet<String> episodesSet = new HashSet<String>();
	/**
	 * Playlist position, recomputed from currentEpisode on each switch. clearEpisodesPlaylist sets
	 * it to -1.
	 */
	private int episodePlaylistIndex = 0;

	/**
	 * Кандидаты в список воспроизведения, переносятся в него при запуске эпизода.
	 */
	private ArrayList<DownloadItem> episodesPlaylistCandidate = new ArrayList<DownloadItem>();

	public static final int NEWS_CONTEXT_START_PLAY = 0;
	public static final int NEWS_CONTEXT_WAS_ERROR = 1;
	public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;

	/**
	 * Guarded by the candidate list's own monitor, not by this, so candidate edits don't contend
	 * with the playlist lock.
	 */
	public void clearEpisodesPlaylistCandidate() {
		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();
		}
	}

	/**
	 * Turns each episode of a podcast into a DownloadItem that carries the podcast-level name,
	 * images, track name and ad settings. Nothing is added when the podcast or its episode list is
	 * null. Candidates move into the playlist on the next playEpisode that isn't a plain resume.
	 */
	public void addEpisodesPlaylistCandidate(PodcastEpisode item, String trackName) {
		synchronized (episodesPlaylistCandidate) {
			if (item != null && item.getEpisodes() != null) {
				for (Episode episode : item.getEpisodes()) {
					DownloadItem downloadItem = new DownloadItem();
					downloadItem.setEpisode(episode);
					downloadItem.setPodcastId(item.getPodcastId());
					downloadItem.setPodcastDescription(item.getPodcastDescription());
					downloadItem.setPodcastName(item.getPodcastName());
					downloadItem.setPodcastImgUrl(item.getImgUrl());
					downloadItem.setPodcastImgMd5(item.getImgUrlMd5());
					downloadItem.setPodcastImgHeight(item.getImgHeight());
					downloadItem.setPodcastImgWidth(item.getImgWidth());
					downloadItem.setTrackName(trackName);
					downloadItem.setPodcastPreRollAudioUrl(item.getPreRollAudioUrl());
					downloadItem.setPodcastPreRollVideoPeriod(item.getPreRollVideoRestartTimeout());
					downloadItem.setPodcastPreRollAudioVideoState(item.getPreRollVideoPreRollAudio());
					downloadItem.setAdInterstitialData(item.extractPreRollVideoData());
					episodesPlaylistCandidate.add(downloadItem);
				}
			}
		}
	}

	/**
	 * Appends items whose id isn't already present, keeping the input order. Example: with A and B
	 * in the playlist, adding B, C and A appends only C.
	 */
	public void addEpisodesToPlayList(ArrayList<DownloadItem> itemsCandidates) {
		synchronized (this) {
			for (DownloadItem downloadItem : itemsCandidates) {
				if (episodesSet.add(downloadItem.getId())) {
					episodesPlaylist.getItems().add(downloadItem);
				}
			}
		}
	}

	/**
	 * Index -1 marks no selection. switchToNextOrPreviousEpisode recomputes the index from
	 * currentEpisode before using it.
	 */
	public void clearEpisodesPlaylist() {
		synchronized (this) {
			episodesSet.clear();
			episodesPlaylist.getItems().clear();
			episodePlaylistIndex = -1;
		}
	}

	/**
	 * Removes the item from both the playlist and the id set, so a later add of the same id is
	 * accepted again.
	 */
	public void removeEpisodeFormPlaylist(String id) {
		synchronized (this) {
			episodesPlaylist.removeItemWithId(id);
			episodesSet.remove(id);
		}
	}

	/**
	 * Builds a one-episode DownloadItem from a slider cell. The audio URL and the two text lines
	 * become the episode, the id gets the slider prefix, and the episode is flagged as loaded.
	 * When the alternate image URL is empty, the regular cell image fields are used instead.
	 * Returns null for null input.
	 */
	public static DownloadItem sliderItemToDownloadItem(SliderMasterItem item) {
		if (item == null) {
			return null;
		}
		DownloadItem downloadItem = new DownloadItem();

		Episode episode = new Episode();
		episode.setAudioUrl(item.getCellAtnUrl());
		episode.setEpisodeTitle(item.getLine1());
		episode.setEpisodeDescription(item.getLine2());
		episode.setId(sliderIdToPodcastSliderId(item));
		episode.setLoadComplete(true);
		downloadItem.setEpisode(episode);

		// Slider items belong to no podcast, so the podcast fields are set to empty strings rather
		// than left null.
		downloadItem.setPodcastId("");
		downloadItem.setPodcastDescription("");
		downloadItem.setPodcastName("");

		String imgUrl = item.getCellAtnImg();
		String imgMd5 = item.getCellImgMd5();
		String imgHeight = item.getCellAtnImgHeigh();
		String imgWidth = item.getCellAtnImgWidth();

		if (TextUtils.isEmpty(imgUrl)) {
			imgUrl = item.getCellImg();
			imgMd5 = item.getCellImgMd5();
			imgHeight = item.getCellImgWidth();
			imgWidth = item.getCellImgHeight();
		}

		downloadItem.setPodcastImgUrl(imgUrl);
		downloadItem.setPodcastImgMd5(imgMd5);
		downloadItem.setPodcastImgHeight(imgWidth);
		downloadItem.setPodcastImgWidth(imgHeight);

		downloadItem.setTrackName("");

		return downloadItem;
	}

	/**
	 * Reverse of sliderItemToDownloadItem for the fields it carries: episode audio URL, title,
	 * description, image data, and the cell id with the slider prefix removed. The item's episode
	 * must be non-null.
	 */
	public static SliderMasterItem downloadsItemToSliderItem(DownloadItem item) {
		if (item == null) {
			return null;
		}
		SliderMasterItem sliderItem = new SliderMasterItem();

		Episode episode = item.getEpisode();
		sliderItem.setCellAtnUrl(episode.getAudioUrl());
		sliderItem.setLine1(episode.getEpisodeTitle());
		sliderItem.setLine2(episode.getEpisodeDescription());
		sliderItem.setSliderCellId(podcastSliderIdToSliderId(item.getId()));

		sliderItem.setCellAtnImg(item.getPodcastImgUrl());
		sliderItem.setCellAtnImgMd5(item.getPodcastImgMd5());
		sliderItem.setCellAtnImgHeigh(item.getPodcastImgHeight());
		sliderItem.setCellAtnImgWidth(item.getPodcastImgWidth());

		return sliderItem;
	}

	/**
	 * Startup autoplay flag. initialize overwrites it from the initializer, and the setter lets
	 * callers change it later.
	 */
	private boolean autoStartAudio = true;

	public boolean isAutoStartAudio() { return autoStartAudio; }

	public void setAutoStartAudio(boolean autoStartAudio) {
		this.autoStartAudio = autoStartAudio;
	}

	/**
	 * Item last passed to playDownloadItem or setCurrentEpisode. It anchors playlist navigation
	 * and is saved as the podcast-app resume id.
	 */
	private DownloadItem currentEpisode = null;

	public DownloadItem getCurrentEpisode() {
		return currentEpisode;
	}

	public void setCurrentEpisode(DownloadItem currentEpisode) {
		this.currentEpisode = currentEpisode;
	}

	/**
	 * Pair handed to the switch callback: the item that was current before the switch, and the
	 * chosen neighbour, which is null when the playlist is empty.
	 */
	public static class SwitchEpisodeInfo {
		public DownloadItem currentEpisode;
		public DownloadItem nextEpisode;

		public SwitchEpisodeInfo(DownloadItem currentEpisode, DownloadItem nextEpisode) {
			this.currentEpisode = currentEpisode;
			this.nextEpisode = nextEpisode;
		}
	}

	/**
	 * Переключить на следующий эпизод.
	 * @param switchParams : runnable, called after calculate next episode. RunnableWithParams<SwitchEpisodesInfo>
	 * @param toNext : if true = switch to next, else switch to previous.
	 */
	public void switchToNextOrPreviousEpisode(RunnableWithParams<SwitchEpisodeInfo> switchParams, boolean toNext) {
		// Wraps around both ends. Example with three items: from index 2, next gives 3, which
		// wraps to 0; from index 0, previous gives -1, which wraps to 2. A current episode that is
		// missing from the playlist counts as index 0.
		DownloadItem nextItem;
		synchronized (this) {
			if (currentEpisode != null) {
				episodePlaylistIndex = episodesPlaylist.getItemIndexById(currentEpisode.getId());
				if (episodePlaylistIndex < 0) {
					episodePlaylistIndex = 0;
				}
			} else {
				episodePlaylistIndex = 0;
			}

			if (toNext) {
				episodePlaylistIndex += 1;
				if (episodePlaylistIndex >= episodesPlaylist.size()) {
					episodePlaylistIndex = 0;
				}
			} else {
				episodePlaylistIndex -= 1;
				if (episodePlaylistIndex < 0) {
					episodePlaylistIndex = episodesPlaylist.size() - 1;
				}
			}

			// With an empty playlist every path leaves the index at 0 or -1, so this bound check
			// yields null instead of reading past the list.
			nextItem = episodePlaylistIndex >= 0 && episodePlaylistIndex < episodesPlaylist.size() ?
					episodesPlaylist.getItems().get(episodePlaylistIndex) :
					null;
		}
		// This method only computes the pair; what to play is up to the runnable, which runs later
		// on the main thread. currentEpisode is read here after the lock has been released.
		switchParams.setParam(new SwitchEpisodeInfo(currentEpisode, nextItem));
		handlerWrapper.post(switchParams);
	}

	/**
	 * Запустить воспроизведение элемента загрузки (файл, если скачан, иначе URL).
	 */
	public void playDownloadItem(DownloadItem item, String prerollAudioUrl, int playContext, boolean needAutoStart) {
		// Only context 1 records the item as the last notification-player item here. Context 9
		// callers save it themselves, as startPodcastApp does.
		if (playContext == 1) {
			NotificationPlayer.saveLastPlayerType(appContext, 1);
			NotificationPlayer.saveLastPlayerPodcast(appContext, item);
		}

		// A finished download with no errors whose file still exists plays from local storage.
		// Anything else streams from the episode's audio URL.
		if (item.isDownloadComplete() && !item.hasDownloadErrors() && item.checkFileExist()) {
			changeEpisodeUrl(item.getId(), item.getFilePath(), prerollAudioUrl, playContext);
		} else {
			changeEpisodeUrl(item.getId(), item.getEpisode().getAudioUrl(), prerollAudioUrl, playContext);
		}

		// currentEpisode must be set before playEpisode, so that navigation and position saving
		// refer to the new item.
		setCurrentEpisode(item);
		playEpisode(needAutoStart);
	}

	/**
	 * Имеется идентификатор элемента загрузки из списка эпизодов,
	 * воспроизведение этого элемента.
	 * Assign the index of the item with the specified id and run the play this item.
	 *
	 * @param selectedItemId:  String - id episode.
	 */
	public void switchAndStartItemFromList(String selectedItemId) {
		// Runs under this, the same lock as the playlist edits, and holds it while
		// playDownloadItem starts playback. An unknown id falls back to the first item. The
		// playlist must not be empty, because get(0) on an empty list throws.
		synchronized (this) {
			episodePlaylistIndex = episodesPlaylist.getItemIndexById(selectedItemId);
			if (episodePlaylistIndex < 0) {
				episodePlaylistIndex = 0;
			}

			DownloadItem downloadItem = episodesPlaylist.getItems().get(episodePlaylistIndex);
			// Starts in episode context 1 with the item's own podcast pre-roll URL and with
			// autostart requested.
			playDownloadItem(downloadItem, downloadItem.getPodcastPreRollAudioUrl(), 1, true);
		}
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	private void log_e(String message) {
		LogFactory.get().e(AudioServiceController.class, message);
	}

	private void log_e(String message, Throwable throwable) {
		LogFactory.get().e(AudioServiceController.class, message, throwable);
	}

	/**
	 * Labels a play-context id for logs. Example: 4 gives News(4), and an id with no label, such
	 * as 6, gives Unknown(6).
	 */
	public static String contextToStr(int context) {
		String playContext = null;
		switch (context) {
			case 1:
				playContext = "Episode";
				break;
			case 0:
				playContext = "Stream";
				break;
			case 2:
				playContext = "PreRoll";
				break;
			case 4:
				playContext = "News";
				break;
			case 9:
				playContext = "PodcastApp";
				break;
			default:
				playContext = "Unknown";
		}
		return playContext + "(" + context + ")";
	}

	/**
	 * Resends the current play state to both the radio and the podcast-app player UIs, since
	 * either may be showing after a resume. Paused, stopped and context-1 episode playback all
	 * report STOP.
	 */
	public void updateViewAfterResume() {

		if (isPlaying() && (isRadioPlaying() || isPodcastApp())) {
			if (isBuffering()) {
				uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING, null);
				uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_BUFFERING, null);
			} else {
				uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY, null);
				uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_PLAY, null);
			}
		} else {
			uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
			uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.STOP, null);
		}
	}

	/**
	 * Прием сообщения UI.
	 * Handler actions that received in localBroadcast.
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		// Hands every UI broadcast to uiManager. Missing extras arrive as the invalid category and
		// action ids, and uiManager receives them unchanged.
		@Override
		public void onReceive(Context context, Intent intent) {

			int category = intent.getIntExtra(EXTRA_CATEGORY, UiController.Category.INVALID_CATEGOTY);
			int action = intent.getIntExtra(EXTRA_ACTION, UiController.Action.INVALID_ACTION);

			uiManager.receiveMessage(category, action, intent.getExtras());
		}
	};

	/**
	 * Registers only ACTION_UPDATE_PLAYER_UI, which is the action updateUi sends.
	 */
	private IntentFilter getUiIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ACTION_UPDATE_PLAYER_UI);

		return intentFilter;
	}

	/**
	 * Stamps the time first, so the NEED_RESTART guard sees this restart. The snapshot must be
	 * taken before dispose, which nulls mediaServiceFacade and clears episodeInfo. The helper,
	 * storage and context fields are copied into locals before dispose and passed to
	 * ObjectManagerHelper.Builder. restoreCurrent then replays the snapshot.
	 */
	private void restartService() {
		lastResetServiceTime = Calendar.getInstance().getTimeInMillis();
		ObjectManagerHelper helper = managerHelper;
		StorageDAO storageDAO = this.storageDAO;
		Context context = this.appContext;
		Object serviceParams = storeCurrent();
		dispose();
		ObjectManagerHelper.Builder.create(context, helper, 3).setStorageDAO(storageDAO).prepareAll();
		restoreCurrent(serviceParams);
		updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
	}

	/**
	 * Looks up the caller's country through getGeoIpInfo_telize and calls streamAlertUrl only when
	 * the country code is US. The call runs on a new thread and its response isn't used. Timeouts,
	 * errors and a null reply are only logged.
	 */
	private void callStreamAlertUrl() {
		mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper, new DataCallback<GeoIpInfo>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				log_e("Try notify StreamAlert: get geiIp Timeout", e);
			}

			@Override
			public void onReady(GeoIpInfo data) {
				if (data != null) {
					if (data.getCountryCode() != null && "US".equalsIgnoreCase(data.getCountryCode())) {
						log("Try notify StreamAlert: stream alert url:" + streamAlertUrl + ", info:" + data);
						new Thread(new Runnable() {
							@Override
							public void run() {
								log("Try notify StreamAlert: call stream alert url");
								MirabexHttpUtils.downloadString(streamAlertUrl);
							}
						}, "NotifyStreamAlert").start();
					} else {
						log("Try notify StreamAlert: county code is not US, info:" + data);
					}
				} else {
					log_e("Try notify StreamAlert: received data is null");
				}
			}

			@Override
			public void onError(Exception exception) {
				log_e("Try notify StreamAlert: get geiIp Error", exception);
			}
		});
	}

	/**
	 * Фильтры сообщений от {@link MediaPlayerService}, принимающие решение
	 * о том, как обрабатывать различные случаи использования.
	 */
	private HashMap<Integer, ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<>();

	/**
	 * Слушатель воспроизведения прогноза погоды.
	 */
	private WeatherAudioListener weatherAudioListener = null;

	/**
	 * Состояние последовательности погоды.
	 */
	private WeatherState weatherState = new WeatherState();

	/**
	 * Filters are grouped by getFilterContext. Within a group they are asked in registration
	 * order, and the first one that returns true handles the event. Null is ignored, and a filter
	 * added twice is asked twice.
	 */
	public void registerMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> serviceFilters = mediaServiceFilters.get(context);

			if (serviceFilters == null) {
				serviceFilters = new ArrayList<>();
				mediaServiceFilters.put(context, serviceFilters);
			}

			serviceFilters.add(filter);
		}
	}

	/**
	 * Removes one occurrence from the filter's context group. An empty group stays in the map and
	 * matches nothing.
	 */
	public void unregisterMediaServiceFilter(MediaServiceFilter filter) {
		if (filter != null) {
			Integer context = filter.getFilterContext();
			ArrayList<MediaServiceFilter> serviceFilters = mediaServiceFilters.get(context);

			if (serviceFilters != null) {
				serviceFilters.remove(filter);
			}
		}
	}

	/**
	 * Clears first so that repeated initialize calls don't stack duplicate filters. Registration
	 * order sets the order in which filters that share a context are asked. The radio filter also
	 * receives nielsenHelper.
	 */
	public void initializeMediaServiceFilters() {
		mediaServiceFilters.clear();
		MediaServiceFilter radioFilter = new MediaServiceRadioFilter(this);
		registerMediaServiceFilter(radioFilter);
		((MediaServiceRadioFilter) radioFilter).setNielsenHelper(nielsenHelper);

		registerMediaServiceFilter(new MediaServiceEpisodeFilter(this));
		registerMediaServiceFilter(new MediaServicePodcastAppFilter(this));
		registerMediaServiceFilter(new MediaServiceAdBeforeStreamFilter(this));
		registerMediaServiceFilter(new MediaServiceBreakingNewsFilter(this));
		registerMediaServiceFilter(new MediaServiceWeatherAudioFilter(this));
		registerMediaServiceFilter(new MediaServiceAlarmIntroFilter(this));
		registerMediaServiceFilter(new MediaServiceTrafficAudioFilter(this));
	}

	/**
	 * Прием сообщений от {@link MediaPlayerService}.
	 * Handler actions that received in localBroadcast.
	 */
	private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {
		// Dispatches service broadcasts by action and by the context extra. For the buffering,
		// start, stop, pause, resume and buffer-progress actions, the filter list for that context
		// is asked in order until one reports that it handled the event. The reconnect, error,
		// restart and video actions are handled directly here.
		@Override
		public void onReceive(Context context, Intent intent) {

			// After dispose the facade is null, so late broadcasts are dropped.
			if (mediaServiceFacade == null) {
				return;
			}

			String action = intent.getAction();

			// Both context extras default to -1 when missing. filters is null when no filter is
			// registered for the context, and each filter branch then does nothing.
			int serviceContext = intent.getIntExtra("context", -1);

			int stopContext = intent.getIntExtra("stop_context", -1);

			ArrayList<MediaServiceFilter> filters = mediaServiceFilters.get(serviceContext);

			if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
				if (filters != null) {
					for (MediaServiceFilter filter : filters) {
						if (filter.onBufferingNative()) {
							log("Buffering native. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
				if (filters != null) {
					for (MediaServiceFilter filter : filters) {
						if (filter.onBufferingClib()) {
							log("Buffering clib. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STREAM_BUFERRING_ACTION.equals(action)) {
				if (filters != null) {
					int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
					for (MediaServiceFilter filter : filters) {
						if (filter.onStreamBuffering(percent)) {
							log("Stream Buffering percent (" + Integer.toString(percent) + ") :" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
				if (filters != null) {
					// testingHelper.test receives a numeric id plus the event data. Its result
					// isn't used, so the filter loop runs the same either way.
					testingHelper.test(6110, filters);
					for (MediaServiceFilter filter : filters) {
						if (filter.onStartNative()) {
							log("Start native. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
				if (filters != null) {
					// The playback position extra defaults to -1 when the service sent none.
					int position = intent.getIntExtra("native_position", -1);
					testingHelper.test(6111, filters, stopContext, position);
					for (MediaServiceFilter filter : filters) {
						if (filter.onStopNative(stopContext, position)) {
							log("Stop native. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
				if (filters != null) {
					int position = intent.getIntExtra("native_position", -1);
					testingHelper.test(6112, filters, position);
					for (MediaServiceFilter filter : filters) {
						if (filter.onPauseNative(position)) {
							log("Pause native. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
				if (filters != null) {
					testingHelper.test(6113, filters);
					for (MediaServiceFilter filter : filters) {
						if (filter.onResumeNative()) {
							log("Resume native. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.BUFFER_UPDATE_ACTION.equals(intent.getAction())) {
				if (filters != null) {
					int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
					for (MediaServiceFilter filter : filters) {
						if (filter.onBufferingPercentNative(percent)) {
							break;
						}
					}
				}
			} else if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
				if (filters != null) {
					testingHelper.test(6114, filters);
					for (MediaServiceFilter filter : filters) {
						if (filter.onStartClib()) {
							log("Start clib. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
				if (filters != null) {
					testingHelper.test(6115, filters, stopContext);
					for (MediaServiceFilter filter : filters) {
						if (filter.onStopClib(stopContext)) {
							log("Stop clib. by:" + filter.getName());
							break;
						}
					}
				}
			} else if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
				// Reconnects bypass the filters and only notify the radio player UI.
				log("Reconnect stream, context=" + AudioServiceController.contextToStr(serviceContext));
				testingHelper.test(6116, filters, serviceContext);
				updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.RECONNECTED);
			} else if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
				log("Error - notify stop action - call stream_error broadcast, context=" + serviceContext);
				if (intent.getBooleanExtra("SHOW_ERROR_MESSAGE", true)) {
					log("receive stream error, and show error message");
					testingHelper.test(6117, filters, serviceContext);
					CustomToast.showToast(appContext, appContext.getString(R.string.stream_error_message));
					updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.ERROR);
				} else {
					log("receive stream error, but no need to show message");
				}
				callStreamAlertUrl();
			} else if (MediaPlayerService.NEED_RESTART_ACTION.equals(action)) {
				long dif = Calendar.getInstance().getTimeInMillis() - lastResetServiceTime;
				testingHelper.test(6118, filters, dif, serviceContext);
				if (dif > MAX_RESTART_SERVICE_DELLAY) {
					restartService();
				} else {
					log("Need restart service, but the previous restart has been recently (" + dif + ")");
				}
			} else if ("com.mirabex.tunekast1717_139.VideoActivity.StartAction".equals(action)) {
				log("video started, context=" + AudioServiceController.contextToStr(serviceContext));
				testingHelper.test(6119, filters);
				if (isPlaying()) {
					if (isRadio()) {
						log("stop radio");
						pauseRadio();
						streamInterrupt = true;
					} else {
						int servicePlayContext = getRawAudioServiceContext();
						if (servicePlayContext == 1) {
							log("stop episode");
							stopEpisode();
						} else if (servicePlayContext == 9) {
							log("pause podcast app");
							streamInterrupt = true;
							pauseEpisode();
						}
					}
				}
			} else if ("com.mirabex.tunekast1717_139.VideoActivity.StopAction".equals(action)) {
				log("video stopped, context=" + AudioServiceController.contextToStr(serviceContext));
				testingHelper.test(6120, filters);
				if (isStreamInterrupt()) {
					log("resume radio or podcast app after video");
					runNextPlay();
				}
			}
		}
	};

	/**
	 * Must list every action that mediaServiceReceiver branches on; an action missing here never
	 * reaches the receiver.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.START_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);

		intentFilter.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
		intentFilter.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
		intentFilter.addAction(MediaPlayerService.START_CLIB_ACTION);
		intentFilter.addAction(MediaPlayerService.STOP_CLIB_ACTION);

		intentFilter.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);

		intentFilter.addAction("com.mirabex.tunekast3.errorNotifyStop");

		intentFilter.addAction(MediaPlayerService.NEED_RESTART_ACTION);

		intentFilter.addAction("com.mirabex.tunekast1717_139.VideoActivity.StartAction");
		intentFilter.addAction("com.mirabex.tunekast1717_139.VideoActivity.StopAction");

		return intentFilter;
	}

	/**
	 * Extras from info are merged after the category and action, so a bundle that uses the same
	 * keys replaces them.
	 */
	public void updateUi(int category, int action, Bundle info) {
		Intent intent = new Intent(ACTION_UPDATE_PLAYER_UI);
		intent.putExtra(EXTRA_CATEGORY, category);
		intent.putExtra(EXTRA_ACTION, action);
		if (info != null) {
			intent.putExtras(info);
		}
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public void updateUi(int category, int action) {
		updateUi(category, action, null);
	}

	/**
	 * Service state codes used by these checks: 0 stopped, 1 playing, 2 buffering, 3 paused.
	 * Without a facade every check returns false.
	 */
	public boolean isPlaying() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() == 1 : false;
	}

	public boolean isBuffering() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() == 2 : false;
	}

	public boolean isPaused() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() == 3 : false;
	}

	public boolean isStopped() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() == 0 : false;
	}

	public boolean isPlayingOrBuffering() {
		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			return state == 1 || state == 2;
		}
		return false;
	}

	public boolean isPausedOrStopped() {
		if (mediaServiceFacade != null) {
			int state = mediaServiceFacade.getState();
			return state == 3 || state == 0;
		}
		return false;
	}

	/**
	 * @return top is not radio. If in the process of breaking news or weather or ad...
	 */
	public boolean isPlayingNotRadio() {
		// Going by contextToStr and storeCurrent, contexts 2, 4 and 6 are the ad before the
		// stream, breaking news and weather audio. Returns true only while one of them is playing
		// or buffering.
		if (mediaServiceFacade == null) {
			return false;
		}
		boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
		boolean breakingNews = mediaServiceFacade.getContext() == 4;
		boolean weatherAudio = mediaServiceFacade.getContext() == 6;
		return (isPlaying() || isBuffering()) && (adBeforeStream || breakingNews || weatherAudio);
	}

	public boolean getRawIsMediaServiceAvalable() {
		return mediaServiceFacade != null;
	}

	/**
	 * Returns 0 when there is no facade, the same value as the stopped state.
	 */
	public int getRawAudioServiceState() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() : 0;
	}

	/**
	 * Per contextToStr, 1 is an episode and 9 is the podcast app.
	 */
	public boolean isEpisodeOrPodcastApp() {
		return mediaServiceFacade != null ?
				(mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9)
				:
				false;
	}

	public boolean isEpisode() {
		return mediaServiceFacade != null ?
				MediaPlayerService.isEpisodeContext(mediaServiceFacade.getContext())
				:
				false;
	}

	public boolean isPodcastApp() {
		return mediaServiceFacade != null ?
				MediaPlayerService.isPodcastAppContext(mediaServiceFacade.getContext())
				:
				false;
	}

	public int getRawAudioServiceContext() {
		return mediaServiceFacade != null ? mediaServiceFacade.getContext() : 0;
	}

	@Override
	public boolean isInitialized() {
		// True between initialize and dispose.
		return !isClosed;
	}

	private ControllerInitializer audioParams;

	@Override
	public void configure(Context context, Object initializerParams) {
		// Only stores and logs the initializer. initialize(Context, int) later dereferences
		// audioParams, so configure must run first with a ControllerInitializer.
		audioParams = (ControllerInitializer) initializerParams;
		if (audioParams == null) {
			log("configure: audioParams == null");
		} else {
			// Non-zero station types carry a slider master; type 0 carries stream URLs.
			if (audioParams.stationType != 0) {
				if (audioParams.sliderMaster == null) {
					log("configure: Slider master == null");
				} else {
					log("configure: Slider master size: " + audioParams.sliderMaster.getSliderMasterItems().size());
				}
			} else {
				if (audioParams.getStreamUrlList() == null) {
					log("configure: audioParams.getStreamUrlList() == null");
				} else {
					log("configure: audioParams.getStreamUrlList().size() = " + audioParams.getStreamUrlList().size());
				}
			}
		}
	}

	@Override
	public int getName() {
		return 0;
	}

	@Override
	public void initialize(Context context, int params) {
		// The int parameter isn't used. All settings come from the initializer that configure
		// stored, and the application context is passed down.
		initialize(audioParams.getStationType(), context.getApplicationContext(), audioParams.getStreamUrlList(),
				audioParams.getSliderMaster(), audioParams.getPrerollAudioUrl(),
				audioParams.getBreakingNewsUrl(), audioParams.getStreamAlertUrl(), audioParams.isAutoStartAudio());
	}

	/**
	 * 0 selects the live-stream path in runNextPlay. 3 makes the service start in context 9 and
	 * builds the playlist from the slider. Every non-zero type takes the podcast-app path.
	 */
	private int stationType;

	private SliderMaster sliderMaster = null;

	/**
	 * Startup settings for the controller. The stream constructor leaves sliderMaster null. The
	 * slider constructor sets an empty stream list, so initialize gets a non-null list unless null
	 * is passed for streams.
	 */
	public static class ControllerInitializer {

		private int stationType;

		public int getStationType() {
			return stationType;
		}

		private SliderMaster sliderMaster;

		public SliderMaster getSliderMaster() {
			return sliderMaster;
		}

		//streams
		private List<String> streamUrlList;
		private String prerollAudioUrl;
		private String breakingNewsUrl;
		private String streamAlertUrl;

		public String getBreakingNewsUrl() {
			return breakingNewsUrl;
		}

		public String getPrerollAudioUrl() {
			return prerollAudioUrl;
		}

		public String getStreamAlertUrl() {
			return streamAlertUrl;
		}

		private boolean autoStartAudio;

		public boolean isAutoStartAudio() {
			return autoStartAudio;
		}

		public List<String> getStreamUrlList() {
			return streamUrlList;
		}

		/**
		 * Привязка по радио станции.
		 * @param stationType              тип станции.
		 * @param streamUrlList            список URL-адресов для воспроизведения на радио станции.
		 * @param prerollAudioUrl          URL-адрес для аудио пре-ролла.
		 * @param breakingNewsUrl          экстренные новости URL-адрес.
		 * @param streamAlertUrl           URL-адрес сигнала потока.
		 * @param autoStartAudio           Нужно ли подключаться к потоку.
		 */
		public ControllerInitializer(int stationType, List<String> streamUrlList, String prerollAudioUrl,
		                             String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio) {
			this.stationType = stationType;
			this.streamUrlList = streamUrlList;
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			sliderMaster = null;
			this.autoStartAudio = autoStartAudio;
		}

		//slider
		/**
		 * Привязка к слайдеру станции.
		 * @param stationType              тип станции.
		 * @param sliderMaster             список подкастов.
		 * @param prerollAudioUrl          URL-адрес для аудио пре-ролла.
		 * @param breakingNewsUrl          экстренные новости URL-адрес.
		 * @param streamAlertUrl           URL-адрес сигнала потока.
		 * @param autoStartAudio           Нужно ли подключаться к потоку.
		 *
		 */
		public ControllerInitializer(int stationType, SliderMaster sliderMaster, String prerollAudioUrl,
		                             String breakingNewsUrl, String streamAlertUrl, boolean autoStartAudio) {
			this.stationType = stationType;
			this.streamUrlList = new ArrayList<>();
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
			this.sliderMaster = sliderMaster;
			this.autoStartAudio = autoStartAudio;
		}
	}

	/**
	 * Получить первый элемент для воспроизведения из слайдера.
	 * Если нужно восстановление, начинает с последнего сохраненного эпизода.
	 * @return DownloadItem - first item to play.
	 */
	public DownloadItem podcastPlayerGetFirstItemToPlay() {
		// When podcastAppNeedRestore is set (by initialize or stopEpisode), the list starts at the
		// saved episode id and falls back to the first audio item. Otherwise it starts at the
		// first item. Either way, the playlist is cleared and refilled as candidates.
		return podcastAppNeedRestore ? createPodcastListFromSlider(lastPodcastAppEpisodeId) : createPodcastListFromSlider(null);
	}

	private void initialize(int stationType, Context appContext, List<String> streamUrlList, SliderMaster sliderMaster,
	                        String prerollAudioUrl, String newsUrl, String streamAlertUrl, boolean autoStartAudio) {
		this.stationType = stationType;
		this.autoStartAudio = autoStartAudio;
		// Filters and the main-thread handler are created before anything can deliver a broadcast
		// or post a callback.
		initializeMediaServiceFilters();
		this.appContext = appContext;
		this.isClosed = false;

		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);

		// The incoming list is copied, so later changes to the caller's list don't reach playback.
		// Null leaves the list empty.
		this.streamUrlList.clear();
		if (streamUrlList != null) {
			log("initialize: streamUrlList.size() = " + streamUrlList.size());
			this.streamUrlList.addAll(streamUrlList);
		} else {
			log("initialize: streamUrlList == null");
		}
		this.sliderMaster = sliderMaster;
		this.prerollAudioUrl = prerollAudioUrl;
		this.breakingNewsUrl = newsUrl;
		this.streamAlertUrl = streamAlertUrl;
		// Cached news and ad data from an earlier session are dropped, so the start sequence
		// requests them again.
		breakingNews = null;
		preRollAudioData = null;
		this.podcastAppNeedRestore = true;

		// Loads the podcast-app resume point that storePodcastAppCurrentPosition saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		lastPodcastAppEpisodeId = prefs.getString(SHARED_PODCAST_APP_LAST_ID, null);
		lastPodcastAppPosition = prefs.getInt(SHARED_PODCAST_APP_LAST_POSITION, 0);

		// Persisted timing is loaded first. Then the per-session news and ad states are reset to 0
		// (not requested), so the first runNextPlay evaluates both again.
		stateController.setAppContext(appContext);
		stateController.load();
		stateController.setBreakingNewsState(0);
		stateController.setPreRollAudioState(0);
		stateController.setBreakingNewsPlayed(false);
		stateController.setAudioAdPlayed(false);
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()) {
			//Saved request time is in the future (e.g. after reboot) - reset it
			stateController.setLastRequestBreakingNewsTime(0);
		}

		// A similar guard for the pre-roll timer, since elapsedRealtime restarts from zero at
		// boot.
		if (SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollVideoTime()) {
			stateController.setLastRequestPreRollAudioTime(0);
		}

		// dispose nulls the facade, so a re-initialize fetches it again from the injector.
		if (mediaServiceFacade == null) {
			mediaServiceFacade = RoboGuice.getInjector(appContext).getInstance(MediaServiceFacade.class);
		}
		mediaServiceFacade.initialize(appContext, handlerWrapper);
		// Runs once the service is ready. Station type 0 starts in stream context 0 and type 3
		// starts in podcast-app context 9; other types leave the start context unchanged.
		mediaServiceFacade.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				if (stationType == 0) {
					mediaServiceFacade.setServiceStartContext(0);
				} else if (stationType == 3) {
					mediaServiceFacade.setServiceStartContext(9);
				}
			}
		}, handlerWrapper);
		// Shared static used by the volume helpers and by playClickSound.
		AudioServiceController.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
		broadcastManager.registerReceiver(mediaServiceReceiver, getIntentFilter());
		broadcastManager.registerReceiver(audioServiceReceiver, getUiIntentFilter());
		// Tells dispose that the receivers are registered, so they are unregistered only once.
		mediaServiceReceiverIsRegister = true;
		if (stationType == 3) {
			// Podcast-app stations build their episode list from the slider now. The returned
			// first item isn't needed here.
			createPodcastListFromSlider(null);
		}
		nielsenHelper.initializeSdk(appContext, new NielsenHelper.NielsenEventListener() {
			@Override
			public void onEvent(long eventTime, int code, String message) {
				LogFactory.get().i(NielsenHelper.class, "Nielsen (" + code + ") " + message);
			}
		});

		// Copies the alarm sound assets to external storage on a background thread, so
		// prepareAlarm can find them as files.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkAndCopyAudioFilesFromAssets();
			}
		}).start();

		log("Initialize");
	}

	private boolean mediaServiceReceiverIsRegister = false;

	/**
	 * Убрать все данные о прослушивании и остановить звук.
	 */
	@Override
	public void dispose() {
		// Order matters. Timers stop first, stopAnyAudio runs while the facade still exists, and
		// only then is the facade destroyed and nulled. Afterwards, state queries return their
		// no-facade defaults and mediaServiceReceiver drops broadcasts.
		stopStorePodacstAppPositionTimer();
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stopAnyAudio();
		if (handlerWrapper != null) {
			handlerWrapper.dispoce();
		}
		if (nielsenHelper != null) {
			nielsenHelper.stop();
		}
		if (mediaServiceFacade != null) {
			mediaServiceFacade.onDestroy();
			mediaServiceFacade = null;
		}

		// The alarm player is stopped and released; a later prepareAlarm creates a new one.
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.stop();
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
		isClosed = true;
		isMediaPlayerPrepeared = false;

		if (stateController != null) {
			stateController.clearOnResume();
		}

		// Unregisters only if initialize registered the receivers.
		if (mediaServiceReceiverIsRegister) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mediaServiceReceiver);
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(audioServiceReceiver);
			mediaServiceReceiverIsRegister = false;
		}

		if (streamUrlList != null) {
			streamUrlList.clear();
		}

		// Both episode records lose their URL and pre-roll data; their ids and playContext stay as
		// they were.
		if (episodeInfo != null) {
			episodeInfo.changeEpisode(null);
			episodeInfo.changePrerollStateAndUrl(null);
		}
		if (previousEpisodeInfo != null) {
			previousEpisodeInfo.changeEpisode(null);
			previousEpisodeInfo.changePrerollStateAndUrl(null);
		}

		prerollAudioUrl = null;
		breakingNewsUrl = null;
		preRollAudioData = null;

		streamInterrupt = false;
		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		isMediaPLayerLoop = false;
	}

	/**
	 * The outgoing record is copied first. The new record starts with its pre-roll NOT_REQUESTED,
	 * so the next playEpisode requests the ad before the episode. stopEpisode calls this with
	 * empty strings to clear the current episode while keeping its context.
	 */
	public void changeEpisodeUrl(String episodeId, String episodeUrl, String episodePreRollUrl, int playContext) {
		previousEpisodeInfo.copy(episodeInfo);
		episodeInfo.changeEpisode(episodeUrl);
		episodeInfo.playContext = playContext;
		episodeInfo.changePrerollStateAndUrl(episodePreRollUrl);
		episodeInfo.setEpisodeId(episodeId);
	}

	private synchronized int getCurrentRequestId() {
		return currentRequestId;
	}

	/**
	 * Takes a fresh id for a new request and makes it current, which invalidates replies to any
	 * earlier request.
	 */
	private synchronized int setNextCurrentRequestId() {
		currentRequestId = getNextRequestId();
		return currentRequestId;
	}

	private synchronized void resetCurrentRequestId() {
		currentRequestId = -1;
	}

	/**
	 * Pre-increment, so the first id is 1.
	 */
	private synchronized int getNextRequestId() {
		return ++nextRequestId;
	}

	/**
	 * Returns the URL at the cursor and advances the cursor modulo the list size. Example with
	 * three URLs: cursor 0 returns the first URL and moves to 1; cursor 2 returns the third URL
	 * and wraps to 0. An empty list returns an empty string and leaves the cursor unchanged.
	 */
	private synchronized String getNextTrackingUrl(List<String> urls) {
		String res = "";
		if (urls.size() > 0) {
			res = urls.get(Math.abs(currentTrackingUrl) % urls.size());
			currentTrackingUrl = Math.abs(currentTrackingUrl + 1) % urls.size();
		}
		return res;
	}

	private void requestPreRollAudio() {
		log("requestPreRollAudio.");
		// The ad request shows buffering on both players and locks the podcast-app player. Replies
		// are checked against requestId and then posted to the main thread, which sets state 2
		// (received) or 3 (failed) and re-enters runNextPlay, which calls checkPreRoll again. An
		// empty ad URL sets state 6 directly.
		if (!TextUtils.isEmpty(prerollAudioUrl)) {
			log("request breaking news url=" + prerollAudioUrl);
			updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);
			updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_BUFFERING);
			updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.LOCK_FOR_PREROLL_AUDIO);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				log("Requesting pre roll");
				// testingHelper may substitute the ad URL, and the returned value is stored back
				// into prerollAudioUrl.
				prerollAudioUrl = testingHelper.prepareTestData(6140, prerollAudioUrl, this);
				mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>() {
					@Override
					public void onTimeout(SocketTimeoutException e) {
						log("Requesting pre-roll - onTimeout");
						synchronized (AudioServiceController.this) {
							if (requestId != getCurrentRequestId()) {
								return;
							}

							log_e("Preroll audio url timout" + e);
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									stateController.setPreRollAudioState(3);
									runNextPlay();
								}
							});
						}
					}

					@Override
					public void onReady(PrerollAudio data) {
						log("Requesting pre-roll - onReady");
						synchronized (AudioServiceController.this) {
							if (requestId != getCurrentRequestId()) {
								log("requestId != getCurrentRequestId(). requestId=" + requestId
										+ ", getCurrentRequestId=" + getCurrentRequestId());
								return;
							}

							if (data != null) {
								log("received pre roll audio: " + data);
								preRollAudioData = data;
								// The reply's interval is in seconds. Multiplying by 1000L gives
								// milliseconds as a long. Example: 300 becomes 300000.
								stateController.setUpdateIntervalForPreRollAudio(data.getAudioInterval() * 1000L);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(2);
										log("Requesting pre-roll - ready - call play");
										runNextPlay();
									}
								});
							} else {
								log("Pre roll audio: receive null");
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							}
						}
					}

					@Override
					public void onError(Exception exception) {
						log("Requesting pre-roll - onError");
						synchronized (AudioServiceController.this) {
							log_e("Preroll audio url error" + exception);
							// Unlike the timeout path, a stale error is still logged before it is
							// dropped.
							if (requestId == getCurrentRequestId()) {
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							} else {
								log_e("Preroll audio url error and requests not equals! requestId=" + requestId
										+ ", getCurrentRequestId=" + getCurrentRequestId());
							}
						}
					}
				});
			}
		} else {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					log("Requesting pre-roll - url is empty, call play");
					stateController.setPreRollAudioState(6);
					runNextPlay();
				}
			});
		}
	}

	private void playStreamPreRollAudio() {
		log("Play pre roll");
		// Without ad data or a facade, the ad is marked skipped (6) and playRadio posts another
		// runNextPlay, which then passes the ad step.
		if (mediaServiceFacade == null || preRollAudioData == null) {
			log("Play pre roll: no pre roll data or service is null - call finish pre roll");
			stateController.setPreRollAudioState(6);
			playRadio();
		} else {
			if (StringUtils.isNotEmpty(preRollAudioData.getAudioUrl())) {
				log("play pre roll url: " + preRollAudioData.getAudioUrl());
				// State 4 marks the ad as playing, so checkPreRoll keeps runNextPlay waiting until
				// the state changes, as onPreRollAudioFinished does.
				stateController.setPreRollAudioState(4);
				// Live stations hand the stream URLs to the service before the ad starts. The ad
				// itself plays in context 2.
				if (stationType == 0) {
					mediaServiceFacade.prepareStream(streamUrlList);
				}
				mediaServiceFacade.playNative(defaultPlayContext, preRollAudioData.getAudioUrl(),
						0, 2, true);
				// Each ad play pings the next tracking URL in round-robin order.
				callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
			} else {
				log("play pre roll url is null - finish");
				stateController.setPreRollAudioState(6);
				playRadio();
			}
		}
	}

	public void resetStartSequence() {
		log("resetStartSequence");
		stateController.clearOnResume();
	}

	public void onPreRollAudioFinished(long lastRequestTime, boolean playRadioAfterThis, boolean runNextPlay, boolean isFinishSuccess) {
		log("onPreRollAudioFinished, will call next: " + playRadioAfterThis + ", will runNext: " + runNextPlay);
		// A negative time keeps the previously saved request time, so the ad interval keeps
		// counting from the earlier request.
		if (lastRequestTime >= 0) {
			log("onPreRollAudioFinished: save time (" + lastRequestTime + ")");
			stateController.setLastRequestPreRollAudioTime(lastRequestTime);
		} else {
			log("onPreRollAudioFinished: don`t save time >= 0 = " + lastRequestTime);
		}

		// Success returns the ad to state 0, which lets a later runNextPlay request a new ad once
		// isItTimeToPreRollVIdeo allows it. Failure marks it 6, which checkPreRoll passes over.
		if (isFinishSuccess) {
			stateController.setPreRollAudioState(0);
		} else {
			stateController.setPreRollAudioState(6);
		}


		// playRadio posts runNextPlay to the main thread and skips it in TV mode; the runNextPlay
		// flag instead runs it immediately.
		if (playRadioAfterThis) {
			playRadio();
		}

		if (runNextPlay) {
			this.runNextPlay();
		}
	}

	public void onBreakingNewsFinishPlaying(long lastRequestTime, boolean playRadioAfterThis, boolean runNextPlay) {
		// Drops the finished news so that the UI timer and playBreakingNews find nothing left.
		// Then it tells metadata listeners that news ended and marks the news step 6, so
		// runNextPlay moves on.
		breakingNews = null;
		log("onBreakingNewsFinishPlaying, will call next: " + playRadioAfterThis + ", will runNext: " + runNextPlay);
		if (lastRequestTime >= 0) {
			log("onBreakingNewsFinishPlaying: save time (" + lastRequestTime + ")");
			stateController.setLastRequestBreakingNewsTime(lastRequestTime);
		} else {
			log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + lastRequestTime);
		}

		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

		stateController.setBreakingNewsState(6);
		if (playRadioAfterThis) {
			playRadio();
		}

		if (runNextPlay) {
			this.runNextPlay();
		}
	}

	/**
	 * Fire-and-forget tracking ping on its own thread. A non-200 response is only logged. Each
	 * ping gets its own connection manager, since closing the client shuts its manager down.
	 */
	private void callPrerollTrackUrl(final String url) {
		// An empty or null URL sends nothing.
		if (StringUtils.isNotEmpty(url)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Socket timeout is 30 s and connect timeout is 20 s; redirects are
						// followed under the lax redirect strategy.
						CloseableHttpClient httpclient = HttpClientBuilder.create()
								.setConnectionManager(new BasicHttpClientConnectionManager())
								.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(20000).
										setRedirectsEnabled(true).build()).setRedirectStrategy(new LaxRedirectStrategy()).build();
						HttpGet get = new HttpGet(url);
						CloseableHttpResponse response = httpclient.execute(get);
						// A missing status line counts as failure; only status 200 counts as
						// success.
						if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
							log_e("callPrerollTrackUrl status != 200");
						}
						httpclient.close();
					} catch (Exception e) {
						log_e("callPrerollTrackUrl  error", e);
					}
				}
			}).start();
		}
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	public Object storeCurrent() {
		// Requires a facade, so call it before dispose. Contexts 0, 2 and 4 are all recorded as
		// stream, so a restore restarts the live sequence rather than the ad or news item. Episode
		// contexts keep the URL, pre-roll URL and id. Weather keeps the live state and listener
		// objects by reference. Other contexts, such as 7 and 8, set no flag and restore as
		// unknown.
		int context = mediaServiceFacade.getContext();
		int state = mediaServiceFacade.getState();
		log("StoreCurrent, context :" + context + ", state:" + state);
		StoreData params = new StoreData();
		// Buffering counts as playing, so a restart during buffering resumes playback.
		params.isPlaying = (state == 2 || state == 1);
		params.currentPlayingItemId = -1;

		params.weatherState = new WeatherState();

		params.podcastUrl = null;
		params.episodePrerollUrl = null;
		params.podcastId = null;
		switch (context) {
			case 0:
				params.isStream = true;
				break;
			case 2:
				params.isStream = true;
				break;
			case 1:
				params.isPodcast = true;
				params.podcastUrl = episodeInfo.getEpisodeUrl();
				params.episodePrerollUrl = episodeInfo.getPrerollUrl();
				params.podcastId = episodeInfo.getEpisodeId();
				break;
			case 6:
				params.isWeather = true;
				params.weatherState = this.weatherState;
				params.weatherAudioListener = this.weatherAudioListener;
				break;
			case 9:
				params.isPodcastApp = true;
				params.podcastUrl = episodeInfo.getEpisodeUrl();
				params.episodePrerollUrl = episodeInfo.getPrerollUrl();
				params.podcastId = episodeInfo.getEpisodeId();
				break;
			case 4:
				params.isStream = true;
				break;
		}
		return params;
	}

	/**
	 * Opaque snapshot that storeCurrent returns as Object and restoreCurrent takes back.
	 * trafficHelper and the weather listener hold it in between.
	 */
	private class StoreData {
		private int serviceContext;
		private int serviceState;
		private boolean isPlaying = false;
		private boolean isStream = false;
		private boolean isCurrentPlaying = false;
		private boolean isPodcast = false;
		private boolean isPodcastApp = false;
		private boolean isWeather = false;
		private int currentPlayingItemId = -1;

		private WeatherAudioListener weatherAudioListener = null;
		private WeatherState weatherState = null;

		private String podcastUrl = null;
		private String podcastId = null;
		private String episodePrerollUrl = null;
	}

	public void restoreCurrent(Object storeObj) {
		// Anything that isn't a StoreData, including null, is ignored.
		if (storeObj == null || !(storeObj instanceof StoreData)) {
			log("Restore Current: restore data is null.");
			return;
		}
		StoreData data = (StoreData) storeObj;
		log("RestoreCurrent, state:" + data.serviceState + ", context:" + data.serviceContext);
		// A playing snapshot restarts playback. Episodes go through playEpisode(false), which
		// requests their pre-roll again because the request state was reset. Streams go through
		// playRadio and the full start sequence. Weather plays its next step.
		if (data.isPlaying) {
			if (data.isPodcast) {
				log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.playContext = 1;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
				playEpisode(false);
			} else if (data.isPodcastApp) {
				log("Restore Current: start PodcastApp (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.playContext = 9;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
				playEpisode(false);
			} else if (data.isStream) {
				log("Restore Current: start Radio.");
				playRadio();
			} else if (data.isWeather) {
				log("Restore Current: start Weather audio.");
				weatherAudioListener = data.weatherAudioListener;
				weatherState = data.weatherState;
				playNextWeatherAudio();
			} else {
				log("Restore Current: can`t restore, unknown play state, state:" + data.serviceState + ", context:" + data.serviceContext);
			}
		} else {
			// A stopped snapshot only puts the episode data back or advances the weather state,
			// without starting audio. A stopped podcast-app or stream snapshot is logged as
			// unknown.
			log("Restore Current: audio was stopped.");
			if (data.isPodcast) {
				log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
				episodeInfo.episodeUrl = data.podcastUrl;
				episodeInfo.prerollAudio = null;
				episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
				episodeInfo.prerollUrl = data.episodePrerollUrl;
				episodeInfo.episodeId = data.podcastId;
			} else if (data.isWeather) {
				log("Restore Current: start Weather audio.");
				weatherAudioListener = data.weatherAudioListener;
				weatherState = data.weatherState;
				weatherState.next(0);
			} else {
				log("Restore Current: can`t restore, unknown play state, state:" + data.serviceState + ", context:" + data.serviceContext);
			}
		}
	}

	/**
	 * Начать погодную последовательность. Вызвать подготвку смены типа воспроизведения.
	 */
	public void startWeatherAudio(String nameCity, WeatherAudioListener weatherAudioListener) {
		// The listener is stored before the request, so the four callbacks, which run later,
		// report to it. On success the weather sequence restarts. If the sequence is finished at
		// once, that is reported as a service error. Otherwise the current audio state is handed
		// to the listener and the first weather clip plays in context 6.
		this.weatherAudioListener = weatherAudioListener;
		weatherHelper.requestWeatherAudio(appContext, nameCity, handlerWrapper, new RunnableWithParams<Integer>() {
			@Override
			public void run() {
				AudioServiceController.this.weatherAudioListener.onFailReceiveLocation(getParam());
			}
		}, new Runnable() {
			@Override
			public void run() {
				AudioServiceController.this.weatherAudioListener.onFailReceiveWeather();
			}
		}, new RunnableWithParams<String>() {
			@Override
			public void run() {
				AudioServiceController.this.weatherAudioListener.onErrorFromService(getParam());
			}
		}, new RunnableWithParams<WeatherHelper.WeatherDataHolder>() {
			@Override
			public void run() {
				weatherState.reset();
				weatherState.setWeather(getParam().weather);
				weatherState.prerollAudio = getParam().prerollAudio;
				weatherState.next(0);

				if (weatherState.finished) {
					AudioServiceController.this.weatherAudioListener.onErrorFromService("Fail to start weather sequence");
				} else {
					//Save last audio state
					Object lastState = storeCurrent();
					AudioServiceController.this.weatherAudioListener.setStoredAudioServiceState(lastState);
					playNextWeatherAudio();
				}
			}
		});
	}

	private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;

	/**
	 * Play alarm intro
	 */
	public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
		// The intro plays in context 7. An empty intro URL skips playback and reports an error to
		// the listener immediately. Live stations hand the stream URLs to the service first.
		String voiceAlarmIntroUrl = alarmIntroHelper.getAlarmIntroUrl(appContext);
		this.alarmIntroListener = listener;
		if (!TextUtils.isEmpty(voiceAlarmIntroUrl)) {
			if (stationType == 0) {
				mediaServiceFacade.prepareStream(streamUrlList);
			}
			mediaServiceFacade.playNative("", voiceAlarmIntroUrl, 0, 7, false);
		} else {
			continueAlarmIntro(true);
		}
	}

	/**
	 * Следующий шаг последовательности погоды.
	 */
	public void playNextWeatherAudio() {
		// Advances the weather sequence until a step yields a playable URL. An empty URL advances
		// again with a different step argument, and the loop retries. The loop ends when a clip
		// starts, no steps remain, or the sequence finishes. If nothing started, the listener
		// receives onAudioStopped.
		boolean success;
		boolean moreSteps = false;

		do {
			success = false;
			moreSteps = weatherState.next(1);
			if (!weatherState.finished) {
				if (moreSteps) {
					String urlToPlay = weatherState.currentUrl();
					if (!TextUtils.isEmpty(urlToPlay)) {
						mediaServiceFacade.playNative("", urlToPlay, 0, 6, false);
						success = true;
					} else {
						moreSteps = weatherState.next(4);
					}
				}
			} else {
				break;
			}
		} while (!success && moreSteps && !weatherState.finished);

		//No more steps - call on finish listener
		if (!success) {
			weatherAudioListener.onAudioStopped();
		}
	}

	public void continueAlarmIntro(boolean error) {
		// Reports the intro result to the listener given to playPlarmIntro. Without a listener,
		// the result is only logged.
		if (alarmIntroListener != null) {
			if (error) {
				alarmIntroListener.onError();
			} else {
				alarmIntroListener.onComplete();
			}
		} else {
			log_e("Alarm intro : onAlarmIntroFinished is null");
		}
	}

	/**
	 * Остановить погоды Аудио
	 */
	public void stopWeatherAudio() {
		//Cancel weather loading request and stop playing audio
		if (isWeatherAudioPlay()) {
			// Paused weather audio fails isWeatherAudioPlay and is left as it is.
			weatherHelper.incrementRequestCounter();
			mediaServiceFacade.stopNative(0, false);
		}
	}

	public void stopAlarmIntro() {
		// Stops only while the intro (context 7) is playing or buffering.
		if (isAlarmIntoPlay()) {
			mediaServiceFacade.stopNative(0, false);
		}
	}

	public void playRadio() {
		// Posting defers the start sequence to the main thread until after the caller returns. In
		// TV mode nothing starts.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				if (!uiManager.isTvMode()) {
					runNextPlay();
				}
			}
		});
	}

	public void callEpisodePlay() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// With seekToBegin false, a context-9 episode resumes from lastPodcastAppPosition.
				playEpisode(false);
			}
		});
	}

	private boolean checkOrStartBreakingNews() {
		// Returns true when runNextPlay must stop and wait for news. In state 0 the interval is
		// checked: when news is due, the state moves to 1, the request starts and the method
		// returns true; otherwise it returns false. State 2 starts playback and state 4 waits,
		// both returning true. States 1 (request pending), 3 (failed, turned into 6) and 6 (done)
		// return false, so runNextPlay goes on to the ad step.
		boolean playBreakingNews = false;
		switch (stateController.getBreakingNewsState()) {
			case 0:
				//do request of news
				log("Action: not requested news");
				setBreakingNewsPlaying(false);
				if (stateController.isItTimeToBreakingNews()) {
					log("Action: request news times: ( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime())
							+ " ), delay = " + stateController.getRequestIntervalForBreakingNews());
					stateController.setBreakingNewsState(1);
					loadnAndStartBreakingNews();
					playBreakingNews = true;
				} else {
					log("Action: need`t request news - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime())
							+ " ), delay = " + stateController.getRequestIntervalForBreakingNews());
				}
				break;
			case 1:
				log("Action: news in process");
				break;
			case 2:
				playBreakingNews = true;
				log("Action: news received - play news");
				playBreakingNews();
				break;
			case 4:
				playBreakingNews = true;
				log("Action: news playing");
				break;
			case 3:
				log("Action: fail to receive news");
				playBreakingNews = false;
				stateController.setBreakingNewsState(6);
				break;
			case 6:
				//Нет новостей или были ошибки по запросам.
				//Помечен как "пропуск".
				playBreakingNews = false;
				log("Action: finish with news");
				break;
		}
		log("NextPlay: Breaking news - ok");
		return playBreakingNews;
	}

	private boolean checkPreRoll() {
		// Same pattern for the audio ad. State 0 requests the ad when isItTimeToPreRollVIdeo
		// allows and returns true. State 2 starts the ad and state 4 waits, both returning true.
		// States 1, 3 (turned into 6) and 6 return false, and state 6 also unlocks the podcast-app
		// player for the ad.
		boolean playPreRoll = false;
		log("NextPlay: Pre roll audio");
		switch (stateController.getPreRollAudioState()) {
			case 0:
				log("Action: audio ad - not requested");
				if (stateController.isItTimeToPreRollVIdeo()) {
					log("Action: audio ad - request times( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime())
							+ " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
					stateController.setPreRollAudioState(1);
					requestPreRollAudio();
					playPreRoll = true;
				} else {
					log("Action: need`t ad audio - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime())
							+ " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
				}
				break;
			case 1:
				log("Action: audio ad - in process");
				break;
			case 2:
				log("Action: audio ad - received - play");
				//Получены данные URL аудио
				playStreamPreRollAudio();
				playPreRoll = true;
				break;
			case 4:
				log("Action: audio ad is playing");
				playPreRoll = true;
				break;
			case 3:
				log("Action: audio ad - fail to receive");
				stateController.setPreRollAudioState(6);
				break;
			case 6:
				//Помечен как "пропуск"
				log("Action: audio ad - finished");
				playPreRoll = false;
				updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_AUDIO);
				break;
		}
		return playPreRoll;
	}

	private void startLive() {

		// Empty or missing stream URLs stop both native and stream playback and broadcast the
		// error-notify action, which mediaServiceReceiver turns into a toast and the radio error
		// UI. Otherwise play starts with a copy of the list once the service is ready.
		if (streamUrlList == null) {
			log("runNextPlay: streamUrlList == null");
		} else {
			log("runNextPlay: streamUrlList.size() = " + streamUrlList.size());
		}

		if (streamUrlList != null && !streamUrlList.isEmpty()) {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						if (mediaServiceFacade == null) {
							log("NextPlay: can`t start stream - facade == null");
						} else {
							log("NextPlay: START PLAY STREAM");
							// A copy is passed, so later changes to streamUrlList don't reach the
							// service.
							ArrayList<String> list = new ArrayList<>(streamUrlList.size());
							list.addAll(streamUrlList);
							mediaServiceFacade.play(list, 0, true);
							NotificationPlayer.saveLastPlayerType(appContext, 0);
						}
					}
				}, handlerWrapper);
			}
		} else {
			log("Radio url is mepty!");
			updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop();
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(
					new Intent("com.mirabex.tunekast3.errorNotifyStop"));
		}
	}

	private void startPodcastApp() {

		// Needs slider items; without them it stops, like the empty case in startLive. When the
		// service is ready and is not already in context 9, or has no episode URL, the current
		// episode is stopped and playback starts from podcastPlayerGetFirstItemToPlay, which
		// resumes the saved episode when needed. Otherwise the current episode is played again
		// through playEpisode.
		if (sliderMaster == null) {
			log("runNextPlay: sliderMaster == null");
		} else {
			log("runNextPlay: sliderMaster.size() = " + sliderMaster.getSliderMasterItems().size());
		}

		if (sliderMaster != null && sliderMaster.getSliderMasterItems().size() > 0) {
			if (mediaServiceFacade != null) {
				log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
				mediaServiceFacade.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						if ((getRawAudioServiceContext() != 9
								|| TextUtils.isEmpty(episodeInfo.getEpisodeUrl()))) {
							stopEpisode();
							DownloadItem downloadItem = podcastPlayerGetFirstItemToPlay();
							NotificationPlayer.saveLastPlayerType(appContext, 9);
							NotificationPlayer.saveLastPlayerPodcast(appContext, downloadItem);
							playDownloadItem(downloadItem, null, 9, false);
						} else {
							NotificationPlayer.saveLastPlayerType(appContext, 9);
							NotificationPlayer.saveLastPlayerPodcast(appContext, currentEpisode);
							playEpisode(false);
						}
					}
				}, handlerWrapper);
			}
		} else {
			log("Podcasts url is mepty!");
			updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
			mediaServiceFacade.stopNative(false);
			mediaServiceFacade.stop(false);
			nielsenHelper.stop();
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(
					new Intent("com.mirabex.tunekast3.errorNotifyStop"));

		}
	}

	/**
	 * Запустить следующий этап воспроизведения:
	 * экстренные новости, затем аудио реклама при необходимости, затем эфир или подкасты.
	 */
	public void runNextPlay() {

		// Each call advances one step and returns. The news and ad steps finish asynchronously and
		// call back into runNextPlay, so the method is re-entered until it reaches the live or
		// podcast step. The before-action listener can veto the whole pass.
		log("--NextPlay--");
		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_STREAM)) {
			log("Action was canceled: play stream");
			return;
		}

		//Check and load breaking news
		if (checkOrStartBreakingNews()) {
			return;
		} else {
			log("NextPlay: breaking news - WAS");
		}

		//Pre roll audio is checked only if ad video wasn't displayed or news were already played
		boolean adPlayedAndNewsPlayed = stateController.isAdVideoDisplayed() && stateController.isBreakingNewsPlayed();
		boolean needAudioAd = !stateController.isAdVideoDisplayed();
		StationLoaderHelper.isFirstStart(appContext);

		// The ad step runs only when no ad video was shown, or when both an ad video and the news
		// were played. The && short-circuits, so otherwise checkPreRoll isn't called and no ad is
		// requested. Example: if an ad video was shown but no news was played, the pass goes
		// straight to live.
		boolean playPreRoll = (adPlayedAndNewsPlayed || needAudioAd) && checkPreRoll();

		if (playPreRoll) {
			log("NextPlay: Pre roll audio - not used!");
			return;
		} else {
			log("NextPlay: Pre roll audio - was");
		}

		//Play Live
		if (mediaServiceFacade != null) {
			log("Action: play radio or podcasts!");
			// Type 0 plays the stream list; every other type plays the slider podcast list.
			if (stationType == 0) {
				startLive();
			} else {
				startPodcastApp();
			}
		}
	}

	public static String sliderIdToPodcastSliderId(SliderMasterItem sliderItem) {
		// Example: cell id 42 gives slider42. Without a cell id, the URL-encoded audio URL is
		// used, so the same URL always yields the same id.
		if (TextUtils.isEmpty(sliderItem.getSliderCellId())) {
			return "slider" + URLEncoder.encode(sliderItem.getCellAtnUrl());
		} else {
			return "slider" + sliderItem.getSliderCellId();
		}
	}

	public static String podcastSliderIdToSliderId(String downloadeItemId) {
		// Drops the first six characters, the length of the prefix, without checking them, so the
		// input must be at least that long.
		return downloadeItemId.substring("slider".length());
	}

	/**
	 * Создайте список подкастов из данных слайдера.
	 * Create a list of podcasts from slider data.
	 *
	 * @param idToStart : идентификатор эпизода, с которого следует начинать.
	 *                  Identifier of episode from which should start.
	 *                  null - from begin list.
	 * @return {@link DownloadItem} : item with idToStart, or the first item if it isn't found.
	 */
	private DownloadItem createPodcastListFromSlider(String idToStart) {
		// Clears the playlist and rebuilds only the candidate list, from slider cells whose type
		// is audio (case-insensitive); candidates reach the playlist on the next playEpisode.
		// Example with cells A, B and C: id B returns B, an unknown id returns A, and null returns
		// A. With no audio cells it returns null. sliderMaster must be set.
		clearEpisodesPlaylist();
		boolean itStartId = !TextUtils.isEmpty(idToStart);
		synchronized (episodesPlaylistCandidate) {
			episodesPlaylistCandidate.clear();
			DownloadItem firstPlay = null;
			DownloadItem lastPlay = null;
			for (SliderMasterItem sliderItem : this.sliderMaster.getSliderMasterItems()) {
				if ("audio".equalsIgnoreCase(sliderItem.getCellAtnType())) {
					DownloadItem downloadItem = sliderItemToDownloadItem(sliderItem);

					episodesPlaylistCandidate.add(downloadItem);

					// lastPlay holds the first candidate seen, which is the fallback when
					// idToStart is never matched.
					if (firstPlay == null) {
						if (itStartId) {
							if (lastPlay == null) {
								lastPlay = downloadItem;
							}

							if (idToStart.equalsIgnoreCase(downloadItem.getId())) {
								itStartId = false;
								firstPlay = downloadItem;
							}
						} else {
							firstPlay = downloadItem;
						}
					}
				}
			}

			return firstPlay != null ? firstPlay : lastPlay;
		}
	}

	private void loadnAndStartBreakingNews() {
		log("loadnAndStartBreakingNews");
		// Uses the same request-id protocol as the ad request: replies are dropped unless still
		// current. Posts to the main thread then either store the news and set state 2, or set
		// state 3, before re-entering runNextPlay. Without a URL the step is marked failed, and
		// playRadio posts a pass that turns 3 into 6.
		if (StringUtils.isNotEmpty(breakingNewsUrl)) {
			log("breakign news url:" + breakingNewsUrl);
			updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {
					@Override
					public void onReady(BreakingNews data) {
						log("receive breaking news: " + data);
						synchronized (AudioServiceController.this) {
							if (requestId != getCurrentRequestId()) {
								return;
							}
							if (data != null) {
								breakingNews = data;
								// Converts the interval from seconds to milliseconds with int
								// arithmetic; for example, 600 becomes 600000. Resetting
								// currentBreakingNews makes playback start at the first item.
								stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000);
								currentBreakingNews = 0;
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										log("receive breaking news: call next play");
										stateController.setBreakingNewsState(2);
										runNextPlay();
									}
								});
							} else {
								log_e("Breaking news: receive null");
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										runNextPlay();
									}
								});
							}
						}
					}
				};
				mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>() {
					@Override
					public void onTimeout(SocketTimeoutException e) {
						log_e("Breaking news url timout " + e);
						synchronized (AudioServiceController.this) {
							if (requestId != getCurrentRequestId()) {
								return;
							}

							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									stateController.setBreakingNewsState(3);
									runNextPlay();
								}
							});
						}
					}

					@Override
					public void onReady(BreakingNews data) {
						// Delegates so that the success path lives in one place.
						readyBreakingNews.onReady(data);
					}

					@Override
					public void onError(Exception exception) {
						log_e("Breaking news url error " + exception);
						synchronized (AudioServiceController.this) {
							if (requestId != getCurrentRequestId()) {
								return;
							}
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									stateController.setBreakingNewsState(3);
									runNextPlay();
								}
							});
						}
					}
				});
			}
		} else {
			log("breaking news url is null");
			stateController.setBreakingNewsState(3);
			playRadio();
		}
	}

	public void setBreakingNewsPlaying(boolean playedBreakingNews) {
		// Stored in StateController; runNextPlay reads it through isBreakingNewsPlayed when
		// deciding the ad step.
		stateController.setBreakingNewsPlayed(playedBreakingNews);
	}

	/**
	 * Воспроизведение экстренных новостей
	 */
	public void playBreakingNews() {
		// Each call plays the next news item that has an audio URL, in context 4, and leaves
		// currentBreakingNews past that item, so calling again continues the list. Example: items
		// 0 and 2 have audio and item 1 doesn't. The first call plays 0 (index becomes 1), the
		// second skips 1 and plays 2 (index becomes 3), and the third finds nothing and finishes
		// the news.
		log("playBreakingNews");
		if (mediaServiceFacade != null) {
			stateController.setBreakingNewsState(4);
			boolean renewedAudioUrl = false;
			BreakingNewsItem breakingNewsItem = null;
			boolean endLoop = false;
			while (!endLoop) {
				if (breakingNews == null || currentBreakingNews >= breakingNews.itemsCount()) {
					endLoop = true;
				} else {
					breakingNewsItem = breakingNews.itemAt(currentBreakingNews);
					if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
						log("play breaking news item: " + breakingNewsItem.getAudioUrl());
						// Live stations hand the stream URLs to the service before the news item
						// plays.
						if (stationType == 0) {
							mediaServiceFacade.prepareStream(streamUrlList);
						}
						mediaServiceFacade.playNative(defaultPlayContext, breakingNewsItem.getAudioUrl(), 0, 4, true);
						// Metadata listeners receive the item's JSON along with the breaking-news
						// intent type.
						Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
						intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
						intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(appContext));
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
						endLoop = true;
						renewedAudioUrl = true;
					}
				}
				currentBreakingNews++;
			}
			if (renewedAudioUrl) {
				// currentBreakingNews - 1 is the item that just started.
				log("Play breaking news index=" + (currentBreakingNews - 1) + ", audio url=" + breakingNewsItem.getAudioUrl());
			} else {
				// Without news, the saved request time stays as it was (-1 is passed). After a
				// played list, the finish time is stored so the interval counts from now. Both
				// paths then re-enter runNextPlay.
				if (breakingNews == null) {
					log("no breaking news");
					onBreakingNewsFinishPlaying(-1, false, true);
				} else {
					onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
				}
			}
		}
	}

	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		// Replaces any running timer. Every second it posts to the main thread and rebroadcasts
		// the item at currentBreakingNews - 1, the one playBreakingNews started. Once news
		// processing stops, the timer cancels itself, but that last tick still sends if the item
		// is valid.
		log("startTimerForPeriodicallyBreakingNewsUIUpdate");
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");
		timerForPeriodicallyBreakingNewsUIUpdate = new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
		timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						log("updating breaking news UI");

						if (stateController != null && !stateController.isProcessingBreakingNews()) {
							log("currently not breaking news - stopping timer");
							stopTimerForPeriodicallyBreakingNewsUIUpdate();
						}

						BreakingNewsItem breakingNewsItem = null;
						if (breakingNews == null ||
								breakingNews.itemsCount() <= (currentBreakingNews - 1) ||
								(currentBreakingNews - 1) < 0) {
							log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
						} else {
							breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
						}
						if (breakingNewsItem == null || TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
							log("breakingNewsItem = null or item.audioUrl is empty");
						} else {
							Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
							intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
							intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(getAppContext()));
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
							log("sending breaking news update UI");
						}
					}
				});
			}
		}, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}

	public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		// Does nothing when no timer is running; cancel stops future runs of the task.
		log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
		if (timerForPeriodicallyBreakingNewsUIUpdate != null) {
			timerForPeriodicallyBreakingNewsUIUpdate.cancel();
			timerForPeriodicallyBreakingNewsUIUpdate = null;
			log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
		}
	}

	/**
	 * Приостановить радио
	 */
	public void pauseRadio() {
		log("pauseRadio");
		// While a news or ad step is being processed, the request id is reset so replies still in
		// flight are dropped, and native playback stops. Radio playing in the ad or news context
		// is paused, and a playing news or ad step is marked done (6). The plain stream is stopped
		// and the start sequence is reset.
		if ((stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio())) {
			log("stopping (episode / radio / ad) radio.");
			resetCurrentRequestId();
			updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
			streamInterrupt = false;
			mediaServiceFacade.stopNative(0, false);
		} else if (mediaServiceFacade != null && isRadioPlaying()) {
			log("pauseRadio: radio is playing");
			if (isPlayingNotRadio()) {
				log("pauseRadio: radio not stopping.");
				mediaServiceFacade.pauseNative(false);
				if (stateController.getBreakingNewsState() == 4) {
					stateController.setBreakingNewsState(6);
				}

				if (stateController.getPreRollAudioState() == 4) {
					stateController.setPreRollAudioState(6);
				}
			} else {
				stateController.clearOnResume();
				mediaServiceFacade.stop(0, false);
			}
		}
	}

	/**
	 * Получить текущее состояние запроса пре-ролла эпизода.
	 */
	public int getEpisodePreRollState() {
		// Current pre-roll state of episodeInfo, one of the PREROLL_ constants.
		return episodeInfo.getPrerollRequest();
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	public boolean isEpisodeAdComplete() {
		// ERROR counts as complete, because the episode then goes ahead without its ad.
		int state = episodeInfo.getPrerollRequest();
		return state == EpisodeInfo.PREROLL_REQUEST_COMPLETE || state == EpisodeInfo.PREROLL_REQUEST_ERROR;
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	public void playEpisode(final boolean seekToBegin) {
		// Re-entrant state machine: each call acts on the current pre-roll state, and async
		// replies post another playEpisode. With a pre-roll URL, NOT_REQUESTED stops the current
		// audio and requests the ad (PROCESS). The reply sets SUCCESS or ERROR and calls back.
		// SUCCESS plays the ad and sets STARTED, and the next call in STARTED plays the episode. A
		// resume skips all of this.
		if (!checkBeforeAction(BeforeActionsListener.ACTION_PLAY_PODCAST)) {
			log("Action was canceled: play episode");
			return;
		}

		log("playEpisode");
		if (StringUtils.isNotEmpty(episodeInfo.getEpisodeUrl())) {
			log("playEpisode: url = " + episodeInfo.getEpisodeUrl());
			if (mediaServiceFacade != null) {
				stateController.clearOnResume();
				boolean startPreroll = episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_NOT_REQUESTED;
				// Resume is used only when the service holds this episode id, the service is
				// paused, and the pre-roll was already handled. A fresh changeEpisodeUrl always
				// forces the full path.
				if (isEpisodeSame() && isPaused() && !startPreroll) {
					log("playEpisode: resume native");
					mediaServiceFacade.resumeNative(false);
				} else {
					// Pending candidates join the playlist now; ids already present are skipped.
					synchronized (episodesPlaylistCandidate) {
						if (episodesPlaylistCandidate.size() > 0) {
							addEpisodesToPlayList(episodesPlaylistCandidate);
							episodesPlaylistCandidate.clear();
						}
					}
					switch (episodeInfo.getPrerollRequest()) {
						case EpisodeInfo.PREROLL_NOT_REQUESTED:
							String requestPrerollUrl = episodeInfo.getPrerollUrl();

							// Whatever is playing stops before the ad request. The radio path also
							// stops nielsenHelper, and a previous context-1 episode stops
							// natively.
							if (isRadioPlaying()) {
								mediaServiceFacade.stop(2, false);
								nielsenHelper.stop();
							} else if (mediaServiceFacade.getContext() == 1) {
								mediaServiceFacade.stopNative(2, false);
							}
							// The episode id is stored in the service here, and isEpisodeSame
							// later compares it with episodeInfo.
							mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.LOCK_FOR_PREROLL_AUDIO);

							// No ad URL: mark COMPLETE and post another call, which plays the
							// episode.
							if (TextUtils.isEmpty(requestPrerollUrl)) {
								log("playEpisode: request preroll fail - url is null, start episode audio");
								episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										playEpisode(seekToBegin);
									}
								});
							} else {
								episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
								prerollAudioHelper.requestPrerollAudio(requestPrerollUrl, handlerWrapper,
										new Runnable() {
											@Override
											public void run() {
												log("playEpisode: request preroll fail, start episode audio");
												episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);
												handlerWrapper.post(new Runnable() {
													@Override
													public void run() {
														playEpisode(seekToBegin);
													}
												});
											}
										}, new RunnableWithParams<PrerollAudio>() {
											@Override
											public void run() {
												log("playEpisode: receive preroll audio, start preroll");
												episodeInfo.setPrerollAudio(getParam());
												episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
												handlerWrapper.post(new Runnable() {
													@Override
													public void run() {
														playEpisode(seekToBegin);
													}
												});
											}
										});
								updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.START_BUFFERING);
							}
							break;
						case EpisodeInfo.PREROLL_REQUEST_PROCESS:
							// A reply is still pending and will post the next call.
							log("playEpisode: wait for preroll request");
							break;
						case EpisodeInfo.PREROLL_REQUEST_ERROR:
							log("playEpisode: fail, to get preroll - play episode");
							episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
							doPlayEpisode(seekToBegin);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO);
							break;
						case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
							log("playEpisode: received preroll - start preroll");
							episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
							// The ad plays in the episode's own context, not in the stream-ad
							// context 2, and the first non-empty tracking URL is pinged once.
							String preRollAudioUrl = episodeInfo.getPrerollAudio().getAudioUrl();
							if (!TextUtils.isEmpty(preRollAudioUrl)) {
								mediaServiceFacade.playNative("", preRollAudioUrl, 0, episodeInfo.playContext, false);
								String trackUrl = episodeInfo.getPrerollAudio().getFirstNotEmptyTrackingUrl();
								if (!TextUtils.isEmpty(trackUrl)) {
									callPrerollTrackUrl(trackUrl);
								}
							} else {
								log("playEpisode: preroll url empty - play episode");
								episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
								doPlayEpisode(seekToBegin);
								updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
								updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO);
							}
							break;
						// Reached on the call after the ad started. It plays the episode but
						// leaves the state at STARTED and keeps the pre-roll lock in the UI.
						case EpisodeInfo.PREROLL_REQUEST_STARTED:
							log("playEpisode: preroll complete - play preroll");
							doPlayEpisode(seekToBegin);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.LOCK_FOR_PREROLL_AUDIO);
							break;
						case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
							log("playEpisode: preroll complete - play episode");
							doPlayEpisode(seekToBegin);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
							updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_AUDIO);
							break;
					}
				}
			}
		} else {
			log("playEpisode: url is empty!");
		}
	}

	private void doPlayEpisode(boolean seekToBegin) {
		// The history position is used when known; -1 means none and becomes 0. testingHelper may
		// replace episodeInfo. For the podcast app (context 9), seekToBegin forces position 0 and
		// saves it; otherwise playback resumes at lastPodcastAppPosition. The UI is told to move
		// to the slider item, and the position timer starts.
		historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
		int position = historyController.getEpsiodePosition(episodeInfo.getEpisodeId());
		if (position == -1) {
			position = 0;
		}

		episodeInfo = testingHelper.prepareTestData(6130, episodeInfo);
		if (episodeInfo.playContext == 9) {
			if (seekToBegin) {
				position = 0;
				historyController.savePosition(episodeInfo.getEpisodeId(), position);
			} else {
				position = lastPodcastAppPosition;
			}

			//Fast move to current item
			Bundle data = new Bundle();
			data.putString("EXTRA_SLIDER_ID", episodeInfo.episodeId);
			updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.SLIDER_CHANGED, data);
			mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
			startStorePodacstAppPositionTimer();
		} else {
			mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
		}
	}

	public void saveLastEpisodePosition(int position) {
		// -1 means no position, and nothing is saved.
		if (position != -1) {
			historyController.savePositionForCurrentEpisode(position);
		}
	}

	public void pauseEpisode() {
		// Acts only when the service holds this episode: playing pauses and buffering stops.
		// clearOnResume runs whenever a facade exists, even when a different episode is loaded.
		log("pauseEpisode");
		if (mediaServiceFacade != null) {
			if (isEpisodeSame()) {
				log("pauseEpisode: same episode");
				if (isPlaying()) {
					log("pauseEpisode: pause episode");
					mediaServiceFacade.pauseNative(false);
				} else if (isBuffering()) {
					log("pauseEpisode: stop episode");
					mediaServiceFacade.stopNative(false);
				}
			} else {
				log("pauseEpisode: not same episodes");
			}
			stateController.clearOnResume();
		}
	}

	public synchronized void storePodcastAppCurrentPosition(boolean isCallFromTimer) {
		// The episode id is written on every call, but the position is written only when
		// isCallFromTimer is true. commit writes synchronously. Nothing is saved when there is no
		// current episode id.
		lastPodcastAppPosition = mediaServiceFacade.getNativePosition();
		lastPodcastAppEpisodeId = currentEpisode == null ? null : currentEpisode.getId();
		if (!TextUtils.isEmpty(lastPodcastAppEpisodeId)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			editor.putString(SHARED_PODCAST_APP_LAST_ID, lastPodcastAppEpisodeId);
			if (isCallFromTimer) {
				editor.putInt(SHARED_PODCAST_APP_LAST_POSITION, lastPodcastAppPosition);
			}
			editor.commit();
		}
	}

	public void startStorePodacstAppPositionTimer() {
		// Replaces any previous timer. Each second, on the timer thread, it saves the position
		// while context 9 is playing (state 1), skips ticks in other states, and cancels itself
		// once the context leaves 9.
		synchronized (this) {
			stopStorePodacstAppPositionTimer();
			storePodacstAppPositionTimer = new Timer("StorePositionTimer");
			storePodacstAppPositionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					int context = getRawAudioServiceContext();
					int state = getRawAudioServiceState();
					if (context == 9) {
						if (state == 1) {
							storePodcastAppCurrentPosition(true);
						}
					} else {
						stopStorePodacstAppPositionTimer();
					}
				}
			}, STORE_PODCAST_APP_POSITION_PERIOD, STORE_PODCAST_APP_POSITION_PERIOD);
		}
	}

	public void stopStorePodacstAppPositionTimer() {
		synchronized (this) {
			if (storePodacstAppPositionTimer != null) {
				storePodacstAppPositionTimer.cancel();
				storePodacstAppPositionTimer = null;
			}
		}
	}

	public void stopEpisode() {
		log("stopEpisode");
		int state = getRawAudioServiceState();
		// Nothing happens when the service is stopped (state 0) or in a non-episode context. For
		// context 9 the position is saved first and podcastAppNeedRestore is set, so the next
		// podcast start resumes this episode. Both paths clear the episode record while keeping
		// its playContext, and clear the service's episode id so isEpisodeSame becomes false.
		int context = getRawAudioServiceContext();
		if (state != 0) {
			if (context == 1) {
				log("do stop episode");
				mediaServiceFacade.stopNative(0, false);
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");
				stateController.clearOnResume();
			} else if (context == 9) {
				log("do stop podcast app");
				storePodcastAppCurrentPosition(true);
				podcastAppNeedRestore = true;
				mediaServiceFacade.stopNative(0, false);
				changeEpisodeUrl("", "", "", episodeInfo.playContext);
				mediaServiceFacade.setEpisodeAudioUrl("");
				stateController.clearOnResume();
			}
		}
	}

	public boolean isStreamInterrupt() {
		// Set when a video interrupts radio or the podcast app, and cleared by pauseRadio and
		// dispose. isRadioInterrupted returns the same flag.
		return streamInterrupt;
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt;
	}

	public boolean isRadio() {
		return mediaServiceFacade != null ? MediaPlayerService.isRadioContext(mediaServiceFacade.getContext()) : false;
	}

	/**
	 * Проверяет, активно ли сейчас радио.
	 * Возвращается {@code true}, если
	 * <ul>
	 * <li>проигрывается или буферизуется поток, пре-ролл перед потоком или экстренные новости;
	 * <li>идет обработка экстренных новостей;
	 * <li>идет обработка аудио пре-ролла.
	 * </ul>
	 * @return {@code true} if radio active.
	 */
	public boolean isRadioPlaying() {
		if (mediaServiceFacade != null) {
			boolean stream = mediaServiceFacade.getContext() == 0;
			boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
			boolean breakingNews = mediaServiceFacade.getContext() == 4;
			log("========================= isPlaying=" + isPlaying() + " isBuffering=" + isBuffering() +
					" adBeforeStream=" + adBeforeStream + "breakingNews" + breakingNews + " stream=" + stream);
			// Because of the StateController flags, this is true while a news or ad step is being
			// processed, even before any audio starts.
			return ((isPlaying() || isBuffering()) && (adBeforeStream || stream || breakingNews))
					|| stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
		}
		return false;
	}

	public boolean isRadioStopped() {
		if (mediaServiceFacade != null) {
			boolean stream = mediaServiceFacade.getContext() == 0;
			boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
			boolean breakingNews = mediaServiceFacade.getContext() == 4;
			// Paused or stopped in the stream, ad or news context.
			return (isPaused() || isStopped()) && (breakingNews || adBeforeStream || stream);
		}
		return false;
	}

	public boolean isEpisodePlaying() {
		if (mediaServiceFacade != null) {
			// Episode and podcast-app contexts count alike here.
			boolean episode = mediaServiceFacade.getContext() == 1
					|| mediaServiceFacade.getContext() == 9;
			return (isPlaying() || isBuffering()) && episode;
		}
		return false;
	}

	public boolean isEpisodePlayOrPaused() {
		if (mediaServiceFacade != null) {
			boolean episode = mediaServiceFacade.getContext() == 1
					|| mediaServiceFacade.getContext() == 9;
			return (isPlaying() || isBuffering() || isPaused()) && episode;
		}
		return false;
	}

	public boolean isEpisodeStopped() {
		if (mediaServiceFacade != null) {
			boolean episode = mediaServiceFacade.getContext() == 1
					|| mediaServiceFacade.getContext() == 9;
			return (isStopped() || isPaused()) && episode;
		}
		return false;
	}

	public String getEpisodeAudioUrl() {
		return mediaServiceFacade != null ? mediaServiceFacade.getEpisodeAudioUrl() : null;
	}

	public boolean isEpisodeSame() {
		// Compares the episode id that playEpisode stored in the service with episodeInfo's id,
		// ignoring case. An empty value on either side gives false.
		String url = "";
		if (mediaServiceFacade != null) {
			url = mediaServiceFacade.getEpisodeAudioUrl();
		}
		boolean urlsNotEmpty = !TextUtils.isEmpty(episodeInfo.getEpisodeId()) && !TextUtils.isEmpty(url);
		boolean isSame = urlsNotEmpty && episodeInfo.getEpisodeId().equalsIgnoreCase(url);
		return urlsNotEmpty && isSame;
	}

	public String getCurrentServiceUrl() {
		return mediaServiceFacade != null ? mediaServiceFacade.getUrl() : "";
	}

	public int getEpisodeDuration() {
		return mediaServiceFacade != null ? mediaServiceFacade.getNativeDuration() : 0;
	}

	public int getEpisodePosition() {
		return mediaServiceFacade != null ? mediaServiceFacade.getNativePosition() : 0;
	}

	public void seekPlayingPosition(int position) {
		log("Seeking #1 to " + position);
		if (mediaServiceFacade != null) {
			log("Seeking #2 to " + position);
			mediaServiceFacade.seekNative(position);
		}
	}

	public int getMaxVolume() {
		// All volume methods act on the music stream, and the getters return 0 until initialize
		// sets audioManager.
		return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
	}

	public int getVolume() {
		return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
	}

	public void setVolume(int volume) {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	public boolean isWeatherAudioPlay() {
		if (mediaServiceFacade != null) {
			boolean weather = mediaServiceFacade.getContext() == 6;
			return (isPlaying() || isBuffering()) && weather;
		}
		return false;
	}

	public boolean isAlarmIntoPlay() {
		if (mediaServiceFacade != null) {
			boolean alarmIntro = mediaServiceFacade.getContext() == 7;
			return (isPlaying() || isBuffering()) && alarmIntro;
		}
		return false;
	}

	public boolean isWeatherAudioPaused() {
		if (mediaServiceFacade != null) {
			boolean weather = mediaServiceFacade.getContext() == 6;
			return isPaused() && weather;
		}
		return false;
	}

	public static void playClickSound() {
		// Needs initialize to have set audioManager.
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
	}

	public Context getAppContext() {
		return appContext;
	}

	/**
	 * Подготовить будильник
	 */
	public void prepareAlarm(String fileName, final Runnable onPrepareComplete) {
		// Replaces any existing alarm player. The file is looked up in the external alarms folder
		// first; if it is missing there, it is opened from assets under the same name. If the
		// asset can't be opened, the player is released and nothing is prepared. Preparation is
		// asynchronous, and onPrepareComplete runs from the prepared callback.
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.release();
		}
		additionalMediaPLayer = new MediaPlayer();
		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		final String path = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
		File alarmFile = new File(path, fileName);
		AssetFileDescriptor fd = null;
		if (!alarmFile.exists()) {
			try {
				fd = appContext.getAssets().openFd(fileName);
			} catch (IOException e) {
				log_e("prepare alarm : can`t open file from assets.", e);
				additionalMediaPLayer.release();
				additionalMediaPLayer = null;
				return;
			}
		}
		// Plays on the alarm stream, so the alarm volume applies rather than the music volume.
		additionalMediaPLayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		additionalMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				isMediaPlayerPrepeared = true;
				if (onPrepareComplete != null) {
					onPrepareComplete.run();
				}
			}
		});
		additionalMediaPLayer.setLooping(false);
		try {
			if (alarmFile.exists()) {
				additionalMediaPLayer.setDataSource(alarmFile.getPath());
			} else {
				additionalMediaPLayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			additionalMediaPLayer.prepareAsync();
		} catch (Exception e) {
			log_e("prepare alarm : can`t open play from assets.", e);
		} finally {
			// The asset descriptor is closed once setDataSource has been given its file
			// descriptor.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					log_e("prepare alarm : can`t close asset file.", e);
				}
			}
		}
	}

	public void setAlarmVolume(float level) {
		// Scales the alarm stream's maximum volume by level and truncates. Example: maximum 7 at
		// level 0.5 gives 3.
		int alarmVolume = (int) (((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) * level);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
	}

	/**
	 * Воспроизведение сигнала один раз от начала.
	 * Play alarm once.
	 */
	public void playAlarmOnce() {
		// If the player isn't prepared yet, this retries in 200 ms through waitAndRun. A looping
		// player is first switched to one-shot, stopped and re-prepared, then retried. A prepared
		// one-shot player restarts from the beginning.
		isMediaPLayerLoop = false;
		if (isMediaPlayerPrepeared) {
			if (additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(false);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.seekTo(0);
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * Воспроизвести аларм в цикле.
	 * True loop alarm with possibility stop.
	 */
	public void playAlarmLoop() {
		// Mirror of playAlarmOnce: a one-shot player is switched to looping and re-prepared before
		// the retry, and a looping player simply starts.
		isMediaPLayerLoop = true;
		if (isMediaPlayerPrepeared) {
			if (!additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(true);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.start();
			}
		} else {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	/**
	 * Повторная попытка воспроизведения сигнала, пока плеер не подготовлен.
	 */
	private Runnable waitAndRun = new Runnable() {
		// A pending stop ends the retry chain once and clears the flag. Otherwise it retries
		// whichever mode was last requested.
		@Override
		public void run() {
			if (isMediaPlayerStoping) {
				isMediaPlayerStoping = false;
			} else {
				if (isMediaPLayerLoop) {
					playAlarmLoop();
				} else {
					playAlarmOnce();
				}
			}
		}
	};

	public void stopPlayAlarm() {
		// A prepared player is stopped and immediately prepared again, so the next play call can
		// start it. If it isn't prepared, the stopping flag makes the next waitAndRun end the
		// retry loop.
		if (isMediaPlayerPrepeared) {
			isMediaPlayerPrepeared = false;
			if (additionalMediaPLayer != null) {
				additionalMediaPLayer.stop();
				additionalMediaPLayer.prepareAsync();
			}
		} else {
			isMediaPlayerStoping = true;
		}
	}

	/**
	 * Помощник для воспроизведения сводок о трафике.
	 */
	@Inject
	private TrafficHelper trafficHelper;

	/**
	 * Play traffic report.
	 * @param playAll if true - will play all traffic after stop normal audio.
	 * @param trafficId id for report; if it is the current report, the report is played again.
	 * @param reportUrl audio url of the report
	 */
	public void playTraffic(boolean playAll, String trafficId, String reportUrl) {
		// Needs a facade, a traffic id and a report URL. Traffic plays in context 8. If that
		// context is active and the id matches the current report, the report is replayed, after a
		// stop when the service is idle; a different id becomes the current one. From any other
		// context, the current audio is saved into trafficHelper before the report plays.
		if (mediaServiceFacade == null || TextUtils.isEmpty(trafficId) || TextUtils.isEmpty(reportUrl)) {
			return;
		}
		trafficHelper.setPlayAll(playAll);

		int context = mediaServiceFacade.getContext();
		int state = mediaServiceFacade.getState();
		boolean inTrafficMode = context == 8;
		// State 0 is stopped and state 3 is paused.
		boolean notPlaying = state == 0 || state == 3;
		if (inTrafficMode) {
			if (trafficId.equalsIgnoreCase(trafficHelper.getCurrentTrafficId())) {
				if (notPlaying) {
					mediaServiceFacade.stopNative(0, false);
				}
				mediaServiceFacade.playNative("", reportUrl, 0, 8, false);
			} else {
				trafficHelper.setCurrentTrafficId(trafficId);
				mediaServiceFacade.playNative("", reportUrl, 0, 8, false);
			}
		} else {
			Object audioSavedState = storeCurrent();
			trafficHelper.setServiceState(audioSavedState);
			trafficHelper.setCurrentTrafficId(trafficId);
			mediaServiceFacade.playNative("", reportUrl, 0, 8, false);
		}
	}

	public boolean isPlayTraffic() {
		// True in traffic context 8 when the state is neither stopped (0) nor paused (3).
		if (mediaServiceFacade == null) {
			return false;
		}
		int context = mediaServiceFacade.getContext();
		int state = mediaServiceFacade.getState();
		boolean inTrafficMode = context == 8;
		boolean isActive = state == 0 || state == 3;
		return inTrafficMode && !isActive;
	}

	public boolean isPlayTrafficWithId(String trafficId) {
		// Same test, limited to the given report id, compared ignoring case.
		if (mediaServiceFacade == null || TextUtils.isEmpty(trafficId)) {
			return false;
		}
		int context = mediaServiceFacade.getContext();
		int state = mediaServiceFacade.getState();
		boolean inTrafficMode = context == 8;
		boolean isActive = state == 0 || state == 3;

		return inTrafficMode && !isActive && trafficId.equalsIgnoreCase(trafficHelper.getCurrentTrafficId());
	}

	public void stopTraffic(boolean callServiceRestore) {
		// Acts only while a traffic report is playing or buffering. callServiceRestore makes
		// stopNative receive 2 instead of 0 as its first argument.
		if (mediaServiceFacade != null) {
			int context = mediaServiceFacade.getContext();
			int state = mediaServiceFacade.getState();
			boolean inTrafficMode = context == 8;
			boolean isActive = state == 2 || state == 1;
			if (inTrafficMode && isActive) {
				if (callServiceRestore) {
					mediaServiceFacade.stopNative(2, false);
				} else {
					mediaServiceFacade.stopNative(0, false);
				}
			}
		}
	}

	/**
	 * Получить обработчик данных трафика.
	 */
	public TrafficHelper getTrafficHelper() {
		return trafficHelper;
	}

	/**
	 * Текущая громкость музыкального потока в процентах от максимальной.
	 */
	public int getVolumePercent() {
		// Music volume as a whole-number percentage, truncated. Example: 7 of 15 gives 46.
		int result = 0;
		if (audioManager != null) {
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			result = (int) ((volume / maxVolume) * 100);
		}
		return result;
	}

	/**
	 * Подписаться на уведомление готовности медиа-сервиса.
	 */
	public void isReadyAsync(Runnable readyListener, HandlerWrapper handlerWrapper) {
		// Needs a facade. The listener runs once the media service is ready.
		mediaServiceFacade.isReadyAsync(readyListener, handlerWrapper);
	}

	public void shutdownAlarm() {
		// An unprepared player gets the stopping flag so that pending waitAndRun retries end. The
		// player is then released either way.
		if (additionalMediaPLayer != null) {
			if (isMediaPlayerPrepeared) {
				additionalMediaPLayer.stop();
			} else {
				isMediaPlayerStoping = true;
			}
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	public boolean isServiceReady() {
		return mediaServiceFacade.isReady();
	}

	public void setStreamInterrupt(boolean val) {
		streamInterrupt = val;
	}


	public StateController getStateController() {
		return stateController;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public void stopAnyAudio() {
		// Only playing or buffering audio is stopped, using the routine for its context. Episodes
		// pause; stream, ad and news go through pauseRadio; weather stops; the podcast app stops
		// with its position saved; and traffic stops after a new request generator is set. Any
		// other context, such as 7, is only logged.
		int serviceState = getRawAudioServiceState();
		if (serviceState == 2 || serviceState == 1) {
			int serviceContext = getRawAudioServiceContext();
			switch (serviceContext) {
				case 1:
					pauseEpisode();
					break;
				case 2:
				case 4:
				case 0:
					pauseRadio();
					break;
				case 6:
					stopWeatherAudio();
					break;
				case 9:
					stopEpisode();
					break;
				case 8:
					trafficHelper.updateRequestGenerator();
					stopTraffic(false);
					break;
				default:
					log_e("Stop-any-audio, unknown context : " + serviceContext + ", playState : " + serviceState);
			}
		}
	}

	/**
	 * Создание соединения и предварительный буфер
	 */
	public void prepareStream(HandlerWrapper handlerWrapper, final List<String> list) {
		// The list is handed to the service only once the service reports ready.
		mediaServiceFacade.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				mediaServiceFacade.prepareStream(list);
			}
		}, handlerWrapper);
	}

	public boolean isPrerollAudio() {
		// Context 2 is the ad that plays before the stream.
		return getRawAudioServiceContext() == 2;
	}

	public TestingHelper getTestingHelper() {
		return testingHelper;
	}

	public WeatherState getWeatherState() {
		return weatherState;
	}

	private void checkAndCopyAudioFilesFromAssets() {
		// Runs on the thread that initialize starts. The alarms folder is created if needed, and
		// each sound is copied only if its file doesn't exist yet. A failure for one file is
		// logged and doesn't stop the other.
		File mediaDir = new File(appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/");
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}

		File beepSound = new File(mediaDir, "beep.mp3");
		try {
			InputStream beepInputStream = appContext.getResources().getAssets().open("beep.mp3");
			saveStreamToFile(true, beepInputStream, beepSound);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to open beep.mp3", e);
		}

		File commandFile = new File(mediaDir, "command_not_available.mp3");
		try {
			InputStream storeInputStream = appContext.getResources().getAssets().open("command_not_available.mp3");
			saveStreamToFile(true, storeInputStream, commandFile);
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to open command_not_available.mp3", e);
		}
	}

	public static boolean saveStreamToFile(boolean skipIfExists, InputStream streamToSave, File destFile) {
		// With skipIfExists, an existing file is kept and counts as success. Otherwise the stream
		// is copied in 1 KB chunks and both streams are closed. A read, write or open error
		// returns false.
		if (skipIfExists && destFile.exists()) {
			return true;
		}
		boolean success = false;
		try {
			FileOutputStream outputStream = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024];
			int read = 0;
			try {
				while ((read = streamToSave.read(buffer)) != -1) {
					outputStream.write(buffer, 0, read);
				}
				success = true;
			} catch (Exception e) {
				LogFactory.get().e(AudioServiceController.class, "Save file error", e);
			} finally {
				outputStream.close();
				streamToSave.close();
			}
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Create / open file error", e);
			success = false;
		}
		return success;
	}

	/**
	 * Listeners that are asked before AudioServiceController executes an action.
	 */
	private HashMap<Integer, BeforeActionsListener> beforeActionListeners = new HashMap<>();

	/**
	 * Register listener for action. Called only one listener for action!
	 */
	public void registerBeforeActionsListener(int action, BeforeActionsListener listener) {
		// put replaces any earlier listener registered for the same id.
		synchronized (this) {
			beforeActionListeners.put(action, listener);
		}
	}

	/**
	 * Remove listener from action.
	 */
	public void unregisterListener(int action) {
		synchronized (this) {
			beforeActionListeners.remove(action);
		}
	}

	private boolean checkBeforeAction(int action) {
		// With no listener registered for the action, the action is allowed.
		boolean result = true;
		BeforeActionsListener listener = beforeActionListeners.get(action);
		if (listener != null) {
			result = listener.canExecuteAction(action);
		}
		return result;
	}
}
