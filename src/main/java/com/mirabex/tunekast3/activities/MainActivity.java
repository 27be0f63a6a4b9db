/*
 * Runs the main player screen: it builds the layout chosen by the station profile's menu type,
 * wires the timer, banner, overlay and vertical list views, and then decides how playback begins,
 * either by starting audio straight away or by first requesting a pre-roll video ad. State is
 * shared through fields that onLoad or onRestore fill from dataManager and storageDAO. onCreate
 * dereferences stationProfile, alarmSetup and pageMaster, so one of those hooks must already have
 * set them. adStatusListener reacts to the video ad by pausing audio or restarting it. resume
 * reloads the alarm state and schedules a one-off station profile refresh on a background thread,
 * and onPause calls clean to tear everything down once the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * Main activity
 */
public class MainActivity extends BaseAdActivity {

	/**
	 * onCreate reads EXTRA_START_MAIN_AND_PLAY_ALARM as a boolean from preferences, not from
	 * intent extras, and removes it straight away, so the alarm flag applies to a single start
	 * only.
	 */
	public static final String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";
	public static final String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";
	public static final String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";
	public static final String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";
	/**
	 * The key string ends with a trailing space, so writers must use this constant rather than
	 * retype the text, or initializeComponents will never see the flag.
	 */
	public static final String SHARED_SHOW_PRE_ROLL_AFTER_SPLASH = "SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ";
	public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";
	
	public final static String EXTRA_PODCAST_PRE_ROLL_STATE = "EXTRA_PODCAST_PRE_ROLL_STATE";
	public final static String EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS = "EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS";
	public final static String EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL = "EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL";
	public final static String EXTRA_PODCAST_PRE_ROLL_AUDIO_URL = "EXTRA_PODCAST_PRE_ROLL_AUDIO_URL";

	public final static String LINE_NAME = "line1";
	public final static String LINE_DESCRIPTION = "line2";
	public final static String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";
	public final static String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";
	public final static String ITEM_ID = "item_id";
	public final static String ATN_GUID = "action_guid";
	
	/**
	 * This is the only EXTRA_CAR_MODE_TYPE value that the receiver from getCarModeClosedReceiver
	 * acts on.
	 */
	public final static String TYPE_CAR_MODE = "CarMode";

	/**
	 * onCreate registers SliderOrCurrentMasterBroadcastReceiver for this action.
	 */
	public final static String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.tunekast1717_139.sliderOrCurrentMasterItemClicked";
	/**
	 * The receiver from getCarModeClosedReceiver listens for this action and then clears
	 * isCarModeShown so banner ads can resume.
	 */
	public final static String ACTION_CAR_MODE_CLOSED = "com.mirabex.tunekast1717_139.actionCarModeClosed";
	
	public final static String ATN_URL = "action_url";
	public final static String IMG_URL = "img_url";
	public final static String IMG_MD5 = "img_md5";
	public final static String PODCAST_ID = "podcast_id";
	public final static String ATN_TYPE = "action_type";
	public final static String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";

	/**
	 * This is the delay in milliseconds that updateStationProfile waits before starting the
	 * background profile download.
	 */
	private final static int GET_NEW_STATION_PROFILE = 5000;

	/**
	 * clean resets this static flag to false when the activity is torn down.
	 */
	public static boolean mainActivityRunning = false;

	private int sentSmsParts = 0;
	private boolean sentSmsWithError = false;
	private StationProfile stationProfile;
	/**
	 * onSave writes this profile, not stationProfile. updateStationProfile replaces it with the
	 * freshly downloaded profile, while the running screen keeps using the stationProfile it was
	 * built from.
	 */
	private StationProfile stationProfileForSave;
	private NavigationControl navigationControl;
	private SliderMaster sliderMaster;
	private PageMaster pageMaster;
	private CurrentMaster startCurrentMaster;
	private AlarmSetup alarmSetup;

	/**
	 * This holds a partial wake lock only while the activity was started for an alarm. It is
	 * released in resume, in clean, or by its own timeout in runAlarm.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private CurrentPlayingManager currentPlayingManager;
	private MenuController menuController;
	/**
	 * onLoad sets this flag and updateStationProfile clears it, so each load schedules at most one
	 * profile refresh.
	 */
	private boolean needReloadStationProfile = false;

	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private GigyaHelper gigiyHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private VerticalUiController verticalUiController;
	@Inject
	private FacebookHelper facebookHelper;
	@Inject
	private FileUploader fileUploader;
	@Inject
	private ChangeMultistationHelper changeMultistationHelper;

	/**
	 * onCreate creates this wrapper, getAdView hands it to the base class, and clean destroys it
	 * and sets it to null.
	 */
	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	
	private TimerViewSetup timerViewSetup;

	/**
	 * While this is true, startAdBannerTimer does nothing. setCarModeShown and the car-mode-closed
	 * receiver switch it.
	 */
	private boolean isCarModeShown = false;

	/**
	 * Touch events, key events, onCreate, resume and onPause all stamp this value. It is an
	 * AtomicLong, so a read from another thread sees the latest write.
	 */
	private AtomicLong lastActionTime = new AtomicLong();

	/**
	 * When true, the next onSave skips persisting and clears the flag. This keeps the outgoing
	 * station's data from being written over the station being switched to.
	 */
	private boolean isFinishingFromChangeStation = false;
	
	/**
	 * The next two flags are one-shot markers read by checkNeedRestoreLastSavedPlayerState:
	 * onCreate sets the first one, and status 1 of adStatusListener sets the second.
	 */
	private boolean thisOnResumeCallIsAfterOnCreate;
	private boolean thisOnResumeCallIsAfterPrerollVideo = false;
	
