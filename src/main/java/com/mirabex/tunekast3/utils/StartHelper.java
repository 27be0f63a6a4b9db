/*
 * Runs the app's startup loading as a state machine on its own background thread. The constructor
 * starts a thread that loops in doWork: while state is NONE or WAIT it sleeps one second,
 * otherwise it runs the step for the current state, and that step sets the next state. Steps that
 * need the UI (version check, registration, picking a station) set WAIT and call the Listener, and
 * the caller resumes the flow through versionCheckedContinueRun, continueAfterRegistration or
 * userSelectMultistationContinueLoad. The path runs from config to the master profile, then
 * optionally to the multistation list and the chosen station's profile, then to images,
 * registration, applying the profile, and finally the navigation, current, slider and page master
 * data. The profiles and station list live in shared fields that the getters expose, and the loop
 * reports exactly one terminal callback.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.ButtonDrawableData.Data;
import com.mirabex.tunekast3.models.ButtonDrawableData.Serelizer;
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
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.StationLoaderHelper.LoadDataImageRunnable;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.ImageLoader.ImageLoaderResult;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class StartHelper {

	/**
	 * Integer codes for the state machine, compared only with == and switch, so the gaps in their
	 * values carry no meaning. The master path uses 1, 3, 8 and 4, the multistation path uses 20
	 * to 24, the values 100, 101 and 104 end the loop, and -1 and 103 make the worker sleep.
	 */
	public static class States {
		public static final int NONE = -1;
		public static final int START = 0;
		public static final int LOAD_MASTER_STATION_PROFILE = 1;
		public static final int LOAD_MASTER_STATION_IMAGES = 3;
		public static final int MASTER_CONTINUE_LOAD = 4;
		public static final int MASTER_REGISTRATION_COMPLETE = 8;

		public static final int CHECK_AND_LOAD_MULTISTATION_LIST = 20;
		public static final int LOAD_MULTISTATION_PROFILE = 21;
		public static final int LOAD_MULTISTAION_MASTER_STATION_IMAGES = 22;
		public static final int MULTISTATION_REGISTRATION_COMPLETE = 23;
		public static final int MULTISTATION_CONTINUE_LOAD = 24;

		public static final int WORK_COMPLETE = 100;
		public static final int WORK_ERROR = 101;
		public static final int WAIT = 103;
		public static final int WORK_INTERRUPTED = 104;
	}

	/**
	 * Starts at NONE, so the worker thread only idles until start() is called. setState writes it
	 * under the object lock, and the worker's catch blocks assign it directly.
	 */
	private int state = States.NONE;
	/**
	 * Created and started in the constructor. If it is interrupted while a step is not blocking,
	 * the flag stays set, so the next Thread.sleep throws at once and the loop ends in
	 * WORK_INTERRUPTED.
	 */
	private Thread workingThread = null;

	private SharedPreferences preferences;

	/**
	 * Injected members stay null until the constructor's RoboGuice call fills them.
	 */
	@Inject
	private DataManager dataManager;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private Config config;
	@Inject
	private OmnitureHelper omnitureHelper;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private AnalyticsHelper analyticsHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private UiManager uiManager;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private AdIdProviderHelper adIdProviderHelper;

	/**
	 * Context used for preferences, resources, files and the static StationLoaderHelper setters.
	 */
	private Context context;
	/**
	 * Passed to every synchronous HTTP call and used to post the Omniture start event off the
	 * worker thread.
	 */
	private HandlerWrapper handler;

	private Listener listener;

	/**
	 * Set in prepareAndStartLoad from the config and read later by versionCheckedContinueRun to
	 * choose the multistation or single-station branch.
	 */
	private boolean isMultistation = false;

	/**
	 * Station list used on the multistation path. loadMultistationMaster fills it, and
	 * getStationProfile updates its last played id and persists it.
	 */
	private MultistationMaster multistationMaster;

	private StationProfile masterStationProfile;
	private StationProfile multistationStationProfile;

	/**
	 * The multistation item whose profile is loaded. It comes either from the list's last selected
	 * item or from the user's pick via userSelectMultistationContinueLoad.
	 */
	private MultistationItem selectedStation;

	public StationProfile getMasterStationProfile() {
		return masterStationProfile;
	}

	public MultistationMaster getMultistationMaster() {
		return multistationMaster;
	}

	public StationProfile getMultistationStationProfile() {
		return multistationStationProfile;
	}

	public ImageDecoder getImageDecoder() {
		return imageDecoder;
	}

	/**
	 * Interrupts the worker thread. A blocking sleep then throws InterruptedException, which the
	 * loop turns into WORK_INTERRUPTED and onInterrupted.
	 */
	public void interrupt() {
		workingThread.interrupt();
	}

	/**
	 * Builds the helper and starts the worker thread right away, but no loading happens until
	 * start() moves the state off NONE.
	 */
	public StartHelper(Context context, HandlerWrapper handler, Listener listener) {
		this.context = context;
		this.handler = handler;

		this.listener = listener;

		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Injection runs before the thread starts, so the worker never sees the @Inject fields
		// unset.
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);

		workingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		}, "StartHelperThread");

		workingThread.start();
	}

	/**
	 * onStarted runs on the caller's thread. The worker notices START within about a second, once
	 * its current sleep ends.
	 */
	public void start() {
		LogFactory.get().i(StartHelper.class, "start");

		listener.onStarted();
		setState(States.START);
	}

	private void setState(int newState) {
		synchronized (this) {
			state = newState;
		}
	}

	/**
	 * Worker loop. Each pass runs the step for the current state once, and the step moves the
	 * state forward, so the active steps chain back to back.
	 */
	private void doWork() {
		// Only the three terminal states leave the loop. WAIT and NONE have no case and fall
		// through to the sleep.
		while (state != States.WORK_COMPLETE && state != States.WORK_ERROR && state != States.WORK_INTERRUPTED) {
			try {
				switch (state) {
				case States.START:
					LogFactory.get().i(StartHelper.class, "work : start");
					prepareAndStartLoad();
					break;

				case States.LOAD_MASTER_STATION_PROFILE:
					LogFactory.get().i(StartHelper.class, "work : load master station profile");
					// The master profile is always loaded first, with an empty URL (the default
					// master endpoint) and the cache key "StationProfile_Master".
					getStationProfile(true, "", "StationProfile_Master");
					break;

				case States.CHECK_AND_LOAD_MULTISTATION_LIST:
					LogFactory.get().i(StartHelper.class, "work : check and load multistation list");
					// Passes the master profile because the station list URL is read from it.
					loadMultistationMaster(masterStationProfile);
					break;

				case States.LOAD_MULTISTATION_PROFILE:
					LogFactory.get().i(StartHelper.class, "work : load multistation profile");
					getMultistatiomProfile();
					break;

				case States.LOAD_MASTER_STATION_IMAGES:
					LogFactory.get().i(StartHelper.class, "work : load master station profile images");
					// Images are loaded before the registration check, and that check picks the
					// next state (WAIT or MASTER_REGISTRATION_COMPLETE).
					loadImagesForStationProfile(masterStationProfile);
					checkNeedToShowUserRegistration(true);
					break;

				case States.LOAD_MULTISTAION_MASTER_STATION_IMAGES:
					LogFactory.get().i(StartHelper.class, "work : load multistation master station images");
					// If multistationStationProfile is still null here, the call throws and the
					// Throwable handler below ends the work with WORK_ERROR.
					loadImagesForStationProfile(multistationStationProfile);
					checkNeedToShowUserRegistration(false);
					break;

				case States.MASTER_REGISTRATION_COMPLETE:
					LogFactory.get().i(StartHelper.class, "work : registration complete");
					useSelectedStationProfile(true);
					break;

				case States.MASTER_CONTINUE_LOAD:
					LogFactory.get().i(StartHelper.class, "work : master - continue load");
					loadStationData(masterStationProfile);
					break;

				case States.MULTISTATION_REGISTRATION_COMPLETE:
					LogFactory.get().i(StartHelper.class, "work : multistation registration complete");
					useSelectedStationProfile(false);
					break;

				case States.MULTISTATION_CONTINUE_LOAD:
					LogFactory.get().i(StartHelper.class, "work : multistation - continue load");
					loadStationData(multistationStationProfile);
					break;
				}

				// The loop sleeps only when idle, so active steps are not delayed. The sleep is
				// also where a pending interrupt surfaces.
				if (state == States.NONE || state == States.WAIT) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				LogFactory.get().e(StartHelper.class, "Work interrupted. State = " + state, e);
				state = States.WORK_INTERRUPTED;
			} catch (Throwable e) {
				LogFactory.get().e(StartHelper.class, "Work error. State = " + state, e);
				state = States.WORK_ERROR;
			}
		}

		// Exactly one of these three callbacks fires, and it runs on the worker thread, not on the
		// handler's thread.
		if (state == States.WORK_COMPLETE) {
			LogFactory.get().i(StartHelper.class, "work : complete success");
			listener.onComplete();
		} else if (state == States.WORK_ERROR) {
			LogFactory.get().i(StartHelper.class, "work : work error");
			listener.onError();
		} else if (state == States.WORK_INTERRUPTED) {
			LogFactory.get().i(StartHelper.class, "work : interrupted");
			listener.onInterrupted();
		}
	}

	/**
	 * Resume point after Listener.checkAppVersion. isFirstStart comes from the caller and is not
	 * read from preferences here. For example, isOk true, multistation and isFirstStart false skip
	 * the list and go straight to images for the already loaded multistation profile. isOk false
	 * ends the work as interrupted.
	 */
	public void versionCheckedContinueRun(boolean isOk, boolean isFirstStart) {
		if (isOk) {
			if (isMultistation) {
				if (isFirstStart) {
					setState(States.CHECK_AND_LOAD_MULTISTATION_LIST);
				} else {
					setState(States.LOAD_MULTISTAION_MASTER_STATION_IMAGES);
				}
			} else {
				setState(States.LOAD_MASTER_STATION_IMAGES);
			}
		} else {
			setState(States.WORK_INTERRUPTED);
		}
	}

	/**
	 * Registration is shown only when the SHARED_REGISTRATION_WAS_SHOWN flag is still false and
	 * the config property "supportUserRegistration" parses as true. For example, "TRUE" shows it,
	 * because parseBoolean ignores case, while an empty value or any exception from config means
	 * it is not shown. This method never sets the flag.
	 */
	private void checkNeedToShowUserRegistration(boolean master) {
		boolean wasShow = preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false);
		boolean needShow = false;
		if (!wasShow) {
			try {
				String str = config.getProperty("supportUserRegistration");
				if (!TextUtils.isEmpty(str)) {
					needShow = Boolean.parseBoolean(str);
				}
			} catch (Exception e) {
				LogFactory.get().e(SplashActivity.class, "Check user registration: fail to parse string from config", e);
			}
		}

		if (needShow) {
			// WAIT is set before the callback, so a quick continueAfterRegistration from the
			// listener is not overwritten afterwards.
			setState(States.WAIT);
			listener.onNeedToShowRegistration(master);
		} else {
			setState(master ? States.MASTER_REGISTRATION_COMPLETE : States.MULTISTATION_REGISTRATION_COMPLETE);
		}
	}

	/**
	 * Called by the listener owner once registration is done. It leads to the same states as the
	 * branch that needs no registration.
	 */
	public void continueAfterRegistration(boolean master) {
		setState(master ? States.MASTER_REGISTRATION_COMPLETE : States.MULTISTATION_REGISTRATION_COMPLETE);
	}

	/**
	 * Final loading step for the chosen profile. The navigation, current, RSS and page master URLs
	 * must all be non-empty, and station type 3 also needs a slider URL. The slider (type 3 only),
	 * navigation, current master and page master are then fetched in that order, and the first
	 * failure sets WORK_ERROR and skips the rest.
	 */
	public void loadStationData(StationProfile profile) {
		boolean s1 = !TextUtils.isEmpty(profile.getNavigationControlUrl());
		boolean s2 = !TextUtils.isEmpty(profile.getCurrentUrl());
		boolean s3 = !TextUtils.isEmpty(profile.getRssUrl());
		boolean s4 = !TextUtils.isEmpty(profile.getPageMasterUrl());
		boolean preload4Cover = profile.getStationType() == 3;
		boolean preload4Slider = !TextUtils.isEmpty(profile.getSliderUrl());

		boolean preresult;
		if (s1 && s2 && s3 && s4) {
			// Equivalent to !preload4Cover || preload4Slider. A type 3 profile with an empty
			// slider URL fails, while any other type ignores the slider URL entirely.
			preresult = (preload4Cover && preload4Slider) || (!preload4Cover);
		} else {
			preresult = false;
		}

		boolean stop = false;
		if (preresult) {
			// Load navigation control and current master
			if (preload4Cover) {
				// setCommonDynamicParameters adds the shared request parameters to each endpoint
				// URL before the synchronous fetch.
				String url = mirabexHttpUtils.setCommonDynamicParameters(profile.getSliderUrl());
				SliderMaster sliderMaster = mirabexHttpUtils.getDataSync(url, SliderMaster.class, handler);
				if (sliderMaster == null) {
					LogFactory.get().e(StartHelper.class, "fail to load slider, url: " + url);
					setState(States.WORK_ERROR);
					stop = true;
				} else {
					// The fetched slider goes through testingHelper with its fixed id before it is
					// stored and handed to the listener.
					sliderMaster = testingHelper.prepareTestData(5620, sliderMaster, context);
					storageDAO.backupData(SliderMaster.class, sliderMaster);
					listener.onSliderLoaded(sliderMaster);
				}
			}

			if (!stop) {
				String url = mirabexHttpUtils.setCommonDynamicParameters(profile.getNavigationControlUrl());
				url = testingHelper.prepareTestData(1132, url);
				NavigationControl navigationControl = mirabexHttpUtils.getDataSync(url, NavigationControl.class, handler);

				if (navigationControl != null) {
					LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");
					navigationControl = testingHelper.prepareTestData(5600, navigationControl,
							context);
					storageDAO.backupData(NavigationControl.class, navigationControl);

					int loadProgressStep = 1;

					int downloadEventsCounting = 0;
					downloadEventsCounting += navigationControl.getSizeWithoutAd() * loadProgressStep;
					LogFactory.get().i(StationLoaderHelper.class, "NavigationControl counting = " + downloadEventsCounting);

					// An empty menu is only logged. Loading continues and the navigation is still
					// delivered to the listener.
					if (navigationControl.getSize() == 0) {
						LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
					}
					// Menu images are downloaded only when testingHelper's check returns non-null,
					// but onNavigationLoaded fires either way.
					if (testingHelper.prepareTestData(5610,
							navigationControl, context, profile, handler) != null) {
						downloadMenuImagesAndSliderMaster(navigationControl);
					}
					listener.onNavigationLoaded(navigationControl);

				} else {
					LogFactory.get().e(StartHelper.class, "fail to load navigation, url: " + url);
					setState(States.WORK_ERROR);
					stop = true;
				}
			}

			if (!stop) {
				String url = mirabexHttpUtils.setCommonDynamicParameters(profile.getCurrentUrl());
				url = testingHelper.prepareTestData(1131, url);
				CurrentMaster currentMaster = mirabexHttpUtils.getDataSync(url, CurrentMaster.class, handler);
				if (currentMaster != null) {
					LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
					storageDAO.backupData(CurrentMaster.class, currentMaster);

					// Interstitial ad settings from the current master are marked as loaded and
					// saved into the interstitial controller's preferences, together with its poll
					// value.
					AdInterstitialData data = new AdInterstitialData();
					data.setLoadComplete(true);
					data.setParameters(currentMaster.getAdInterstitialImageParameters());
					data.setPartnerId(currentMaster.getAdInterstitialImagePartnerId());
					data.setSiteId(currentMaster.getAdInterstitialImageSiteId());
					data.setAdLibType(currentMaster.getAdInterstitialImageLibType());

					interstitialController.prefs().adInterstitialPool().set(currentMaster.getAdInterstitialPoll()); 
					interstitialController.prefs().saveAdInterstitialData(data);

					listener.onCurrentMasterLoaded(currentMaster);
				} else {
					LogFactory.get().e(StartHelper.class, "fail to load current master, url: " + url);
					setState(States.WORK_ERROR);
					stop = true;
				}
			}

			if (!stop) {
				String url = mirabexHttpUtils.setCommonDynamicParameters(profile.getPageMasterUrl());

				PageMaster pageMaster = mirabexHttpUtils.getDataSync(url, PageMaster.class, handler);
				if (pageMaster == null) {
					LogFactory.get().e(StartHelper.class, "fail to load page master, url: " + url);
					setState(States.WORK_ERROR);
					stop = true;
				} else {
					LogFactory.get().i(StationLoaderHelper.class, "Page master parse finished");

					storageDAO.backupData(PageMaster.class, pageMaster);

					// Banner ad properties from the page master are stored as JSON in the default
					// preferences under the tag "SHARED_PAGE_MASTER_AD_PROPERTIES". The video ad
					// data is saved separately below.
					AdRequestProperties pageMasterProps = new AdRequestProperties();
					pageMasterProps.setWidthFromString(pageMaster.getAdWidth());
					pageMasterProps.setHeightFromString(pageMaster.getAdHeight());
					pageMasterProps.setPollTime(pageMaster.getAdPoll());
					pageMasterProps.setAdParameters(pageMaster.getAdParamaters());
					pageMasterProps.setSiteId(pageMaster.getAdSiteId());
					pageMasterProps.setPartnerId(pageMaster.getAdPartnerId());
					pageMasterProps.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");

					JSONSharedPreferencesStorage.save(pageMasterProps, PreferenceManager.getDefaultSharedPreferences(context));

					AdInterstitialData data = new AdInterstitialData();
					data.setSiteId(pageMaster.getAdVideoSiteId());
					data.setPartnerId(pageMaster.getAdVideoPartnerId());
					data.setParameters(pageMaster.getAdVideoParameters());
					data.setAdLibType(pageMaster.getAdVideoLibType());
					data.setLoadComplete(true);

					interstitialController.prefs().savePageMasterAdVideoData(data);
				}
			}

			// WORK_COMPLETE is reached only when every fetch above succeeded.
			if (!stop) {
				setState(States.WORK_COMPLETE);
			}
		} else {
			// Builds a log message naming which of the checked URLs were empty, followed by the
			// whole profile.
			String detalizedString = "";
			if (!s1) {
				detalizedString += " Navigation url is null.";
			}

			if (!s2) {
				detalizedString += " Current master url is null.";
			}

			if (!s3) {
				detalizedString += " Tiker url is null.";
			}

			if (preload4Cover && !preload4Slider) {
				detalizedString += " Slider url is empty.";
			}

			detalizedString += " stationProfile:" + profile;

			LogFactory.get().e(StartHelper.class, "Error : " + detalizedString);
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * Fetches the enabled-state image of each menu item, skipping items whose name is exactly
	 * "ad". An item needs both a URL and an md5, and it is cached under its name plus "_enabled",
	 * so "news" becomes "news_enabled". Failures are only logged and never stop the startup.
	 */
	private void downloadMenuImagesAndSliderMaster(NavigationControl navigationControl) {
		// Load menu images
			for (int i = 0; i < navigationControl.getSize(); i++) {
				MenuItem menuItem = navigationControl.getMenuItems().get(i);
				if (!menuItem.getName().equals("ad")) {
					String imageName = menuItem.getName() + "_enabled";
					
					if (!StringUtils.isEmpty(menuItem.getEnableUrl()) && !StringUtils.isEmpty(menuItem.getEnableMd5())) {
						if (SimpleTrimDrawable.loadSimpleTrimDrawable(context, menuItem.getEnableUrl(), imageName, menuItem.getEnableMd5(), imageLoader, imageDecoder) != null) {
							LogFactory.get().i(StationLoaderHelper.class, "Image : " + imageName + " url : " + menuItem.getEnableUrl());
						} else {
							LogFactory.get().w(StationLoaderHelper.class, "Fail to load: " + imageName + " url : " + menuItem.getEnableUrl());
						}
					} else {
						LogFactory.get().w(StationLoaderHelper.class, "fail to load Enabled menu image, url is empty!");
					}

				}
			}
	}

	/**
	 * Applies the loaded profile to the app: preferences, the interstitial and ad-sync
	 * controllers, traffic, data and UI managers, static station values and analytics. It then
	 * persists the profile and moves to the continue-load state. A null profile ends the work with
	 * WORK_ERROR.
	 */
	public void useSelectedStationProfile(boolean master) {
		StationProfile p;
		if (master) {
			p = masterStationProfile;
		} else {
			p = multistationStationProfile;
		}
		if (p != null) {
			p = testingHelper.prepareTestData(1102, p, context);
			LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");

			SharedPreferences preferences;
			Editor preferencesEditor;

			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferencesEditor = preferences.edit();

			preferencesEditor.putInt("SampleRateFromService", p.getSampleRate());
			preferencesEditor.putInt("ChannelsCountFromService", p.getChannelCount());

			preferencesEditor.putString("MASTER_STATION_ICON_URL", p.getLogoUrl());
			preferencesEditor.putString("MASTER_STATION_ICON_MD5", p.getLogoMd5());

			// commit writes synchronously, so the sample rate, channel count and logo values are
			// stored before later steps run.
			preferencesEditor.commit();

			interstitialController.prefs().adInterstitialShowDelay().set(p.getAdInerstitialDelay());
			interstitialController.prefs().skipInterstitialAfterVideo().set(p.getAdInerstitialSkip());
			interstitialController.prefs().skipInterstitialAfterBackground().set(p.getAdInerstitialBackgroundSkip());
			interstitialController.prefs().enabledAdAudioVideo().set(p.isPrerollVideoPrerollAudioEnabled());
			adSyncController.prefs().adSyncUrl().set(p.getAdSyncUrl());
			adSyncController.prefs().adSyncPool().set(p.getAdSyncPoll());
			adSyncController.prefs().adSyncEnabled().set(p.getAdSync());
			
			interstitialController.prefs().adVideoRestartDelay().set(p.getAdPrerollVideoRestartInBackground());
			
			trafficHelper.setTrafficUrl(p.getTrafficUrl());
			dataManager.setStationProfile(p);
			uiManager.prepareStyles(p);
			StationLoaderHelper.setCallSign(context, p.getCallSign());
			StationLoaderHelper.setMultistationCallSign(context, p.getMultistationCallSign());
			StationLoaderHelper.setStationGroupName(context, p.getGroupName());
			StationLoaderHelper.setStationStreamUrlSrc(context, p.getStreamUrlSrc());
			StationLoaderHelper.setPrerollAudioUrl(context, p.getPrerollAudioUrl());
			StationLoaderHelper.setAlarmIntroUrl(context, p.getAlarmIntro());
			analyticsHelper.resetSession(context);

			// The "not available" placeholder image is preloaded only when the injected decoder is
			// the app's TunekastImageDecoder subtype.
			if (imageDecoder instanceof TunekastImageDecoder) {
				((TunekastImageDecoder) imageDecoder).preloadNotAvalableImage(context);
			}

			storageDAO.backupData(StationProfile.class, p);
			AdInterstitialData adData = new AdInterstitialData(p);
			interstitialController.prefs().saveAdVideoData(adData);
			listener.onStationProfileSelected(master);

			// The state changes last, so the continue-load step starts only after all of the
			// settings above are applied.
			setState(master ? States.MASTER_CONTINUE_LOAD : States.MULTISTATION_CONTINUE_LOAD);

		} else {
			LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile == null");
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * Resume point after askMultistation. The choice is stored before the state changes so that
	 * the worker reads it.
	 */
	public void userSelectMultistationContinueLoad(MultistationItem selectedStation) {
		this.selectedStation = selectedStation;
		setState(States.LOAD_MULTISTATION_PROFILE);
	}

	/**
	 * Builds the cache key from the station id, so id 42 gives "StationProfile_id42". It records
	 * the key and URL in preferences and loads the profile from the item's URL. A missing item or
	 * URL ends with WORK_ERROR.
	 */
	private void getMultistatiomProfile() {

		if (selectedStation != null && !TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
			String key = "StationProfile_id" + selectedStation.getStationId();
			preferences.edit().putString("SHARED_LAST_STATION_PROFILE_KEY", key).putString("SHARED_LAST_STATION_PROFILE_URL", selectedStation.getNxtSrnUrl()).commit();

			getStationProfile(false, selectedStation.getNxtSrnUrl(), key);

		} else {
			LogFactory.get().e(StartHelper.class, "Selected multistation is nul or station profile url is null");
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * On first start it discards any in-memory list and fetches the full list, which requires a
	 * station list URL. Otherwise it restores the stored list and first fetches only its md5. A
	 * case-insensitive match keeps the stored list and refreshes its timestamp, while a mismatch
	 * or a null md5 triggers the full fetch. It then loads the list's last selected station or
	 * waits for the user.
	 */
	private void loadMultistationMaster(StationProfile masterStationProfile) {
		boolean isFirstStart = preferences.getBoolean("SHARED_IS_FITST_START", true);
		boolean isError = false;
		// Starts true, and only the md5 match below clears it.
		boolean needLoadMultistation = true;
		boolean needCheckMultistation = false;
		if (isFirstStart) {
			this.multistationMaster = null;

			// get master station profile
			if (!TextUtils.isEmpty(masterStationProfile.getStationListUrl())) {
				needLoadMultistation = true;
			} else {
				LogFactory.get().e(
						StartHelper.class,
						"loadMultistationMaster: first start but... getStationListUrl() is null. StationProfile: "
								+ masterStationProfile);
				isError = true;
				setState(States.WORK_ERROR);
			}
		} else {
			multistationMaster = storageDAO.restoreData(MultistationMaster.class);
			if (multistationMaster != null) {
				needCheckMultistation = true;
			} else {
				needLoadMultistation = true;
			}
		}

		if (needCheckMultistation) {
			if (!TextUtils.isEmpty(masterStationProfile.getStationListUrl())) {
				String urlWithParams = mirabexHttpUtils.setCommonDynamicParameters(masterStationProfile.getStationListUrl());
				// The URL is rewritten through replaceParameter with "data" and "md5", and the
				// list md5 in the response is compared with the stored one.
				String urlWithParams2 = MirabexHttpUtils.replaceParameter(urlWithParams, "data", "md5");
				MultistationMaster masterFromPool = mirabexHttpUtils.getDataSync(urlWithParams2, MultistationMaster.class, handler);
				if (masterFromPool != null) {
					if (multistationMaster == null || multistationMaster.getListMd5() == null
							|| !multistationMaster.getListMd5().equalsIgnoreCase(masterFromPool.getListMd5())) {
						needLoadMultistation = true;
					} else {
						needLoadMultistation = false;

						multistationMaster.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
						storageDAO.backupData(MultistationMaster.class, multistationMaster);
					}
				} else {
					LogFactory.get().e(StartHelper.class, "loadMultistationMaster: get md5, fail to get data");
					isError = true;
					setState(States.WORK_ERROR);
				}
			} else {
				LogFactory.get().e(StartHelper.class, "loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: " + masterStationProfile);
				multistationMaster = null;
				isError = true;
				setState(States.WORK_ERROR);
			}
		}

		if (!isError) {
			if (needLoadMultistation) {
				String urlWithParams = mirabexHttpUtils.setCommonDynamicParameters(masterStationProfile.getStationListUrl());
				MultistationMaster masterFromPool = mirabexHttpUtils.getDataSync(urlWithParams, MultistationMaster.class, handler);
				if (masterFromPool != null) {
					if (multistationMaster != null) {
						// The previous last played station id is carried into the fresh list so
						// the earlier choice survives a refresh.
						masterFromPool.setLastPlayedStationId(multistationMaster.getLastPlayedStationId());
					} else {
						masterFromPool.setLastPlayedStationId(null);
					}

					masterFromPool.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
					multistationMaster = masterFromPool;

					storageDAO.backupData(MultistationMaster.class, multistationMaster);

					for (MultistationItem item : multistationMaster.getStations()) {
						if (!StringUtils.isEmpty(item.getIcon()) && !StringUtils.isEmpty(item.getIconMd5())) {
							// The URL-encoded icon URL becomes the cache name, so "a/b.png"
							// becomes "a%2Fb.png" and each distinct URL gets its own entry. The
							// load results are not checked.
							String encodedName = URLEncoder.encode(item.getIcon());
							imageLoader.loadImage(item.getIcon(), encodedName, item.getIconMd5(), true);
						} else {
							LogFactory.get().w(StationLoaderHelper.class, "preloadMultistationIcons: empty url or md5 station: " + item);
						}
					}

				} else {
					multistationMaster = null;
					LogFactory.get().e(StartHelper.class, "fail to load multistation");
					isError = true;
					setState(States.WORK_ERROR);
				}
			}
			if (!isError) {
				// With a remembered station the profile loads directly. Otherwise the worker waits
				// in WAIT until userSelectMultistationContinueLoad is called.
				selectedStation = multistationMaster.getLastSelectedMultistationItem();
				if (selectedStation != null) {
					setState(States.LOAD_MULTISTATION_PROFILE);
				} else {
					setState(States.WAIT);
					listener.askMultistation();
				}
			}
		}
	}

	/**
	 * The splash image needs both a URL and an md5 and is cached as "splash.png". On success its
	 * md5 is stored under SHARED_RESUME_ACTIVITY_BACKGROUND_MD5, and otherwise that key is
	 * removed. The no-cover and button images load only when the splash URL and md5 are present.
	 */
	private void loadImagesForStationProfile(StationProfile stationProfile) {
		if (!TextUtils.isEmpty(stationProfile.getSplashScreenUlr()) && !TextUtils.isEmpty(stationProfile.getSplashScreenMd5())) {
			ImageLoaderResult rawdata = imageLoader.loadImage(stationProfile.getSplashScreenUlr(), "splash.png", stationProfile.getSplashScreenMd5(), true);
			if (rawdata == null) {
				preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
			} else {
				listener.onSplashImageLoaded(rawdata, stationProfile.getDisplayStationName());
				preferences.edit().putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5", stationProfile.getSplashScreenMd5())
						.commit();
			}
			loadNoCoverImageForStationProfle(stationProfile);
			
			loadWeatherAndTrafficMenuImages(stationProfile);
			
		} else {
			LogFactory.get().e(StationLoaderHelper.class, "Load station profile images: Splash screen url is null");
			preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
		}
	}

	private boolean isFirstStart() {
		// Reads the first-start flag, which defaults to true when it was never written.
		boolean firstStart = preferences.getBoolean("SHARED_IS_FITST_START", true);
		return firstStart;
	}

	/**
	 * The value 1 under SHARED_DROP_AUDIO_BIFFER_SIZE records that buffer defaults were applied. A
	 * first start always writes the defaults. An upgrade with the marker at 0 writes them and sets
	 * it to 1, and a later upgrade with the marker already at 1 leaves the user's buffer settings
	 * alone.
	 */
	private void checkBufferSizeVersion(Context context, boolean isFirstStart, boolean isNewVersion) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int currentVersion = pref.getInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 0);

		// reset buffer settings to defaults on first start, or on a new app version that has not reset them yet
		if (isFirstStart || (isNewVersion && (currentVersion != 1))) {

			String defaultTotalBufferSize = context.getResources().getString(R.string.total_buffer_size_default);
			String defaultStartPlay = context.getResources().getString(R.string.buffer_start_play_default);
			String defaultResumeDw = context.getResources().getString(R.string.buffer_resume_download_default);

			pref.edit().putInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 1)
					.putString(context.getString(R.string.pref_total_buffer_size), defaultTotalBufferSize)
					.putString(context.getString(R.string.pref_buffer_start_play), defaultStartPlay)
					.putString(context.getString(R.string.pref_buffer_resume_download), defaultResumeDw)
					.putInt(context.getString(R.string.pref_buffer_size_mode), 1).commit();
		}
	}

	/**
	 * Compares the installed versionCode with the stored one, which is -1 when absent. A
	 * difference stores the new code and returns true, so only the first call after an upgrade
	 * reports true. A second profile load in the same run then sees false. An exception is logged
	 * and still returns true.
	 */
	private boolean checkVersionCode(Context context) {
		boolean isNewVersion = true;
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			int oldVersionCode = preferences.getInt("SHARED_APP_VERSION_CODE", -1);
			if (versionCode != oldVersionCode) {
				preferences.edit().putInt("SHARED_APP_VERSION_CODE", versionCode).commit();
			} else {
				isNewVersion = false;
			}
		} catch (Exception e) {
			LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", e);
		}
		return isNewVersion;
	}

	/**
	 * Loads a profile and stores it in the master or multistation field. The version check and
	 * buffer defaults run first. The cached copy under key is used only when the app version is
	 * unchanged and storageDAO.hasEmptyRestoreInFiles(key) is false, and otherwise the profile is
	 * fetched. Success applies ad and traffic settings, then waits for the app version check,
	 * while failure sets WORK_ERROR.
	 */
	private void getStationProfile(boolean isMasterStation, String profileUrl, String key) {
		boolean newVersion = checkVersionCode(context);
		boolean firstStart = isFirstStart();
		checkBufferSizeVersion(context, firstStart, newVersion);

		StationProfile localStationProfile = null;
		if (!newVersion && !storageDAO.hasEmptyRestoreInFiles(key)) {
			LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
			localStationProfile = storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.FALSE);
		}
		if (localStationProfile == null) {
			LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
			preferences.edit().putString("SHARED_GET_STATION_PROFILE_URL", profileUrl).commit();

			// An empty URL means the master endpoint. Any other URL fetches that station's profile
			// without re-initialising the master.
			if (TextUtils.isEmpty(profileUrl)) {
				localStationProfile = mirabexHttpUtils.getStationProfileSync(handler);
			} else {
				localStationProfile = mirabexHttpUtils.getStationProfileNoInitMasterSync(profileUrl, handler);
			}
		}

		if (localStationProfile != null) {
			if (isMasterStation) {
				masterStationProfile = localStationProfile;
			} else {
				multistationStationProfile = localStationProfile;
				// The multistation branch needs multistationMaster and selectedStation set by the
				// earlier list step. It records the played station id and persists the list.
				multistationMaster.setLastPlayedStationId(selectedStation.getStationId());
				storageDAO.backupData(MultistationMaster.class, multistationMaster);
			}

			if (localStationProfile.getStreamUrls() == null) {
				LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls() == null");
			} else {
				LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls().size() = " + localStationProfile.getStreamUrls().size());
			}
			LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saving stationProfile");
			// Saved under the same key used for the cache lookup above, so the next start with an
			// unchanged version can restore it.
			storageDAO.backupDataToFiles(key, localStationProfile);
			LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saved stationProfile");

			storageDAO.backupData(AdInterstitialData.class, new AdInterstitialData(localStationProfile));

			// The Omniture start event runs on the handler's thread. The call sign is captured now
			// through RunnableWithParams.
			handler.post(new RunnableWithParams<String>(localStationProfile.getCallSign()) {
				@Override
				public void run() {
					omnitureHelper.onAppStart(context, getParam());
				}
			});

			// The testingHelper result is assigned only to the local variable used by the settings
			// below. The field assigned above keeps the profile as loaded.
			localStationProfile = testingHelper.prepareTestData(1102, localStationProfile, context);

			preferences.edit().putString("SHARED_LAST_STATION_PROFILE_KEY", key).commit();

			interstitialController.prefs().adInterstitialShowDelay().set(localStationProfile.getAdInerstitialDelay());
			interstitialController.prefs().skipInterstitialAfterVideo().set(localStationProfile.getAdInerstitialSkip());
			interstitialController.prefs().skipInterstitialAfterBackground().set(localStationProfile.getAdInerstitialBackgroundSkip());

			trafficHelper.setTrafficUrl(localStationProfile.getTrafficUrl());

			StationLoaderHelper.setPrerollAudioUrl(context, localStationProfile.getPrerollAudioUrl());
			StationLoaderHelper.setAlarmIntroUrl(context, localStationProfile.getAlarmIntro());

			// WAIT is set before the callback. Work resumes when versionCheckedContinueRun is
			// called.
			setState(States.WAIT);
			listener.checkAppVersion(isMasterStation);
		} else {
			LogFactory.get().e(StationLoaderHelper.class, "load station profile error");
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * Stores the path and md5 of the no-cover image. It uses the loader's cached file when there
	 * is one, and otherwise writes the raw bytes to noCover.png in the app files directory,
	 * replacing any old file. An empty URL, a failed load or a write error removes both preference
	 * keys.
	 */
	private void loadNoCoverImageForStationProfle(StationProfile stationProfile) {
		String imageName = "nocover";
		String imageUrl = stationProfile.getNoCoverUrl();
		String imageMd5 = stationProfile.getNoCoverMd5();

		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoaderResult rawImageData = imageLoader.loadImage(imageUrl, imageName, imageMd5, true);
			if (rawImageData != null) {

				if (rawImageData.hasCachedFile() && rawImageData.getCachedFile() != null) {
					String cachedFileName = rawImageData.getCachedFile().getAbsolutePath();
					preferences.edit().putString("SHARED_NO_COVER_FILE_NAME", cachedFileName).putString("SHARED_NO_COVER_FILE_MD5", imageMd5).commit();
				} else {
					try {
						File imageFile = new File(context.getFilesDir(), "noCover.png");
						if (imageFile.exists()) {
							imageFile.delete();
						}
						FileOutputStream fOut = new FileOutputStream(imageFile);
						fOut.write(rawImageData.getRawImage());
						fOut.close();
						preferences.edit().putString("SHARED_NO_COVER_FILE_NAME", imageFile.getAbsolutePath()).putString("SHARED_NO_COVER_FILE_MD5", imageMd5)
								.commit();
					} catch (Exception e) {
						preferences.edit().remove("SHARED_NO_COVER_FILE_NAME").remove("SHARED_NO_COVER_FILE_MD5").commit();
						LogFactory.get().e(StationLoaderHelper.class, "fail to store noCover.png", e);
					}
				}
			} else {
				preferences.edit().remove("SHARED_NO_COVER_FILE_NAME").remove("SHARED_NO_COVER_FILE_MD5").commit();
			}
		} else {
			preferences.edit().remove("SHARED_NO_COVER_FILE_NAME").remove("SHARED_NO_COVER_FILE_MD5").commit();
		}
	}
	
	/**
	 * A weather button needs both the weather audio URL and the enabled image URL, and a traffic
	 * button needs both the traffic URL and the enabled image URL. Pressed images are optional.
	 * Images are loaded directly on this thread, and each button is saved as JSON only when
	 * hasFile() is true, otherwise its key is removed. When neither button qualifies, both keys
	 * are left untouched.
	 */
	private void loadWeatherAndTrafficMenuImages(StationProfile stationProfile) {
		boolean hasData = false;

		ButtonDrawableData weatherData = null;
		boolean weatherOk = !TextUtils.isEmpty(stationProfile.getWeatherAudioUrl()) && !TextUtils.isEmpty(stationProfile.getWeatherAlertEnabledImgUrl());
		if (weatherOk) {
			weatherData = new ButtonDrawableData();

			weatherData.setEnabled(new Data("WeatherButtonEnabled", stationProfile.getWeatherAlertEnabledImgUrl(), stationProfile.getWeatherAlertEnabledImgMd5(), ""));
			if (!TextUtils.isEmpty(stationProfile.getWeatherAlertPressedImgUrl())) {
				weatherData.setPressed(new Data("WeatherButtonPressed", stationProfile.getWeatherAlertPressedImgUrl(), stationProfile.getWeatherAlertPressedImgMd5(), ""));
			}

			hasData = true;
		}

		ButtonDrawableData trafficData = null;
		boolean trafficOk = !TextUtils.isEmpty(stationProfile.getTrafficUrl()) && !TextUtils.isEmpty(stationProfile.getTrafficAlertEnabledImgUrl());
		if (trafficOk) {
			trafficData = new ButtonDrawableData();
			
			trafficData.setEnabled(new Data("TrafficButtonEnabled", stationProfile.getTrafficAlertEnabledImgUrl(), stationProfile.getTrafficAlertEnabledImgMd5(), ""));
			if (!TextUtils.isEmpty(stationProfile.getTrafficAlertPressedImgUrl())) {
				trafficData.setPressed(new Data("TrafficButtonEnabledPressed", stationProfile.getTrafficAlertPressedImgUrl(), stationProfile.getTrafficAlertPressedImgMd5(), ""));
			}

			hasData = true;
		}
		
		if (hasData) {
			if (weatherData != null) {
				new LoadDataImageRunnable(weatherData.getEnabled(), imageLoader, context).loadImage();
				if (weatherData.getPressed() != null) {
					new LoadDataImageRunnable(weatherData.getPressed(), imageLoader, context).loadImage();
				}
			}

			if (trafficData != null) {
				new LoadDataImageRunnable(trafficData.getEnabled(), imageLoader, context).loadImage();
				if (trafficData.getPressed() != null) {
					new LoadDataImageRunnable(trafficData.getPressed(), imageLoader, context).loadImage();
				}
			}

			// One serializer is shared by both buttons. A null JSON result leaves that button's
			// string null, which removes its key below.
			Serelizer s = new Serelizer();
			
			String weatherJson = null;
			if (weatherData != null && weatherData.hasFile()) {
				JSONObject o = s.serialize(weatherData, null);
				if (o != null) {
					weatherJson = o.toString();
				}
			}

			String trafficJson = null;
			if (trafficData != null && trafficData.hasFile()) {
				JSONObject o = s.serialize(trafficData, null);
				if (o != null) {
					trafficJson = o.toString();
				}
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = pref.edit();

			if (TextUtils.isEmpty(weatherJson)) {
				editor.remove("SHARED_WEATHER_BUTTON_DATA");
			} else {
				editor.putString("SHARED_WEATHER_BUTTON_DATA", weatherJson);
			}

			if (TextUtils.isEmpty(trafficJson)) {
				editor.remove("SHARED_TRAFFIC_BUTTON_DATA");
			} else {
				editor.putString("SHARED_TRAFFIC_BUTTON_DATA", trafficJson);
			}

			editor.commit();
		}
	}

	/**
	 * Reads the multistation flag, which is enabled only when the config value is exactly "1". It
	 * tells the HTTP utilities which first requests to expect and asks for an advertising id
	 * update. In single-station mode it records "StationProfile_Master" with an empty URL as the
	 * last profile. Both modes continue with the master profile.
	 */
	private void prepareAndStartLoad() {
		isMultistation = "1".equals(config.getProperty("multistation"));
		if (isMultistation) {
			mirabexHttpUtils.setFirstRequestForMultistation(true);
		} else {
			mirabexHttpUtils.setFirstRequestForMultistation(false);
		}

		mirabexHttpUtils.setFirstRequestForAdId(true);
		adIdProviderHelper.requestUpdate();

		if (!isMultistation) { // если это не мультистанция, то считать что используем мастер станцию
			preferences.edit().putString("SHARED_LAST_STATION_PROFILE_KEY", "StationProfile_Master")
					.putString("SHARED_LAST_STATION_PROFILE_URL", "").commit();
		}

		setState(States.LOAD_MASTER_STATION_PROFILE);
	}

	/**
	 * Drops the stored StationProfile backup and every file and temp key matching
	 * "StationProfile.*". That pattern covers the "StationProfile_Master" and "StationProfile_id…"
	 * keys used above, so the next load fetches fresh profiles. It runs on the caller's thread,
	 * not on the worker.
	 */
	public void clearStatinProfilesCache() {
		// files and temp
		storageDAO.removeData(StationProfile.class);
		ArrayList<String> fileNames = storageDAO.getKeysInFiles("StationProfile.*", Context.MODE_PRIVATE);
		LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from files");
		for (String key : fileNames) {
			LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from files");
			storageDAO.removeKeyInFiles(key);
		}
		fileNames.clear();

		fileNames = storageDAO.getKeysInTemp("StationProfile.*", Context.MODE_PRIVATE);
		LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from temp");
		for (String key : fileNames) {
			LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from temp");
			storageDAO.removeKeyInTemp(key);
		}
	}



	/**
	 * Callbacks from the worker thread, except onStarted, which runs on the thread that calls
	 * start(). After checkAppVersion, onNeedToShowRegistration and askMultistation the worker sits
	 * in WAIT until the matching resume method is called, so an implementer must always answer
	 * them.
	 */
	public static interface Listener {
		void onStarted();

		void checkAppVersion(boolean isMasterStation);

		void onNeedToShowRegistration(boolean master);

		void onStationProfileSelected(boolean isMasterStation);

		void onCurrentMasterLoaded(CurrentMaster currentMaster);

		void onNavigationLoaded(NavigationControl navigationControl);

		void onSliderLoaded(SliderMaster sliderMaster);

		void onSplashImageLoaded(ImageLoaderResult imageData, String stationName);

		void onComplete();

		void askMultistation();

		void onError();

		void onInterrupted();
	}
}
