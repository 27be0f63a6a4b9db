/*
 * Runs startup as a chain of steps that hand off to one another. start loads the master profile;
 * loadMultiStations and useSelectedMultiStation get the station list and a station's profile;
 * continueLoadSelectedStationProfile loads images, may pause for registration, then applies the
 * profile, loads the station data and passes the login gate before openMainActivity. Blocking work
 * runs on the executor, or on a thread of its own for the station list, and results cross to the
 * main thread through the HandlerWrapper. The disposed flag and closableEntity keep callbacks from
 * running after dispose or once the activity is closed. Collaborators such as config,
 * mirabexHttpUtils, storageDAO and the executor are used without checks, so all setters must be
 * called before start.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.ButtonDrawableData.Data;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.ImageLoader.ImageLoaderResult;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Loads what the app needs before the main screen: the master station profile, the station list of
 * a multistation app and the chosen station's profile, its images and its data (slider, menu,
 * current master, page master). SplashActivity and MultistationActivity drive it with setters and
 * callbacks; every step runs on the executor given with setExecutor, every callback that touches
 * the screen is posted to the main thread. StartHelper does the same loading for Android Auto as a
 * state machine of its own.
 */
public class StationLoaderHelper {

	/**
	 * Read by isFirstStart and written by manageFirstStartValue; the stored key string must stay
	 * as it is, or values already saved on devices would no longer be found.
	 */
	public static final String SHARED_IS_FIRST_START = "SHARED_IS_FITST_START";
	/**
	 * Set on the first start; the following start finds it and turns SHARED_IS_FIRST_START off.
	 */
	public static final String SHARED_WAS_STARTED = "SHARED_WAS_STARTED";
	/**
	 * Holds MASTER_STATION_PROFILE_KEY for a one-station app, or "StationProfile_id" plus the
	 * station id once a station of the list is used.
	 */
	public static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
	/**
	 * Empty for the master profile; otherwise the url the station's profile was loaded from.
	 */
	public static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	public static final String SHARED_CALL_SIGN = "SHARED_CALL_SIGN";
	public static final String SHARED_MULTISTATION_CALL_SIGN = "SHARED_MULTISTATION_CALL_SIGN";
	public static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
	public static final String SHARED_STATION_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL_SRC";
	public static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
	public static final String SHARED_ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
	public static final String SHARED_CLOSE_ALARM_DELAY = "SHARED_CLOSE_ALARM_DELAY";

	/**
	 * Names the cached file of the master profile; it matches the "StationProfile.*" pattern that
	 * clearStatinProfilesCache removes.
	 */
	public static final String MASTER_STATION_PROFILE_KEY = "StationProfile_Master";

	/** How long the activated alarm screen stays open when nobody closes it. */
	public static final long DEFAULT_CLOSE_ALARM_DELAY = 5 * 60 * 1000L;

	/**
	 * Called on the main thread with the MultistationMaster when the list has no station for its
	 * last played id.
	 */
	public interface LoadCompleteListener {
		void onComplete(Object params);
	}

	public interface LoadImageComplete {
		/** result is the ImageLoader.ImageLoaderResult of the image, md5OrId its md5 or id. */
		void onComplete(Object result, String md5OrId);
	}

	/**
	 * Loads the image of a button state and stores it as a file in the app's files, so that the
	 * file path can be kept in the Data (ButtonDrawableData.hasFile) and the button drawn later.
	 */
	public static class LoadDataImageRunnable implements Runnable {
		/**
		 * Gets its file path filled in by loadImage: the absolute path on success, an empty string
		 * on failure.
		 */
		private final Data data;
		private final ImageLoader imageLoader;
		private final Context context;

		public LoadDataImageRunnable(Data data, ImageLoader imageLoader, Context context) {
			this.data = data;
			this.imageLoader = imageLoader;
			this.context = context;
		}

		@Override
		public void run() {
			loadImage();
		}

		public void loadImage() {
			// A blocking download on the calling thread, which is why the helper runs it on the
			// executor.
			ImageLoaderResult result = imageLoader.loadImage(data.getUrl(), data.getName(), data.getMd5(), true);
			// The name plus ".png" is used only when the loader has no cached file of its own; see
			// storeImage.
			File file = storeImage(context, result, data.getName() + ".png");
			// Empty rather than null marks a failure for whoever reads the path later.
			data.setFilePath(file == null ? "" : file.getAbsolutePath());
			if (file == null) {
				LogFactory.get().w(StationLoaderHelper.class, "Fail to load image: " + data.getName() + " url : " + data.getUrl());
			}
		}
	}

	/**
	 * The loader's cached file when it has one, else the raw bytes written to fileName in the app's
	 * files; null when there is no image or it can't be written.
	 */
	static File storeImage(Context context, ImageLoaderResult result, String fileName) {
		if (result == null) {
			return null;
		}
		// Both the flag and a non-null file are required; the cached file is returned as it is,
		// not copied into the app's files.
		if (result.hasCachedFile() && result.getCachedFile() != null) {
			return result.getCachedFile();
		}
		if (!result.hasRawImage()) {
			return null;
		}
		// Overwrites any earlier file of the same name, so each image name keeps a single file in
		// getFilesDir.
		File imageFile = new File(context.getFilesDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			// The inner finally closes the stream even when write throws; the outer catch then
			// turns that failure into null.
			try {
				out.write(result.getRawImage());
			} finally {
				out.close();
			}
			return imageFile;
		} catch (Exception e) {
			LogFactory.get().e(StationLoaderHelper.class, "fail to store " + fileName, e);
			return null;
		}
	}