	/**
	 * A listener that returns true makes dispatchTouchEvent treat the event as consumed and skip
	 * normal view dispatch.
	 */
	public static interface MotionEventListener {
		public boolean onTouch(MotionEvent ev);
	}
	/**
	 * A share menu is built only when no open ShareController exists. The station's display name
	 * serves as both titles, and the sharing URL and logo come from the current profile.
	 */
	public void openShareMenu() {
		ShareController area = (ShareController) uiManager.playerOfClass(
				UiController.Category.SHARE, ShareController.class);
		if (area == null || !area.isOpen()) {
			RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.main_share_layout);
			String title = getStationProfile().getDisplayStationName();
			String url = getStationProfile().getAppSharingUrl();
			String logo = getStationProfile().getLogoUrl();
			uiManager.createShareMenu(MainActivity.this, handlerWrapper,
					shareLayout, 1, title,
					logo, url, null, title, null, null);
		} else {
			LogFactory.get().w(MainActivity.class, "Share menu is open!");
		}

	}
	
	/**
	 * When this is null, dispatchTouchEvent falls back to the default view dispatch.
	 */
	private MotionEventListener activeTouchListener;

	/**
	 * These views are bound from the layout set in onCreate. initializeTimerUi fills the timer
	 * views and makes all four open the alarm setup when clicked.
	 */
	@InjectView(R.id.timerLayout)
	public RelativeLayout timerLayout;
	@InjectView(R.id.timerTextViewTimer)
	public TextView timerTextTimer;
	@InjectView(R.id.timerTextViewLabel)
	public TextView timerTextLabel;
	@InjectView(R.id.timerTextViewHint)
	public TextView timerTextHit;
	@InjectView(R.id.temp_view_holder)
	private ViewGroup verticalUiViewHolder;
	@InjectView(R.id.verticalRecycler)
	private RecyclerView verticalRecycerView;
	@InjectView(R.id.mainRoot)
	private ViewGroup rootLayout;
	@InjectView(R.id.admarvel_view_layout)
	private RelativeLayout adLayout;
	@InjectView(R.id.admarvel_hided_layout)
	private ViewGroup adMarvelHidedLayout;
	@InjectView(R.id.admarvel_view_layout_background)
	private RelativeLayout adViewLayoutBackground;
	@InjectView(R.id.mainLayout)
	private RelativeLayout mainLayout;
	@InjectView(R.id.main_gigya_station_logo)
	private ImageView gigyaStationLogo;
	@InjectView(R.id.main_gigya_overlay)
	private View gigyaLayout;
	@InjectView(R.id.main_gigya_overlay_text_title)
	private TextView gigyaOverlayText;

	@Inject
	protected NielsenHelper nielsenHelper;

	@Inject
	public TestingHelper testingHelper;

	/**
	 * The banner container is adLayout, which initializeSizesUi sizes from pageMaster and onCreate
	 * may make transparent.
	 */
	@Override
	public ViewGroup getAdBannerContainer() {
		return adLayout;
	}

	/**
	 * Each callback branches on the status code. Status.print only supplies the name used in log
	 * lines.
	 */
	private AdStatusListener adStatusListener = new AdStatusListener() {

		@Override
		public int onStatusChanged(int status, Object... params) {
			String statusName = Status.print(status);
			switch (status) {
			// Setting thisOnResumeCallIsAfterPrerollVideo makes the next
			// checkNeedRestoreLastSavedPlayerState skip restoring the player once. This is the
			// only branch that returns 101; every other status ends with 100.
			case 1:
				logger.i(statusName + ": Video Interstitial " + getMyName()
						+ " received, display");
				thisOnResumeCallIsAfterPrerollVideo = true;
				return 101;
			// No video will play, so the audio ad and breaking-news states are reset to 0, audio
			// starts normally and interstitial polling restarts. Status 4 below takes the same
			// steps.
			case 2:
				logger.i("Fail to receive Video Interstitial (" + getMyName()
						+ ")");
				stateController.setAudioAdPlayed(false);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			// While the video plays, radio and episode playback are paused, each only if it is not
			// already stopped.
			case 5:
				logger.i(statusName + ": Ad Video Interstitial started at "
						+ getMyName());
				stateController.setAudioAdPlayed(true);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if (!audioServiceController.isEpisodeStopped()) {
					audioServiceController.pauseEpisode();
				}
				break;
			case 4:
				logger.i(statusName
						+ ": Fail to show Video Interstitial at "
						+ getMyName());
				stateController.setAudioAdPlayed(false);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			// The video has finished, so it is recorded as shown in the state controller and the
			// showAdVideo preference before audio and polling resume.
			case 6:
				logger.i("Video Interstitial closed (" + getMyName() + ")");
				stateController.onAdVideoDisplayed();
				interstitialController.prefs().showAdVideo().set();
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			default:
				logger.i(statusName + ": Video Interstitial " + getMyName()
						+ ", status does not processed");
				break;
			}
			return 100;
		}

	};

	/**
	 * Menu types 1 and 2 share the menu layout, 3 and 4 share the drawer layout, and 0, 10 and any
	 * other value fall back to main_screen. The view is inflated without a parent, and the caller
	 * sets it as the content view.
	 */
	private View createMainScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView = null;
		int menuType = stationProfile.getMenuType();
		switch (menuType) {
		case 0:
			mainView = inflater.inflate(R.layout.main_screen, null);
			break;
		case 1:
			mainView = inflater.inflate(R.layout.main_screen_with_menu, null);
			break;
		case 2:
			mainView = inflater.inflate(R.layout.main_screen_with_menu, null);
			break;
		case 3:
			mainView = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu,
					null);
			break;
		case 4:
			mainView = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu,
					null);
			break;
		case 10:
			mainView = inflater.inflate(R.layout.main_screen, null);
			break;
		default:
			mainView = inflater.inflate(R.layout.main_screen, null);
			break;
		}
		uiManager.setDefaultFontForView(mainView);
		return mainView;
	}

	/**
	 * The gesture detector sees each event first. Only when it reports the event as unconsumed
	 * does verticalUiController.checkUpPressedAction decide the result.
	 */
	private MotionEventListener mainAcivityTouchListener = new MotionEventListener() {
		@Override
		public boolean onTouch(MotionEvent ev) {
			boolean consumed = getGestureDetector().onTouchEvent(ev);
			if (!consumed) {
				return verticalUiController.checkUpPressedAction(ev);
			}
			return consumed;
		};
	};

	/**
	 * getGestureDetector creates this on first use.
	 */
	private GestureDetectorCompat gestureDetector = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate, so they are already in place for any restore
		// check that the base class triggers.
		thisOnResumeCallIsAfterOnCreate = true;
		thisOnResumeCallIsAfterPrerollVideo = false;
		super.onCreate(savedInstanceState);
		// createMainScreen reads stationProfile.getMenuType, so the profile must already be loaded
		// at this point.
		setContentView(createMainScreen());

		timerViewSetup = new TimerViewSetup(this);

		// needRadion copies the external-alarm flag and alarmPlayed is reset, so resume will treat
		// this as an alarm that has not yet played.
		if (getIntent() != null) {
			alarmSetup.setAlarmSetExternal(preferences.getBoolean(
					EXTRA_START_MAIN_AND_PLAY_ALARM, false));
			preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM)
					.commit();
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);
		}

		// Any earlier lock is released before a new one is taken. Because the lock is not
		// reference counted, a single release in resume or clean frees it.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MainActivity");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}

		// The alarm flags changed above are stored at once, so the storageDAO.restoreData call in
		// resume sees them.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new MetadataChangedReceiver(),
				new IntentFilter(MediaPlayerService.METADATA_RECEIVED));

		// The UI is set up before initializeComponents. A non-null savedInstanceState is passed as
		// restored=true, and startAudio then only sends STOP to the players.
		initializeSizesUi();
		showFirstStartOverlay();
		initializeTimerUi();
		initializeAdBanner();
		initializeGigyaUi();
		initializeComponents(savedInstanceState != null);
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new SliderOrCurrentMasterBroadcastReceiver(this),
				ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper, testingHelper),
				"com.mirabex.tunekast1717_139.menuItemClicked");
		
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				getCarModeClosedReceiver(),
				ACTION_CAR_MODE_CLOSED);
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				AutoHelper.createCarModeReceiver(this),
				AutoHelper.ACTION_CAR_MODE_CHANGED);
		// When libType() is 2, the ad view is cast to AdMarvelView; the container is made
		// transparent and the background colour goes through that view's own setter. All banner
		// types then get the player background colour.
		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		if (adBannerWrapper.libType() == 2) {
			AdMarvelView admarvelView = (AdMarvelView) adBannerWrapper.getAdView();
			adLayout.setBackgroundColor(Color.TRANSPARENT);
			admarvelView.setAdMarvelBackgroundColor(getResources().getColor(R.color.main_player_background));
		}
		adBannerWrapper.getAdView().setBackgroundColor(getResources().getColor(R.color.main_player_background));
		setLastActionTime();
		GoogleAnalytics.sendScreenName(this, pageMaster.getPageName());

	}

	/**
	 * User status 0 or 1 hides the overlay, and any other status shows it. initializeGigyaUi
	 * applies the same rule on start.
	 */
	public void updateGigyaOverlay() {
		int userStatus = gigiyHelper.getUserStatus();
		if (userStatus == 1
				|| userStatus == 0) {
			showHideGigyaOverlay(false);
		} else {
			showHideGigyaOverlay(true);
		}
	}

	/**
	 * The overlay visibility is set first, then the logo and title views are sized, the station
	 * logo is loaded and a click handler is attached for login.
	 */
	private void initializeGigyaUi() {
		int userStatus = gigiyHelper.getUserStatus();
		if (userStatus == 1
				|| userStatus == 0) {
			showHideGigyaOverlay(false);
		} else {
			showHideGigyaOverlay(true);
		}

		uiCalculations.setup(R.id.main_gigya_station_logo, gigyaStationLogo);
		uiCalculations.setup(R.id.main_gigya_overlay_text_title, gigyaOverlayText);

		String logoLink = stationProfile.getLogoUrl();
		String md5 = stationProfile.getLogoMd5();

		// The image is cleared first so that no earlier logo stays visible while the asynchronous
		// load runs. The decoded bitmap is applied later through handlerWrapper.post, and only if
		// decoding gave a non-null result.
		gigyaStationLogo.setImageDrawable(null);
		imageLoader.asyncLoadImage(logoLink, "logo-icon", md5, true,
				new ImageLoader.LoadedCallback() {
					@Override
					public void loaded(final ImageLoader.ImageLoaderResult result) {
						if (result != null) {
							LogFactory.get().i(MainActivity.class, "Gigya: Logo image loaded");
							final Bitmap bitmap = MirabexAppUtils
									.loadNonPurgeableBitmap(result
											.getRawImage());
							if (bitmap != null) {
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										gigyaStationLogo.setImageBitmap(bitmap);
									}
								});
							}
						} else {
							LogFactory.get().i(MainActivity.class, "Gigya: Fail to load Logo image");
						}
					}
				}, handlerWrapper);

		gigiyHelper.register(audioServiceController);

		// After login, a result of 1 hides the overlay and any other value shows it, so a result
		// of 0 leaves the overlay visible here even though status 0 hides it in
		// updateGigyaOverlay.
		gigyaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gigiyHelper.showLogin(MainActivity.this,
						new RunnableWithParams<Integer>() {
							@Override
							public void run() {
								if (getParam().intValue() == 1) {
									showHideGigyaOverlay(false);
								} else {
									showHideGigyaOverlay(true);
								}
							}
						});
			}
		});
	}

	/**
	 * currentPlayingManager is created only for station type 0. resume and onPause touch it only
	 * for that type too, so it stays null for other types.
	 */
	private void initializeComponents(boolean restored) {

		if (stationProfile.getStationType() == 0) {
			currentPlayingManager = new CurrentPlayingManager(
					new CurrentPlayingManager.MainActivityAdapter(this));
		} else if (stationProfile.getStationType() == 3) {
		}
		changeMultistationHelper.setContext(this);
		changeMultistationHelper.setStationProfile(stationProfile);
		// The multistation helper marks the activity as finishing before loading, so onSave skips
		// persisting, and restarts the activity without extras when loading finishes.
		changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
			@Override
			public void run() {
				restartActivityForMultistation(null);
			}
		});
		changeMultistationHelper.setBeforeStartLoading(new Runnable() {
			@Override
			public void run() {
				isFinishingFromChangeStation = true;
			}
		});
		ObjectManagerHelper.Builder.create(this, objectManager, 1)
								   .setChangeMultistationHelper(changeMultistationHelper)
								   .setHandlerWrapper(handlerWrapper)
								   .setRecyclerView(verticalRecycerView)
								   .setTempViewHolder(verticalUiViewHolder)
								   .setAdMarvelHidedLayout(adMarvelHidedLayout)
								   .setPageMaster(pageMaster)
								   .setStorageDAO(storageDAO)
								   .setRssHeadlines(stationProfile.getRssHeadlines())
								   .prepareAll();

		if (stationProfile.getStationType() == 0) {
			uiManager.createNewRadioPlayer(this, handlerWrapper, currentPlayingManager);
		} else if (stationProfile.getStationType() == 3) {
			uiManager.createPodcastAppPlayer(this,
					handlerWrapper, sliderMaster, currentPlayingManager);
		}
		menuController = uiManager.createMainMenu(this, handlerWrapper, navigationControl);
		// START_BUFFERING goes to both player categories, whichever one was actually created
		// above.
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING, null);
		uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_BUFFERING, null);
		// Example: a normal launch that was not restored, with the splash pre-roll flag set, goes
		// to showInterstitial. The same launch without the flag calls startAudio(false). A
		// restored launch calls startAudio(true). If an alarm is set and has not played, no audio
		// is started here.
		boolean isStartedForShow = alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()
				|| stateController.isCalledForPreAlarm();
		// The pre-roll flag is removed right after it is read, so it applies to one start only.
		boolean showPrerollAfterSplash = preferences.getBoolean(SHARED_SHOW_PRE_ROLL_AFTER_SPLASH, false);
		preferences.edit().remove(SHARED_SHOW_PRE_ROLL_AFTER_SPLASH).commit();
		if (!isStartedForShow || alarmSetup.isAlarmPlayed()) {
			if (restored) {
				startAudio(true);
			} else {
				if (showPrerollAfterSplash) {
					showInterstitial();
				} else {
					startAudio(false);
				}
			}
		}
	}

	/**
	 * The flag is reset to false before stopThisAndReopenSplash runs, so one request causes
	 * exactly one restart.
	 */
	@Override
	protected void checkNeedRestartApp() {
		boolean needRestart = preferences.getBoolean(
				"NEED_CLOSE_ALL_ACTIVITIES_FLAG", false);
		if (needRestart) {
			preferences
					.edit()
					.putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG",
							false).commit();
			stopThisAndReopenSplash();
		}
	}

	/**
	 * The video path is skipped when there is no profile or the app was started for an alarm. On
	 * the app's first start, audio and polling begin without a video. Otherwise both players are
	 * locked and an ad request is queued, and adStatusListener later unlocks them through
	 * startAudio.
	 */
	private void showInterstitial() {
		if (stationProfile != null && !stateController.isStartedForAlarm()) {
			if (StationLoaderHelper.isFirstStart(this)) {
				logger.i("App First start, no preroll video - start audio and interstitial pooling");
				startAudio(false);
				interstitialController.startPollTimer(false, false);
			} else {
				uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.LOCK_FOR_PREROLL_VIDEO, null);
				uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.LOCK_FOR_PREROLL_VIDEO, null);
				addAdRequest(new Runnable() {
					@Override
					public void run() {
						logger.i("Main activity : request start ad video");
						HashMap<String, Object> adParams = MirabexAppUtils
								.createMapFromAdParameters(stationProfile
										.getAdPrerollVideoParameters());
						String partnerId = stationProfile
								.getAdPrerollVideoPartnerId();
						String siteId = stationProfile
								.getAdPrerollVideoSiteId();

						interstitialController.createInterstitial(
								"MainActivityStart", MainActivity.this,
								adParams, partnerId, siteId, adStatusListener);
					}
				});
			}
		} else {
			logger.i("MainActivityStart: First start or some problems - start audio.");
			startAudio(false);
		}
	}

	/**
	 * Both players are unlocked first, so a pre-roll lock never outlasts this call. Nothing else
	 * happens unless stationProfile is null or its radio auto-on flag is set.
	 */
	private void startAudio(boolean restored) {
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
		uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
		if (stationProfile == null || stationProfile.isRadioAutoOn()) {
			if (restored) {
				uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
				uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.STOP, null);
			} else {
				// Once the audio service reports it is ready, the work is posted to
				// handlerWrapper. If the notification player asked to resume, that request is
				// cleared and the saved state is restored. Otherwise the radio starts when idle,
				// or the matching player is told START_PLAY when audio is already playing or
				// buffering. Types 0 and 3 both call playRadio.
				audioServiceController.isReadyAsync(new Runnable() {
					@Override
					public void run() {
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								if (NotificationPlayer.isNeedStartLastPlayerState(MainActivity.this)) {
									if (stationProfile.getStationType() == 0) {
										uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
									} else if (stationProfile.getStationType() == 3) {
										uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.STOP, null);
									}
									NotificationPlayer.saveNeedResumeLastPlayerState(MainActivity.this, false);
									restoreLastSavedPlayerState();
								} else {
									if (!audioServiceController
											.isPlayingOrBuffering()) {
										if (stationProfile.getStationType() == 0) {
											audioServiceController
													.playRadio();
										} else if (stationProfile
												.getStationType() == 3) {
											audioServiceController
													.playRadio();
										}
									} else {
										if (stationProfile.getStationType() == 0) {
											uiManager.receiveMessage(
													UiController.Category.RADIO_PLAYER,
													UiController.Action.START_PLAY, null);
										} else if (stationProfile
												.getStationType() == 3) {
											uiManager.receiveMessage(
													UiController.Category.PODCAST_APP_PLAYER,
													UiController.Action.START_PLAY, null);
										}
									}
								}
							}
						});
					}

				}, handlerWrapper);
			}
		}
	}

	/**
	 * A fresh explicit intent for MainActivity is started with any extras copied from the given
	 * result intent, and then this instance finishes. The null case comes from
	 * changeMultistationHelper.
	 */
	private void restartActivityForMultistation(Intent intent) {
		Intent i = new Intent(MainActivity.class.toString());
		i.setPackage(getPackageName());
		i.setClass(getApplicationContext(), MainActivity.class);
		if (intent != null && intent.getExtras() != null) {
			i.putExtras(intent.getExtras());
		}
		startActivity(i);
		finish();
	}

	/**
	 * Clicking the timer layout or any of its three text views opens the alarm setup.
	 */
	private void initializeTimerUi() {
		View.OnClickListener alarmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmSetup();
			}
		};
		timerLayout.setOnClickListener(alarmListener);
		timerTextHit.setOnClickListener(alarmListener);
		timerTextLabel.setOnClickListener(alarmListener);
		timerTextTimer.setOnClickListener(alarmListener);

		boolean drawShutdown = false;
		boolean drawTimer = false;

		String timeForTimer = "";
		String labelTitle = "";
		String hitTitle = "";

		// Example: with a delay of 600000 and an elapsed time of 90500, the stored time is kept
		// and secondTill is 90, which shows 1 minute and 30 seconds. If elapsed exceeds the delay,
		// the set time is moved to now and saved, and the display is clamped to the full delay.
		if (alarmSetup.getShutdownDelay() != -1) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			long startTime = alarmSetup.getShutdownSetTime();
			long elapsedTime = currentTime - startTime;
			if (elapsedTime > 0) {
				if (elapsedTime > alarmSetup.getShutdownDelay()) {
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					elapsedTime = alarmSetup.getShutdownDelay();
				}
				drawShutdown = true;
				int secondTill = (int) (elapsedTime / 1000);

				int minutes = secondTill / 60;
				int seconds = secondTill % 60;

				timeForTimer = String.format(
						getString(R.string.main_timer_shutdown_timer), minutes,
						seconds);
				labelTitle = getString(R.string.main_timer_shutdown_label);
				hitTitle = getString(R.string.main_timer_shutdown_hint);
			}
		}

		// Example: at 22:15:30 with a pre-start of 06:00, the target moves to tomorrow.
		// Subtracting 22h 15m 30s leaves 07:44:30, and the extra minute makes it 07:45:30, so 7
		// hours and 45 minutes are shown. The added minute rounds a partial minute up.
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			drawTimer = true;
			Calendar currentTime = Calendar.getInstance();
			Calendar setTime = Calendar.getInstance();

			setTime.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			setTime.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			setTime.set(Calendar.SECOND, 0);
			setTime.set(Calendar.MILLISECOND, 0);

			if (currentTime.after(setTime)) {
				setTime.add(Calendar.DATE, 1);
			}
			// time left until the pre-start
			setTime.add(Calendar.HOUR_OF_DAY, -currentTime.get(Calendar.HOUR_OF_DAY));
			setTime.add(Calendar.MINUTE, -currentTime.get(Calendar.MINUTE));
			setTime.add(Calendar.SECOND, -currentTime.get(Calendar.SECOND));
			setTime.add(Calendar.MILLISECOND, -currentTime.get(Calendar.MILLISECOND));

			setTime.add(Calendar.MINUTE, 1);
			int hours = setTime.get(Calendar.HOUR_OF_DAY);
			int minutes = setTime.get(Calendar.MINUTE);

			timeForTimer = String.format(getString(R.string.main_timer_alarm_timer),
					hours, minutes);
			labelTitle = getString(R.string.main_timer_alarm_label);
			hitTitle = getString(R.string.main_timer_alarm_hint);
		}

		// The layout stays visible when either a shutdown or an alarm timer applies. The view
		// texts are written here only in the shutdown case.
		if (!drawTimer && !drawShutdown) {
			timerLayout.setVisibility(View.GONE);
		} else {
			timerLayout.setVisibility(View.VISIBLE);
			if (drawShutdown) {
				timerTextLabel.setText(labelTitle);
				timerTextTimer.setText(timeForTimer);
				timerTextHit.setText(hitTitle);
			}
			if (handlerWrapper != null) {
				handlerWrapper.post(timerViewSetup);
			}
		}
	}

	public void openAlarmSetup() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, AlarmActivity.class);
		intent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this, AlarmActivity.class, intent);
	}

	/**
	 * Request code 300 is matched in onActivityResult, where result code 600 with data switches
	 * the station.
	 */
	public void openMultiStations() {
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("is_first", false);
		startActivityForResult(intent, 300);
	}

	/**
	 * Request 300 with result 600 and non-null data cleans up and restarts with the returned
	 * extras. Requests 400 to 402 go to the current player only when it is a NewRadioPlayer:
	 * RESULT_OK calls handleMedia and any other result cancels. All other codes go to the open
	 * ShareController, if any, and to facebookHelper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 300) {
			if (resultCode == 600) {
				if (data != null) {
					// The flag is set before clean and the restart, so the onSave that follows
					// does not store this station's data.
					isFinishingFromChangeStation = true;
					clean();
					restartActivityForMultistation(data);
				}
			}
		} else if (requestCode == 400 || requestCode == 401
				|| requestCode == 402) {
			if (resultCode == RESULT_OK) {
				UiController player = null;
				if (stationProfile.getStationType() == 0) {
					player = uiManager.getPlayer(UiController.Category.RADIO_PLAYER);
				} else {
					player = uiManager.getPlayer(UiController.Category.PODCAST_APP_PLAYER);
				}
				if (player != null && (player instanceof NewRadioPlayer)) {
					((NewRadioPlayer) player).handleMedia(requestCode, data);
				}
			} else {
				UiController player = null;
				if (stationProfile.getStationType() == 0) {
					player = uiManager.getPlayer(UiController.Category.RADIO_PLAYER);
				} else {
					player = uiManager.getPlayer(UiController.Category.PODCAST_APP_PLAYER);
				}
				if (player != null && (player instanceof NewRadioPlayer)) {
					((NewRadioPlayer) player).cancelHandleMedia(requestCode);
				}
			}
		} else {

			ShareController area = (ShareController) uiManager.playerOfClass(
					UiController.Category.SHARE, ShareController.class);
			if (area != null) {
				area.onActivityResult(requestCode, resultCode, data);
			}
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogFactory.get().i(MainActivity.class, "Main activity... destroy end");
	}

	/**
	 * Notifications stop, banners and managers are finalized, the wake lock is released, the
	 * handler is disposed, and most state fields are nulled. After this call, other methods that
	 * dereference stationProfile or alarmSetup must not run. onPause runs it when finishing, and
	 * onActivityResult runs it before a station switch.
	 */
	private void clean() {
		getIntent().putExtras(new Bundle());
		if (audioServiceController.getMediaServiceFacade() != null) {
			audioServiceController.getMediaServiceFacade().doNotShowMoreNotifications();
		}
		mainActivityRunning = false;
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();

		if (adBannerWrapper != null) {
			adBannerWrapper.destroy();
			adBannerWrapper = null;
		}

		uiManager.finalization();
		objectManager.manager().finalization();
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		if (handlerWrapper != null) {
			handlerWrapper.dispoce();
		}
		mirabexHttpUtils = null;
		wakeLock = null;
		imageLoader = null;
		imageDecoder = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		adBannerTimer = null;
		alarmSetup = null;
		timerViewSetup = null;
		LogFactory.get().i(MainActivity.class, "Main activity... Clean");
	}

	/**
	 * The new lock times out after 3000 ms on its own, which keeps the device awake only long
	 * enough to open the alarm activity with the station's alarm URL.
	 */
	void runAlarm() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);
		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
	}

	public void setCarModeShown(boolean isCarModeShown) {
		this.isCarModeShown = isCarModeShown;
	}

	public boolean isCarModeShown() {
		return isCarModeShown;
	}

	/**
	 * While car mode is shown, timer starts are dropped rather than delayed. The car-mode-closed
	 * receiver restarts the timer with delay 0.
	 */
	@Override
	protected void startAdBannerTimer(long delay, String from) {
		if (!isCarModeShown) {
			super.startAdBannerTimer(delay, from);
		}
	}

	/**
	 * alarmSetup is re-read from storageDAO instead of keeping the copy from onCreate. An external
	 * alarm that has not played opens the alarm screen and skips super.resume. Otherwise the wake
	 * lock is dropped and normal resume runs.
	 */
	@Override
	protected void resume() {
		thisOnResumeCallIsAfterOnCreate = false;
		setLastActionTime();
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		audioServiceController.updateViewAfterResume();
		handlerWrapper.post(timerViewSetup);
		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
			runAlarm();
		} else {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			super.resume();
		}
		if (verticalUiController != null) {
			verticalUiController.onResumeActivity(this);
		}
		// Only station type 0 has a currentPlayingManager to refresh.
		if (stationProfile.getStationType() == 0) {
			currentPlayingManager.requestRefresh();
		}
		updateStationProfile();
	}

	/**
	 * The first-start overlay is always hidden, whatever the start state.
	 */
	private void showFirstStartOverlay() {
		View first = findViewById(R.id.main_first_start_layout);
		first.setVisibility(View.GONE);
	}

	/**
	 * This runs once per onLoad. After GET_NEW_STATION_PROFILE ms, a new thread downloads the
	 * profile, from the last saved URL when there is one or through the default request when the
	 * URL is empty. Timeouts and errors are only logged.
	 */
	private void updateStationProfile() {
		if (this.needReloadStationProfile) {
			this.needReloadStationProfile = false;
			final StorageDAO localStorageDAO = storageDAO;
			handlerWrapper.postDelayed(new Runnable() {

				@Override
				public void run() {
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							String stationUrl = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
							DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {

								@Override
								public void onTimeout(SocketTimeoutException exception) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
								}

								@Override
								public void onReady(StationProfile data) {
									// prepareTestData may return null, and then nothing is saved
									// or applied.
									final StationProfile newData = testingHelper.prepareTestData(
											1102,
											data, MainActivity.this);
									if (newData != null) {
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + key);
										// The new profile is written under the last profile key,
										// and its ad timing, call sign, stream, alarm and traffic
										// values are pushed into preferences and helpers.
										// dataManager receives it too, but the stationProfile
										// field keeps the profile the screen was built from.
										localStorageDAO.backupDataToFiles(key, newData);
										interstitialController.prefs().adInterstitialShowDelay().set(newData.getAdInerstitialDelay());
										interstitialController.prefs().skipInterstitialAfterVideo().set(newData.getAdInerstitialSkip());
										interstitialController.prefs().skipInterstitialAfterBackground().set(newData.getAdInerstitialBackgroundSkip());
										interstitialController.prefs().adVideoRestartDelay().set(newData.getAdPrerollVideoRestartInBackground());

										StationLoaderHelper.setCallSign(MainActivity.this, newData.getCallSign());
										StationLoaderHelper.setMultistationCallSign(MainActivity.this, newData.getMultistationCallSign());
										StationLoaderHelper.setStationGroupName(MainActivity.this, newData.getGroupName());
										StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, newData.getStreamUrlSrc());
										StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, newData.getAlarmIntro());
										StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newData.getPrerollAudioUrl());
										trafficHelper.setTrafficUrl(newData.getTrafficUrl());
										dataManager.setStationProfile(newData);
										uiManager.prepareStyles(stationProfile);
										analyticsHelper.resetSession(MainActivity.this);
										// stationProfileForSave is replaced on the handler, so a
										// later onSave writes the new profile.
										handlerWrapper.post(new Runnable() {
											public void run() {
												stationProfileForSave = newData;
												omnitureHelper.onAppStart(MainActivity.this, newData.getCallSign());
												interstitialController.prefs().enabledAdAudioVideo().set(newData.isPrerollVideoPrerollAudioEnabled());
											}
										});
									}
								}

								@Override
								public void onError(Exception ex) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", ex);
								}

							};
							if (TextUtils.isEmpty(stationUrl)) {
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							} else {
								mirabexHttpUtils.getStationProfileNoInitMaster(stationUrl, handlerWrapper, callback);
							}
						}
					});
					th.start();
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}

	/**
	 * Interstitial polling stops on every pause. Only a finishing activity also stops the
	 * current-playing refresh (type 0 only, matching where it is created) and the groundtruth
	 * helper, then calls clean.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setLastActionTime();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");
		if (verticalUiController != null) {
			verticalUiController.onPauseActivity(this);
		}
		interstitialController.stopPollTimer();

		if (isFinishing()) {
			if (stationProfile.getStationType() == 0) {
				currentPlayingManager.stop();
			}

			groundtruthHelper.stop();

			clean();
		}
	}

	/**
	 * uiManager gets the first chance to handle back, for example by closing an open panel. If it
	 * declines, the continue-in-background dialog appears instead of finishing.
	 */
	@Override
	public void onBackPressed() {
		if (!uiManager.handleBackPressed(this)) {
			showContinueInBackgroundDialog();
		}
	}

	/**
	 * The work is posted to rootLayout, so it runs on the UI thread after onCreate returns. It
	 * sets mainLayout to the full screen size and applies uiCalculations sizes to the banner,
	 * vertical layout and first-start views.
	 */
	private void initializeSizesUi() {
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainLayout
						.getLayoutParams();
				params.width = uiCalculations.getScreenWidth();
				params.height = uiCalculations.getScreenHeight();

				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background,
						adViewLayoutBackground, pageMaster);
				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background,
						adLayout, pageMaster);

				uiCalculations.setRootLayoutHeight(uiCalculations
						.getScreenHeight());

				View mainLayoutMain = findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, mainLayoutMain);

				View firstStartTapToContinue = findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue,
						firstStartTapToContinue);

				View firstStartMute = findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute, firstStartMute);

				View firstStartScrollPage = findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page,
						firstStartScrollPage);

				View firstStartMoreInfoImage = findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image,
						firstStartMoreInfoImage);

				View aRLBack = findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background, aRLBack);

			}
		});
	}

	/**
	 * The receiver reacts only when the action matches and the type extra is non-empty and equals
	 * TYPE_CAR_MODE. It then clears the car-mode flag on the handler and restarts the banner timer
	 * immediately.
	 */
	private BroadcastReceiver getCarModeClosedReceiver() {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ACTION_CAR_MODE_CLOSED.equals(action)) {
					String type = intent
							.getStringExtra(EXTRA_CAR_MODE_TYPE);
					if (!TextUtils.isEmpty(type)) {
						if (TYPE_CAR_MODE.equals(type)) {
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									isCarModeShown = false;
									startAdBannerTimer(0, "MainActivity, CarModeClosed");
								}

							});

						}
					}
				}
			}

		};
	}

	/**
	 * The profile comes from dataManager and the models from storageDAO. The shutdown delay is
	 * reset to -1 and saved, so after a fresh load initializeTimerUi shows no shutdown countdown.
	 * A profile refresh is also scheduled for the next resume.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		sliderMaster = (SliderMaster) storageDAO.restoreData(SliderMaster.class);
		navigationControl = (NavigationControl) storageDAO.restoreData(
				NavigationControl.class);
		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = (CurrentMaster) storageDAO.restoreData(
				CurrentMaster.class);
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		// clean shutdown timer
		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		this.needReloadStationProfile = true;
	}

	/**
	 * Setting isFinishingFromChangeStation skips exactly one save. Otherwise the profile,
	 * navigation control and page master are stored after the base class saves.
	 */
	@Override
	protected void onSave() {
		if (isFinishingFromChangeStation) {
			isFinishingFromChangeStation = false;
		} else {
			super.onSave();
			storageDAO.backupDataToFiles(
					StationLoaderHelper.getLastStationProfileKey(this),
					stationProfileForSave);
			storageDAO.backupData(NavigationControl.class,
					navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		}
	}

	/**
	 * This restores the same fields as onLoad, but it keeps the stored shutdown delay and
	 * schedules no profile refresh.
	 */
	@Override
	protected void onRestore() {
		super.onRestore();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		navigationControl = (NavigationControl) storageDAO.restoreData(
				NavigationControl.class);

		sliderMaster = (SliderMaster) storageDAO.restoreData(SliderMaster.class);

		pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);

		startCurrentMaster = (CurrentMaster) storageDAO.restoreData(
				CurrentMaster.class);

		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return adBannerWrapper;
	}

	/**
	 * Size, poll time, parameters and site and partner ids all come from pageMaster. When
	 * pageMaster is null, null is returned.
	 */
	@Override
	protected AdRequestProperties createAdBannerProperties() {
		if (pageMaster != null) {
			AdRequestProperties properties = new AdRequestProperties();
			properties.setWidthFromString(pageMaster.getAdWidth());
			properties.setHeightFromString(pageMaster.getAdHeight());
			properties.setPollTime(pageMaster.getAdPoll());
			properties.setAdParameters(pageMaster.getAdParamaters());
			properties.setSiteId(pageMaster.getAdSiteId());
			properties.setPartnerId(pageMaster.getAdPartnerId());
			return properties;
		}
		return null;
	}

	public void cancelAdBannerTimer() {
		stopAdBannerTimer();
	}

	/**
	 * On ad metadata, the banner timer restarts after 2000 ms with delay 0. It still goes through
	 * startAdBannerTimer, so car mode suppresses it.
	 */
	private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {

		@Override
		public void onAdMetadata() {
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					logger.i("Main activity: call Interstitial, restart timer");
					logger.i(getMyName() + ", AdSync: for metadata=" + adSyncController.getAdSync());
					startAdBannerTimer(0, "MainActivity: adSync");
				}
			}, 2000);
		}
	};

	@Override
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return mainActivityAdMetadataReceiver;
	}

	/**
	 * Each callback is forwarded to the vertical UI's listener when one exists. Only onFling
	 * passes its result back; onDown, onScroll and onSingleTapUp always return false. So the
	 * detector reports an event as consumed only for a fling the delegate accepts, and any other
	 * event reaches checkUpPressedAction.
	 */
	private class MainActivityGestureDetectorListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onDown(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return verticalUiController.getGestureDetectorListener() != null ?
				verticalUiController.getGestureDetectorListener().onFling(e1, e2, velocityX, velocityY) : false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onLongPress(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onScroll(e1, e2, distanceX, distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onSingleTapUp(e);
			}
			return false;
		}
	};

	public long getLastActionTime() {
		return lastActionTime.get();
	}

	public void setLastActionTime() {
		lastActionTime.set(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Every touch first records the action time. The active listener sees the event first, and
	 * default dispatch runs only when there is no listener or the listener returns false.
	 * Otherwise the method returns true.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		setLastActionTime();
		if (activeTouchListener != null) {
			if (!activeTouchListener.onTouch(ev)) {
				return super.dispatchTouchEvent(ev);
			}
		} else {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Every key event records the action time before normal dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		setLastActionTime();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			event.getKeyCode();
		}
		return super.dispatchKeyEvent(event);
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// menu key toggles the menu when debug logging is off
		if (!Application.DEBUG_LOG) {
			int buttonLog = 82;
			if (keyCode == buttonLog) {
				// menuController is set in initializeComponents, so this relies on onCreate having
				// completed. The event still goes on to super.onKeyDown in every case.
				menuController.openCloseMenu();

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming finishes the activity, so the finishing path in onPause then runs clean. Cancel
	 * only closes the dialog.
	 */
	public void showExitDialog() {
		String stationName = stationProfile.getDisplayStationName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_station_message, stationName));
		builder.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	/**
	 * OK moves the whole task to the background and leaves the activity alive. Exit ends the
	 * analytics session and then finishes. Cancel does nothing.
	 */
	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.continue_radio_in_background));
		builder.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveTaskToBack(true);
					}
				});
		builder.setNeutralButton(R.string.exit_app_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				analyticsHelper.endSession(MainActivity.this);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	public void showHideGigyaOverlay(boolean show) {
		gigyaLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public GigyaHelper getGigiyHelper() {
		return gigiyHelper;
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}

	/**
	 * The value is 0 until mainLayout has been through a measure pass.
	 */
	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}

	@Override
	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	/**
	 * The detector is created lazily on the first touch that needs it and reused afterwards.
	 */
	private GestureDetectorCompat getGestureDetector() {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetectorCompat(MainActivity.this,
					new MainActivityGestureDetectorListener());
		}
		return gestureDetector;
	}

	public MotionEventListener getActiveTouchListener() {
		return activeTouchListener;
	}

	public void setActiveTouchListener(MotionEventListener activeTouchListener) {
		this.activeTouchListener = activeTouchListener;
	}

	public VerticalUiController getVerticalUiController() {
		return verticalUiController;
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter()
	{
		return broadcastGroupAdapter;
	}

	public CurrentMaster getStartCurrentMaster() {
		return startCurrentMaster;
	}

	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}

	@Override
	public DataManager getDataManager() {
		return dataManager;
	}

	public FileUploader getFileUploader() {
		return fileUploader;
	}

	/**
	 * Each flag skips the restore once and is then cleared. For example, the first call after
	 * onCreate skips, and a later call runs the base restore.
	 */
	@Override
	public void checkNeedRestoreLastSavedPlayerState() {
		boolean needRestore = true;
		if (thisOnResumeCallIsAfterOnCreate) {
			needRestore = false;
			thisOnResumeCallIsAfterOnCreate = false;
		}
		if (thisOnResumeCallIsAfterPrerollVideo) { 
			needRestore = false;
			thisOnResumeCallIsAfterPrerollVideo = false;
		}
		if (needRestore) {
			super.checkNeedRestoreLastSavedPlayerState();
		}
	}
	
	/**
	 * Both players are unlocked before the base class restores the saved state, so a pending
	 * pre-roll lock cannot block the restored playback.
	 */
	@Override
	public void restoreLastSavedPlayerState() {
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
		uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
		super.restoreLastSavedPlayerState();
		
	}
}