	/**
	 * Not final: setContext can replace it, while handler and preferences stay bound to the
	 * context given to the constructor.
	 */
	private Context context;
	private final ClosableEntity closableEntity;
	private final HandlerWrapper handler;
	private final SharedPreferences preferences;

	private MirabexHttpUtils mirabexHttpUtils;
	private AdIdProviderHelper adIdProviderHelper;
	private ImageLoader imageLoader;
	private ImageDecoder imageDecoder;
	private Config config;
	private InterstitialController interstitialController;
	private AdSyncController adSyncController;
	private StorageDAO storageDAO;
	private DataManager dataManager;
	private UiManager uiManager;
	private AnalyticsHelper analyticsHelper;
	private OmnitureHelper omnitureHelper;
	private TrafficHelper trafficHelper;
	private TestingHelper testingHelper;
	private GigyaHelper gigyaHelper;
	private ExecutorService executor;

	/**
	 * Set by start, useSelectedMultiStation, continueLoadSelectedStationProfile and
	 * setStationProfile; loadMultiStations reads its list url and selectAndLoadStationData applies
	 * it.
	 */
	private StationProfile stationProfile;
	/**
	 * Kept so that useSelectedMultiStation can record and back up the station played last.
	 */
	private MultistationMaster multistationMaster;
	/**
	 * Volatile because dispose may run on another thread than the executor steps and posted
	 * runnables that read it.
	 */
	private volatile boolean disposed = false;

	/**
	 * Callbacks set by the driving activity; each one runs on the main thread, and a null one is
	 * skipped.
	 */
	private RunnableWithParams<StationProfile> onStationProfileSelected;
	private RunnableWithParams<Boolean> onCheckUserRegistration;
	private LoadCompleteListener afterStationsFirstLoaded;
	private Runnable continueStartMultistation;
	private Runnable continueStartMaster;
	private RunnableWithParams<Object[]> onSliderMasterLoaded;
	private Runnable openMainActivity;
	private Runnable onShowErrorMessage;
	private LoadImageComplete stationProfileImageLoaded;

	/**
	 * @param context the activity that drives the loader
	 * @param closableEntity the same activity: nothing is posted back once it is closed
	 */
	public StationLoaderHelper(Context context, ClosableEntity closableEntity) {
		this.context = context;
		this.closableEntity = closableEntity;
		// All posts go to the main looper through HandlerWrapper, whatever thread builds this
		// helper.
		this.handler = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), closableEntity);
		// The same default preferences the static helpers below read and write.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ///////////////////////////////////////////////////
	// ////////////// Steps ///////////////////
	// ///////////////////////////////////////////////////

	/**
	 * Loads the master station profile, then hands over to continueStartMultistation (multistation
	 * app) or continueStartMaster (one station), on the main thread.
	 */
	public void start() {
		LogFactory.get().i(StationLoaderHelper.class, "start");
		// Runs on the executor; setExecutor and setConfig must have been called first.
		execute(new Runnable() {
			@Override
			public void run() {
				// Only the exact string "1" selects a multistation app; a missing property counts
				// as a single station.
				boolean isMultistation = "1".equals(config.getProperty("multistation"));
				// These flags are set before any request of this run is made.
				mirabexHttpUtils.setFirstRequestForMultistation(isMultistation);
				mirabexHttpUtils.setFirstRequestForAdId(true);
				adIdProviderHelper.requestUpdate();

				if (!isMultistation) {
					// one station: the master profile is the station's profile
					preferences.edit().putString(SHARED_LAST_STATION_PROFILE_KEY, MASTER_STATION_PROFILE_KEY)
							.putString(SHARED_LAST_STATION_PROFILE_URL, "").commit();
				}

				// The empty url makes loadStationProfile use the master profile request.
				StationProfile profile = loadStationProfile("", MASTER_STATION_PROFILE_KEY);
				if (profile == null) {
					showError("load master station profile error");
				} else {
					stationProfile = profile;
					// post skips a null callback, so an unset continuation ends loading silently,
					// without an error.
					post(isMultistation ? continueStartMultistation : continueStartMaster);
				}
			}
		});
	}

	/**
	 * Loads the station list (see restoreOrLoadMultistations). The station played last is loaded
	 * at once; with none, afterStationsFirstLoaded lets the user choose one.
	 */
	public void loadMultiStations() {
		// Needs stationProfile, from start or setStationProfile; the list is fetched on its own
		// thread and the callbacks come back through handler on the main thread.
		restoreOrLoadMultistations(context, stationProfile.getStationListUrl(), isFirstStart(context), mirabexHttpUtils, storageDAO, handler,
				new DataCallback<MultistationMaster>() {
					@Override
					public void onReady(final MultistationMaster master) {
						if (master == null) {
							showError("load multistations: no data");
							return;
						}
						multistationMaster = master;
						// With no stored list, as on a first start, the downloaded list keeps no
						// last played id, and this branch lets the user choose.
						if (master.getStationByStationId(master.getLastPlayedStationId()) == null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Checked on the main thread because the activity can close
									// between the download and this post.
									if (afterStationsFirstLoaded != null && !closableEntity.isClosed()) {
										afterStationsFirstLoaded.onComplete(master);
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The station is looked up by the list's own last played id, so
									// the lookup and the id always come from the same list.
									useSelectedMultiStation(master.getStationByStationId(master.getLastPlayedStationId()));
								}
							});
						}
					}

					@Override
					public void onError(Exception e) {
						LogFactory.get().e(StationLoaderHelper.class, "load multistations error", e);
						showError("load multistations error");
					}

					@Override
					public void onTimeout(java.net.SocketTimeoutException e) {
						LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout", e);
						showError("load multistations timeout");
					}
				});
	}

	/**
	 * Loads the profile of the chosen station (remembered as the last played one), then hands over
	 * to continueStartMaster on the main thread.
	 */
	public void useSelectedMultiStation(final MultistationItem item) {
		execute(new Runnable() {
			@Override
			public void run() {
				// Checked on the executor, so a bad item ends in showError on the main thread
				// instead of throwing at the caller.
				if (item == null || TextUtils.isEmpty(item.getNxtSrnUrl())) {
					showError("Selected multistation is null or its station profile url is empty: " + item);
					return;
				}
				// "StationProfile_id" + station id names both the cached file and the last profile
				String key = "StationProfile_id" + item.getStationId();
				// Written before the profile is loaded; loadStationProfile writes the same key
				// again when it succeeds.
				preferences.edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key)
						.putString(SHARED_LAST_STATION_PROFILE_URL, item.getNxtSrnUrl()).commit();

				StationProfile profile = loadStationProfile(item.getNxtSrnUrl(), key);
				if (profile == null) {
					showError("load station profile error, station: " + item);
					return;
				}
				// Null unless the list came through loadMultiStations or setMultistationMaster;
				// then the last played id is not recorded.
				if (multistationMaster != null) {
					multistationMaster.setLastPlayedStationId(item.getStationId());
					storageDAO.backupData(MultistationMaster.class, multistationMaster);
				}
				stationProfile = profile;
				post(continueStartMaster);
			}
		});
	}

	/**
	 * Loads the profile's images, offers the user registration, then applies the profile and loads
	 * the station's data; openMainActivity runs when all of it is there.
	 */
	public void continueLoadSelectedStationProfile(final StationProfile profile) {
		execute(new Runnable() {
			@Override
			public void run() {
				// Stored in the field so that selectAndLoadStationData, which may run much later
				// after registration, applies this profile.
				stationProfile = profile;
				// Image downloads block this step before the registration check is made.
				loadImagesForStationProfile(profile);
				checkUserRegistration();
			}
		});
	}

	/** Resumes the loading paused while the registration screen was open. */
	public void coninueLoadingAfterBreakForUserRegistration() {
		execute(new Runnable() {
			@Override
			public void run() {
				selectAndLoadStationData();
			}
		});
	}

	/**
	 * onCheckUserRegistration runs on the main thread; its param true means the registration
	 * screen was opened and loading waits for coninueLoadingAfterBreakForUserRegistration.
	 */
	private void checkUserRegistration() {
		// Without a registration callback the chain goes straight on, still on the executor
		// thread.
		if (onCheckUserRegistration == null) {
			selectAndLoadStationData();
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reset to FALSE before each run, so a value left from an earlier run can't pause
				// loading.
				onCheckUserRegistration.setParam(Boolean.FALSE);
				onCheckUserRegistration.run();
				if (Boolean.TRUE.equals(onCheckUserRegistration.getParam())) {
					LogFactory.get().i(StationLoaderHelper.class, "loading paused for user registration");
				} else {
					// Sends the rest back to the executor, since selectAndLoadStationData
					// downloads and must not run on the main thread.
					coninueLoadingAfterBreakForUserRegistration();
				}
			}
		});
	}

	private void selectAndLoadStationData() {
		// Read once, so applying and loading use the same profile even if a setter replaces the
		// field meanwhile.
		StationProfile profile = stationProfile;
		useSelectedStationProfile(profile);
		// The profile is applied before its data loads, so a data failure still leaves its
		// settings stored.
		if (loadStationData(profile)) {
			openMainActivityAfterLogin();
		} else {
			showError("load station data error");
		}
	}

	/**
	 * The login gate (a Gigya module, when the app has one) comes last: openMainActivity runs when
	 * the user may continue, logged in or allowed to skip the login.
	 */
	private void openMainActivityAfterLogin() {
		// Without a login helper, or when the context is not a BaseActivity as gigyaHelper.start
		// needs, the main activity opens at once.
		if (gigyaHelper == null || !(context instanceof BaseActivity)) {
			post(openMainActivity);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				gigyaHelper.start((BaseActivity) context, new RunnableWithParams<Integer>() {
					@Override
					public void run() {
						int status = getParam();
						// canSkip(true) is asked only when the status is neither CAN_CONTINUE nor
						// MODULE_NOT_USED; any other outcome ends in showError.
						if (status == GigyaHelper.Results.CAN_CONTINUE || status == GigyaHelper.Results.MODULE_NOT_USED || gigyaHelper.canSkip(true)) {
							post(openMainActivity);
						} else {
							showError("login not done, status: " + status);
						}
					}
				});
			}
		});
	}

	/**
	 * Applies the profile: preferences, ad controllers, traffic, the DataManager, UI styles and the
	 * station values kept in preferences; then tells onStationProfileSelected.
	 */
	private void useSelectedStationProfile(final StationProfile source) {
		// The test helper may hand back another profile; everything below, including the backup
		// and the callback, uses p, not source.
		final StationProfile p = testingHelper.prepareTestData(1102, source, context);
		LogFactory.get().i(StationLoaderHelper.class, "Use station profile: " + p.getCallSign());

		// commit writes synchronously, which is acceptable here because this runs on the executor
		// thread.
		preferences.edit()
				.putInt("SampleRateFromService", p.getSampleRate())
				.putInt("ChannelsCountFromService", p.getChannelCount())
				.putString("MASTER_STATION_ICON_URL", p.getLogoUrl())
				.putString("MASTER_STATION_ICON_MD5", p.getLogoMd5())
				.commit();

		// loadStationProfile already set the first three values; this step sets them again
		// together with the audio/video and ad sync values.
		interstitialController.prefs().adInterstitialShowDelay().set(p.getAdInerstitialDelay());
		interstitialController.prefs().skipInterstitialAfterVideo().set(p.getAdInerstitialSkip());
		interstitialController.prefs().skipInterstitialAfterBackground().set(p.getAdInerstitialBackgroundSkip());
		interstitialController.prefs().enabledAdAudioVideo().set(p.isPrerollVideoPrerollAudioEnabled());
		interstitialController.prefs().adVideoRestartDelay().set(p.getAdPrerollVideoRestartInBackground());
		adSyncController.prefs().adSyncUrl().set(p.getAdSyncUrl());
		adSyncController.prefs().adSyncPool().set(p.getAdSyncPoll());
		adSyncController.prefs().adSyncEnabled().set(p.getAdSync());

		trafficHelper.setTrafficUrl(p.getTrafficUrl());
		dataManager.setStationProfile(p);
		uiManager.prepareStyles(p);
		setCallSign(context, p.getCallSign());
		setMultistationCallSign(context, p.getMultistationCallSign());
		setStationGroupName(context, p.getGroupName());
		setStationStreamUrlSrc(context, p.getStreamUrlSrc());
		setPrerollAudioUrl(context, p.getPrerollAudioUrl());
		setAlarmIntroUrl(context, p.getAlarmIntro());
		analyticsHelper.resetSession(context);

		// Only the app's own decoder preloads its placeholder image; any other decoder is left
		// alone.
		if (imageDecoder instanceof TunekastImageDecoder) {
			((TunekastImageDecoder) imageDecoder).preloadNotAvalableImage(context);
		}

		// Stored by class for later readers, apart from the per-key profile file written in
		// loadStationProfile.
		storageDAO.backupData(StationProfile.class, p);
		interstitialController.prefs().saveAdVideoData(new AdInterstitialData(p));

		// Posted rather than called, because this runs on the executor and the callback touches
		// the activity.
		if (onStationProfileSelected != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!closableEntity.isClosed()) {
						onStationProfileSelected.setAndRun(p);
					}
				}
			});
		}
	}

	/**
	 * Loads slider (station type 3 only), navigation, current master and page master, in that
	 * order, and stores each; false at the first that is missing.
	 */
	private boolean loadStationData(final StationProfile profile) {
		boolean needSlider = profile.getStationType() == 3;
		// All urls are checked before any download, so nothing is fetched or stored when one is
		// missing; a station of type 3 with an empty slider url fails here.
		if (TextUtils.isEmpty(profile.getNavigationControlUrl()) || TextUtils.isEmpty(profile.getCurrentUrl())
				|| TextUtils.isEmpty(profile.getPageMasterUrl()) || (needSlider && TextUtils.isEmpty(profile.getSliderUrl()))) {
			LogFactory.get().e(StationLoaderHelper.class, "Station data urls missing, stationProfile: " + profile);
			return false;
		}

		if (needSlider) {
			SliderMaster sliderMaster = load(profile.getSliderUrl(), SliderMaster.class);
			if (sliderMaster == null) {
				return false;
			}
			sliderMaster = testingHelper.prepareTestData(5620, sliderMaster, context);
			storageDAO.backupData(SliderMaster.class, sliderMaster);
			if (onSliderMasterLoaded != null) {
				// The callback receives the profile and the slider master, in that order.
				final Object[] params = new Object[] { profile, sliderMaster };
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!closableEntity.isClosed()) {
							onSliderMasterLoaded.setAndRun(params);
						}
					}
				});
			}
		}

		// The url passes through testingHelper first, which may return a different one.
		NavigationControl navigationControl = load(testingHelper.prepareTestData(1132, profile.getNavigationControlUrl()), NavigationControl.class);
		if (navigationControl == null) {
			return false;
		}
		navigationControl = testingHelper.prepareTestData(5600, navigationControl, context);
		storageDAO.backupData(NavigationControl.class, navigationControl);
		// Menu images are loaded only when this helper call returns non-null.
		if (testingHelper.prepareTestData(5610, navigationControl, context, profile, handler) != null) {
			loadMenuImages(navigationControl);
		}

		CurrentMaster currentMaster = load(testingHelper.prepareTestData(1131, profile.getCurrentUrl()), CurrentMaster.class);
		if (currentMaster == null) {
			return false;
		}
		storageDAO.backupData(CurrentMaster.class, currentMaster);
		// The image interstitial values come from the current master and are saved with its poll
		// interval before the page master is requested.
		AdInterstitialData imageData = new AdInterstitialData();
		imageData.setLoadComplete(true);
		imageData.setParameters(currentMaster.getAdInterstitialImageParameters());
		imageData.setPartnerId(currentMaster.getAdInterstitialImagePartnerId());
		imageData.setSiteId(currentMaster.getAdInterstitialImageSiteId());
		imageData.setAdLibType(currentMaster.getAdInterstitialImageLibType());
		interstitialController.prefs().adInterstitialPool().set(currentMaster.getAdInterstitialPoll());
		interstitialController.prefs().saveAdInterstitialData(imageData);

		// A failure here returns false after the slider, navigation and current master have
		// already been stored and their callbacks posted.
		PageMaster pageMaster = load(profile.getPageMasterUrl(), PageMaster.class);
		if (pageMaster == null) {
			return false;
		}
		storageDAO.backupData(PageMaster.class, pageMaster);

		// Banner values of the page master are saved by JSONSharedPreferencesStorage into the
		// default preferences under the tag name set below.
		AdRequestProperties pageMasterProps = new AdRequestProperties();
		pageMasterProps.setWidthFromString(pageMaster.getAdWidth());
		pageMasterProps.setHeightFromString(pageMaster.getAdHeight());
		pageMasterProps.setPollTime(pageMaster.getAdPoll());
		pageMasterProps.setAdParameters(pageMaster.getAdParamaters());
		pageMasterProps.setSiteId(pageMaster.getAdSiteId());
		pageMasterProps.setPartnerId(pageMaster.getAdPartnerId());
		pageMasterProps.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
		JSONSharedPreferencesStorage.save(pageMasterProps, preferences);

		AdInterstitialData videoData = new AdInterstitialData();
		videoData.setSiteId(pageMaster.getAdVideoSiteId());
		videoData.setPartnerId(pageMaster.getAdVideoPartnerId());
		videoData.setParameters(pageMaster.getAdVideoParameters());
		videoData.setAdLibType(pageMaster.getAdVideoLibType());
		videoData.setLoadComplete(true);
		interstitialController.prefs().savePageMasterAdVideoData(videoData);
		return true;
	}

	private <T> T load(String url, Class<T> type) {
		// Adds the common dynamic parameters; this full url is also what gets logged on failure.
		String urlWithParams = mirabexHttpUtils.setCommonDynamicParameters(url);
		// Blocks until the response is parsed into type; null means the load failed.
		T data = mirabexHttpUtils.getDataSync(urlWithParams, type, handler);
		if (data == null) {
			LogFactory.get().e(StationLoaderHelper.class, "fail to load " + type.getSimpleName() + ", url: " + urlWithParams);
		}
		return data;
	}

	/** The "enabled" image of each menu item but "ad", under "<name>_enabled"; failures are only logged. */
	private void loadMenuImages(NavigationControl navigationControl) {
		for (MenuItem menuItem : navigationControl.getMenuItems()) {
			if (!"ad".equals(menuItem.getName())) {
				String imageName = menuItem.getName() + "_enabled";
				// A missing url or md5 is logged like a failed load, and the loop goes on with the
				// next item.
				if (TextUtils.isEmpty(menuItem.getEnableUrl()) || TextUtils.isEmpty(menuItem.getEnableMd5())
						|| SimpleTrimDrawable.loadSimpleTrimDrawable(context, menuItem.getEnableUrl(), imageName, menuItem.getEnableMd5(), imageLoader, imageDecoder) == null) {
					LogFactory.get().w(StationLoaderHelper.class, "Fail to load: " + imageName + " url : " + menuItem.getEnableUrl());
				}
			}
		}
	}

	/**
	 * The profile from the cached file when the app version is unchanged, else downloaded (an empty
	 * url means the master profile); stored under key with what it sets up. Null on failure.
	 */
	private StationProfile loadStationProfile(String profileUrl, String key) {
		// Runs before the cache check, so the stored version code is updated even when the cached
		// profile is used.
		boolean newVersion = checkVersionCode();
		// Takes the version result, so buffer settings reset on a first start or once after an
		// update.
		checkBufferSizeVersion(isFirstStart(context), newVersion);

		StationProfile profile = null;
		// For example, the same versionCode and a non-empty cached file for the key: the file is
		// used and no request is made; a new versionCode always downloads.
		if (!newVersion && !storageDAO.hasEmptyRestoreInFiles(key)) {
			LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
			profile = storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.FALSE);
		}
		if (profile == null) {
			LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
			// Records which url is being requested; empty for the master profile.
			preferences.edit().putString("SHARED_GET_STATION_PROFILE_URL", profileUrl).commit();
			if (TextUtils.isEmpty(profileUrl)) {
				profile = mirabexHttpUtils.getStationProfileSync(handler);
			} else {
				profile = mirabexHttpUtils.getStationProfileNoInitMasterSync(profileUrl, handler);
			}
		}
		if (profile == null) {
			return null;
		}

		// Backed up before testingHelper changes it below, so the file and the AdInterstitialData
		// hold the profile as received.
		storageDAO.backupDataToFiles(key, profile);
		storageDAO.backupData(AdInterstitialData.class, new AdInterstitialData(profile));
		// The call sign is captured now, so the posted run reports this profile's value.
		handler.post(new RunnableWithParams<String>(profile.getCallSign()) {
			@Override
			public void run() {
				omnitureHelper.onAppStart(context, getParam());
			}
		});
		profile = testingHelper.prepareTestData(1102, profile, context);
		// During start of a multistation app this stores the master key; a later
		// useSelectedMultiStation load overwrites it with the station key.
		preferences.edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();

		// Only part of the profile is applied here; useSelectedStationProfile applies all of it
		// once the station is chosen.
		interstitialController.prefs().adInterstitialShowDelay().set(profile.getAdInerstitialDelay());
		interstitialController.prefs().skipInterstitialAfterVideo().set(profile.getAdInerstitialSkip());
		interstitialController.prefs().skipInterstitialAfterBackground().set(profile.getAdInerstitialBackgroundSkip());
		trafficHelper.setTrafficUrl(profile.getTrafficUrl());
		setPrerollAudioUrl(context, profile.getPrerollAudioUrl());
		setAlarmIntroUrl(context, profile.getAlarmIntro());
		return profile;
	}

	/** Stores the versionCode when it changed; true then, or when it can't be read. */
	private boolean checkVersionCode() {
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// The default of -1 makes a first run, with nothing stored, count as a new version.
			if (versionCode == preferences.getInt("SHARED_APP_VERSION_CODE", -1)) {
				return false;
			}
			preferences.edit().putInt("SHARED_APP_VERSION_CODE", versionCode).commit();
		} catch (Exception e) {
			LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", e);
		}
		return true;
	}

	/** Audio buffer preferences back to their defaults on first start, or once on a new version. */
	private void checkBufferSizeVersion(boolean isFirstStart, boolean isNewVersion) {
		// Trace: a first start resets; a later new version with the flag still 0 resets and sets
		// it to 1; further new versions find 1 and skip.
		if (isFirstStart || (isNewVersion && preferences.getInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 0) != 1)) {
			preferences.edit().putInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 1)
					.putString(context.getString(R.string.pref_total_buffer_size), context.getString(R.string.total_buffer_size_default))
					.putString(context.getString(R.string.pref_buffer_start_play), context.getString(R.string.buffer_start_play_default))
					.putString(context.getString(R.string.pref_buffer_resume_download), context.getString(R.string.buffer_resume_download_default))
					.putInt(context.getString(R.string.pref_buffer_size_mode), 1).commit();
		}
	}

	/**
	 * Splash image (handed to stationProfileImageLoaded), then the no-cover image and the weather
	 * and traffic button images; without a splash image none of them is loaded.
	 */
	private void loadImagesForStationProfile(StationProfile profile) {
		// Both url and md5 are needed; otherwise only the background md5 is dropped, and the
		// no-cover and button preferences keep what they held before.
		if (TextUtils.isEmpty(profile.getSplashScreenUlr()) || TextUtils.isEmpty(profile.getSplashScreenMd5())) {
			LogFactory.get().e(StationLoaderHelper.class, "Load station profile images: Splash screen url is null");
			preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
			return;
		}
		final String md5 = profile.getSplashScreenMd5();
		// Blocking download, kept by the loader under "splash.png" with its md5.
		final ImageLoaderResult splash = imageLoader.loadImage(profile.getSplashScreenUlr(), "splash.png", md5, true);
		if (splash == null) {
			preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
		} else {
			// The md5 is kept only when the loader returned a result, and the callback receives
			// that same result.
			preferences.edit().putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5", md5).commit();
			if (stationProfileImageLoaded != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!closableEntity.isClosed()) {
							stationProfileImageLoaded.onComplete(splash, md5);
						}
					}
				});
			}
		}

		// An empty url or a failed store removes both no-cover preferences, so no stale file path
		// stays behind.
		File noCover = TextUtils.isEmpty(profile.getNoCoverUrl()) ? null
				: storeImage(context, imageLoader.loadImage(profile.getNoCoverUrl(), "nocover", profile.getNoCoverMd5(), true), "noCover.png");
		if (noCover == null) {
			preferences.edit().remove("SHARED_NO_COVER_FILE_NAME").remove("SHARED_NO_COVER_FILE_MD5").commit();
		} else {
			preferences.edit().putString("SHARED_NO_COVER_FILE_NAME", noCover.getAbsolutePath())
					.putString("SHARED_NO_COVER_FILE_MD5", profile.getNoCoverMd5()).commit();
		}

		ButtonDrawableData weather = null;
		// Needs the weather audio url and the enabled image url; the pressed image is optional,
		// see loadButtonImages.
		if (!TextUtils.isEmpty(profile.getWeatherAudioUrl()) && !TextUtils.isEmpty(profile.getWeatherAlertEnabledImgUrl())) {
			weather = loadButtonImages(new Data("WeatherButtonEnabled", profile.getWeatherAlertEnabledImgUrl(), profile.getWeatherAlertEnabledImgMd5(), ""),
					new Data("WeatherButtonPressed", profile.getWeatherAlertPressedImgUrl(), profile.getWeatherAlertPressedImgMd5(), ""));
		}
		ButtonDrawableData traffic = null;
		if (!TextUtils.isEmpty(profile.getTrafficUrl()) && !TextUtils.isEmpty(profile.getTrafficAlertEnabledImgUrl())) {
			traffic = loadButtonImages(new Data("TrafficButtonEnabled", profile.getTrafficAlertEnabledImgUrl(), profile.getTrafficAlertEnabledImgMd5(), ""),
					new Data("TrafficButtonEnabledPressed", profile.getTrafficAlertPressedImgUrl(), profile.getTrafficAlertPressedImgMd5(), ""));
		}
		// One editor for both buttons, written or removed together in a single commit.
		SharedPreferences.Editor editor = preferences.edit();
		putButtonData(editor, "SHARED_WEATHER_BUTTON_DATA", weather);
		putButtonData(editor, "SHARED_TRAFFIC_BUTTON_DATA", traffic);
		editor.commit();
	}

	/** The enabled image and, when it has a url, the pressed one. */
	private ButtonDrawableData loadButtonImages(Data enabled, Data pressed) {
		ButtonDrawableData data = new ButtonDrawableData();
		data.setEnabled(enabled);
		// Loads run one after another on the calling thread, which here is the executor.
		new LoadDataImageRunnable(enabled, imageLoader, context).loadImage();
		// Without a pressed url the data keeps no pressed state.
		if (!TextUtils.isEmpty(pressed.getUrl())) {
			data.setPressed(pressed);
			new LoadDataImageRunnable(pressed, imageLoader, context).loadImage();
		}
		return data;
	}

	private static void putButtonData(SharedPreferences.Editor editor, String key, ButtonDrawableData data) {
		// Serialized only when hasFile() is true; otherwise, as with null data, the key is removed
		// so no old button stays stored.
		JSONObject json = data != null && data.hasFile() ? new ButtonDrawableData.Serelizer().serialize(data, null) : null;
		if (json == null) {
			editor.remove(key);
		} else {
			editor.putString(key, json.toString());
		}
	}

	private void execute(Runnable step) {
		// Steps are dropped once disposed, so executor.execute is never called on the executor
		// that dispose shut down.
		if (!disposed) {
			executor.execute(step);
		}
	}

	/**
	 * Null callbacks are dropped here, so callers can pass unset ones.
	 */
	private void post(final Runnable callback) {
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked when the post runs, not when it is queued, so a step that finishes
					// after dispose or close doesn't reach the activity.
					if (!disposed && !closableEntity.isClosed()) {
						callback.run();
					}
				}
			});
		}
	}

	/** Logs the reason and tells onShowErrorMessage (on the main thread). */
	private void showError(String reason) {
		LogFactory.get().e(StationLoaderHelper.class, reason);
		// disposed is checked here and again in post, so a late error after dispose shows nothing.
		if (onShowErrorMessage != null && !disposed) {
			post(onShowErrorMessage);
		}
	}

	/** Stops the loading: steps not yet run are dropped, a running download is interrupted. */
	public void dispose() {
		// Set before shutdownNow, so steps already running see it in post and showError.
		disposed = true;
		if (executor != null) {
			// shutdownNow interrupts the running step and returns those still queued without
			// running them; the helper can't start new steps afterwards.
			executor.shutdownNow();
		}
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	// ///////////////////////////////////////////////////
	// ////////////// Station list ///////////////////
	// ///////////////////////////////////////////////////

	/**
	 * Hands the station list to result on the handler's thread. A first start always downloads it;
	 * later the stored list is kept while its md5 matches the server's, else downloaded again. A
	 * downloaded list keeps the station played last.
	 */
	public static void restoreOrLoadMultistations(final Context context, final String url, final boolean isFirst,
			final MirabexHttpUtils mirabexHttpUtils, final StorageDAO storageDAO, final HandlerWrapper handler,
			final DataCallback<MultistationMaster> result) {
		// A thread of its own, not the executor, so dispose doesn't stop it; the result still goes
		// through handler, which checks the closable entity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty url ends in onError without any request.
				if (TextUtils.isEmpty(url)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							result.onError(new IllegalArgumentException("station list url is empty"));
						}
					});
					return;
				}
				String urlWithParams = mirabexHttpUtils.setCommonDynamicParameters(url);
				// On a first start the stored list is ignored, so the full list is downloaded.
				MultistationMaster stored = isFirst ? null : storageDAO.restoreData(MultistationMaster.class);
				MultistationMaster master = null;
				if (stored != null && stored.getListMd5() != null) {
					// Same url with its data parameter set to md5; the two md5 values are compared
					// ignoring letter case.
					MultistationMaster md5 = mirabexHttpUtils.getDataSync(MirabexHttpUtils.replaceParameter(urlWithParams, "data", "md5"),
							MultistationMaster.class, handler);
					// A failed md5 request leaves master null, which falls through to the full
					// download below.
					if (md5 != null && stored.getListMd5().equalsIgnoreCase(md5.getListMd5())) {
						master = stored;
					}
				}
				if (master == null) {
					master = mirabexHttpUtils.getDataSync(urlWithParams, MultistationMaster.class, handler);
					if (master == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								result.onError(new Exception("fail to load multistation, url: " + url));
							}
						});
						return;
					}
					// Carries the last played station over from the stored list; on a first start
					// stored is null, so it is cleared.
					master.setLastPlayedStationId(stored != null ? stored.getLastPlayedStationId() : null);
				}
				// Set for a reused stored list as well as a new one, then stored before the result
				// is posted.
				master.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
				storageDAO.backupData(MultistationMaster.class, master);

				final MultistationMaster multistation = master;
				handler.post(new Runnable() {
					@Override
					public void run() {
						result.onReady(multistation);
					}
				});
			}
		}, "RestoreOrLoadMultistations").start();
	}

	/** Removes the cached station profiles (key "StationProfile.*") from files and temp. */
	public static void clearStatinProfilesCache(StorageDAO storageDAO) {
		// Removes the class-keyed profile, then every file and temp key matching the pattern,
		// which covers both "StationProfile_Master" and "StationProfile_id" keys.
		storageDAO.removeData(StationProfile.class);
		ArrayList<String> keys = storageDAO.getKeysInFiles("StationProfile.*", Context.MODE_PRIVATE);
		for (String key : keys) {
			LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from files");
			storageDAO.removeKeyInFiles(key);
		}
		keys = storageDAO.getKeysInTemp("StationProfile.*", Context.MODE_PRIVATE);
		for (String key : keys) {
			LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from temp");
			storageDAO.removeKeyInTemp(key);
		}
	}

	// ///////////////////////////////////////////////////
	// ////////////// Values kept in preferences ///////////////////
	// ///////////////////////////////////////////////////

	/**
	 * Called once per start of the app. The first start stays "first" until the app is started
	 * again; forceFirstStart makes the coming start count as a first one once more.
	 */
	public static void manageFirstStartValue(Context context, boolean forceFirstStart) {
		// Trace from a new install: start 1 sets SHARED_WAS_STARTED and SHARED_IS_FIRST_START
		// keeps its default true; start 2 finds SHARED_WAS_STARTED and stores false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (forceFirstStart) {
			prefs.edit().putBoolean(SHARED_IS_FIRST_START, true).putBoolean(SHARED_WAS_STARTED, false).commit();
		} else if (prefs.getBoolean(SHARED_WAS_STARTED, false)) {
			prefs.edit().putBoolean(SHARED_IS_FIRST_START, false).commit();
		} else {
			prefs.edit().putBoolean(SHARED_WAS_STARTED, true).commit();
		}
	}

	public static boolean isFirstStart(Context context) {
		// Default true: with nothing stored yet the app counts as first started.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_FIRST_START, true);
	}

	public static String getLastStationProfileKey(Context context) {
		return getString(context, SHARED_LAST_STATION_PROFILE_KEY);
	}

	public static String getLastStationProfileUrl(Context context) {
		return getString(context, SHARED_LAST_STATION_PROFILE_URL);
	}

	public static void setCallSign(Context context, String callSign) {
		putString(context, SHARED_CALL_SIGN, callSign);
	}

	public static String getCallSign(Context context) {
		return getString(context, SHARED_CALL_SIGN);
	}

	public static void setMultistationCallSign(Context context, String callSign) {
		putString(context, SHARED_MULTISTATION_CALL_SIGN, callSign);
	}

	public static String getMultistationCallSign(Context context) {
		return getString(context, SHARED_MULTISTATION_CALL_SIGN);
	}

	public static void setStationGroupName(Context context, String groupName) {
		putString(context, SHARED_STATION_GROUP_NAME, groupName);
	}

	public static void setStationStreamUrlSrc(Context context, String streamUrlSrc) {
		putString(context, SHARED_STATION_STREAM_URL_SRC, streamUrlSrc);
	}

	public static void setPrerollAudioUrl(Context context, String prerollAudioUrl) {
		putString(context, SHARED_PREROLL_AUDIO_URL, prerollAudioUrl);
	}

	public static void setAlarmIntroUrl(Context context, String alarmIntroUrl) {
		putString(context, SHARED_ALARM_INTRO_URL, alarmIntroUrl);
	}

	public static long getCloseAlarmDelay(Context context) {
		// Read in the same unit as DEFAULT_CLOSE_ALARM_DELAY, which is used when nothing is
		// stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_CLOSE_ALARM_DELAY, DEFAULT_CLOSE_ALARM_DELAY);
	}

	private static String getString(Context context, String key) {
		// A missing key reads as an empty string.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	private static void putString(Context context, String key, String value) {
		// Each call commits on its own; useSelectedStationProfile makes six such commits in a row
		// on the executor thread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	// ///////////////////////////////////////////////////
	// ////////////// Setters ///////////////////
	// ///////////////////////////////////////////////////

	public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
		this.mirabexHttpUtils = mirabexHttpUtils;
	}

	public void setAdIdProviderHelper(AdIdProviderHelper adIdProviderHelper) {
		this.adIdProviderHelper = adIdProviderHelper;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setImageDecoder(ImageDecoder imageDecoder) {
		this.imageDecoder = imageDecoder;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public void setContext(Context context) {
		// Later steps use the new context for files, package info and the static preference
		// helpers; the handler and preferences field stay bound to the constructor's context.
		this.context = context;
	}

	public void setInterstitialController(InterstitialController interstitialController) {
		this.interstitialController = interstitialController;
	}

	public void setAdSyncController(AdSyncController adSyncController) {
		this.adSyncController = adSyncController;
	}

	public void setStorageDAO(StorageDAO storageDAO) {
		this.storageDAO = storageDAO;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void setUiManager(UiManager uiManager) {
		this.uiManager = uiManager;
	}

	public void setAnalyticsHelper(AnalyticsHelper analyticsHelper) {
		this.analyticsHelper = analyticsHelper;
	}

	public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
		this.omnitureHelper = omnitureHelper;
	}

	public void setTrafficHelper(TrafficHelper trafficHelper) {
		this.trafficHelper = trafficHelper;
	}

	public void setTestingHelper(TestingHelper testingHelper) {
		this.testingHelper = testingHelper;
	}

	public void setGigyaHelper(GigyaHelper gigyaHelper) {
		this.gigyaHelper = gigyaHelper;
	}

	public void setExecutor(ExecutorService executor) {
		// Required before start or any other step; dispose shuts it down for good.
		this.executor = executor;
	}

	public void setStationProfile(StationProfile stationProfile) {
		// Lets loadMultiStations or selectAndLoadStationData work with a profile that start did
		// not load.
		this.stationProfile = stationProfile;
	}

	public void setMultistationMaster(MultistationMaster multistationMaster) {
		this.multistationMaster = multistationMaster;
	}

	public void setOnStationProfileSelected(RunnableWithParams<StationProfile> onStationProfileSelected) {
		this.onStationProfileSelected = onStationProfileSelected;
	}

	public void setOnCheckUserRegistration(RunnableWithParams<Boolean> onCheckUserRegistration) {
		this.onCheckUserRegistration = onCheckUserRegistration;
	}

	public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded) {
		this.afterStationsFirstLoaded = afterStationsFirstLoaded;
	}

	public void setContinueStartMultistation(Runnable continueStartMultistation) {
		this.continueStartMultistation = continueStartMultistation;
	}

	public void setContinueStartMaster(Runnable continueStartMaster) {
		this.continueStartMaster = continueStartMaster;
	}

	public void setOnSliderMasterLoaded(RunnableWithParams<Object[]> onSliderMasterLoaded) {
		this.onSliderMasterLoaded = onSliderMasterLoaded;
	}

	public void setOpenMainActivity(Runnable openMainActivity) {
		this.openMainActivity = openMainActivity;
	}

	public void setOnShowErrorMessage(Runnable onShowErrorMessage) {
		this.onShowErrorMessage = onShowErrorMessage;
	}

	public void setStationProfileImageLoaded(LoadImageComplete stationProfileImageLoaded) {
		this.stationProfileImageLoaded = stationProfileImageLoaded;
	}
}
