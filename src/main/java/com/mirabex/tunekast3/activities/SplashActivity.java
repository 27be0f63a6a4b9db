/*
 * Runs the app's start-up screen, from the first launch checks through handing off to
 * MainActivity. onCreate either just closes itself because MainActivity is already running, or
 * resets ad and alarm state and compares the hash of the bundled terms text with the stored one. A
 * changed or missing hash opens LicenceActivity first; otherwise, or once the terms are accepted,
 * continueStart asks for phone and location permissions and then setupLoadHelper. That method
 * checks the native library, builds a StationLoaderHelper and hands it this activity's callback
 * fields, which the loader invokes as stations, icons and sliders arrive. openMainActivity ends
 * the flow through callMainActivity and runMainActivity, which together launch MainActivity at
 * most once; clean releases the loader and wake lock when the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.FileStorage;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

public class SplashActivity extends BaseActivity{

	// ///////////////////////////////////////////////////
	// ////////////// Variables ///////////////////
	// ///////////////////////////////////////////////////

	private static final long DELAY_BEFORE_ASK_LICENCE = 3000L;

	/**
	 * Result codes that LicenceActivity returns for request code 205; onActivityResult branches on
	 * them to continue, continue without terms, or close the app.
	 */
	public static final int OPEN_LICENCE_RESULT_ACCEPTED = 206;
	public static final int OPEN_LICENCE_RESULT_CANCEL = 207;
	public static final int OPEN_LICENCE_RESULT_NO_TERMS = 208;
	public static final int REQUST_OPEN_LICENCE = 205;

	/**
	 * SHARED_LICENCE_MD5 is both the preference key for the hash of the last accepted terms and
	 * the intent extra that carries the current hash to LicenceActivity and back.
	 */
	public static final String SHARED_LICENCE_MD5 = "SHARED_LICENCE_MD5";
	public static final String SHARED_LICENCE_ACCEPTED = "SHARED_LICENCE_ACCEPTED";

	/**
	 * Keys under which openMainActivity stores the size of the splash root layout, or the display
	 * size when the layout has not been measured yet.
	 */
	public static final String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";
	public static final String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";

	public static final String SPLASH_NAME = "splash.png";

	/** Размер блока потоков, с помощью которых загружаются станции. */
	public static final int THREAD_POOL_SIZE = 4;

	/**
	 * Cache tied to the activity lifecycle: activated in onResume, its pending work cancelled in
	 * onPause, and its loading image redrawn when the master station icon changes.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache			currentMasterAtlasCache;
	@Inject
	private ApplicationModuleFactory factory;
	@Inject
	private Config config;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private UiManager uiManager;
	@Inject
	private LogCollector logCollector;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private GigyaHelper gigyaHelper;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;
	
	@InjectView(R.id.splash_image_view)
	private ImageView splashImageView;
	@InjectView(R.id.default_image_view)
	private ImageView defaultImageView;
	@InjectView(R.id.version_text_view)
	private TextView versionTextView;
	@InjectView(R.id.status_text_view)
	private TextView statusTextView;
	@InjectView(R.id.splash_viewswitcher)
	private ViewSwitcher splashViewSwitcher;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	/**
	 * Partial wake lock created for alarm starts, replaced in runMainActivity by a 10-second one,
	 * and released in clean if still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private AnimationDrawable indicatorAnimation;
	/**
	 * Created only in setupLoadHelper after the native library check passes, so callbacks that use
	 * it run after that point; clean disposes it and sets it to null.
	 */
	private StationLoaderHelper loaderHelper;
	/**
	 * Set by runMainActivity once MainActivity has been started and reset in onResume; clean keeps
	 * the running-instance flags when it is true, because the hand-off needs them.
	 */
	private boolean closingByMyself;

	/**
	 * Set when another copy is detected or after clean has run; every loading callback checks it,
	 * and it also stops clean's main body from running twice.
	 */
	private boolean closeActivity = false;

	/**
	 * Set by openMainActivity when loading is complete, so that a later onResume calls
	 * callMainActivity if the activity was paused at that moment.
	 */
	private boolean isLoaded;

	/**
	 * Second guard, checked in runMainActivity, so that MainActivity is started at most once even
	 * if the posted runnable runs more than once.
	 */
	private boolean isMainStarted = false;

	/**
	 * First guard, checked in callMainActivity; onSave stores it in preferences, onRestore reads
	 * it back, and onLoad resets it to false.
	 */
	private boolean isMainActivityCalled = false;
	/** Весьма специфичная нотация: переменная, решающая, как сплеш вел себя, в момент когда он стартанул из нотификации. */
	private boolean splashWasStartedFormNotificationAndWaitClosing = false;
	/**
	 * True from onCreate until the first icon callback, so only the master station's icon replaces
	 * the splash image and updates the status text.
	 */
	private boolean isMasterProfile;

	// ///////////////////////////////////////////////////
	// ////////////// Methods ///////////////////
	// ///////////////////////////////////////////////////

	private void updateStatus(final String status) {
		// Posts to the UI thread so the loader callbacks can call this from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				statusTextView.setText(status);
			}
		});
	}

	private void closeAnotherCopy() {
		// Uses the static MainActivity.mainActivityRunning flag to detect a running copy;
		// closeActivity then makes onCreate skip all loading work.
		MirabexAppUtils.getRunningInstance(this);
		if (MainActivity.mainActivityRunning) {
			MirabexAppUtils.setRunningInstance(this, false);
			closeActivity = true;
			finish();
		}
	}
	
	/**
	 * Проверяет, нужно ли показывать регистрацию и показывает.
	 * 
	 * @return {@code true}, если нужно показывать регистрацию.
	 */
	private boolean checkUserRegistration() {
		// Runs only until SHARED_REGISTRATION_WAS_SHOWN is set, which onActivityResult does for
		// request code 228. A missing or empty config value, or a parse error, means no
		// registration. Returns true only when RegistrationActivity has been started.
		SharedPreferences prefs = preferences;
		boolean contains = prefs.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false);
		boolean showRegistration = false;
		if (!contains) {
			// reqgistration wasn't shown before
			try {
				String registrationSupported = config.getProperty("supportUserRegistration");
				showRegistration = !TextUtils.isEmpty(registrationSupported) ? Boolean.parseBoolean(registrationSupported) : false;
			} catch (Exception exc) {
				LogFactory.get().e(SplashActivity.class, "Check user registration: fail to parse string from config", exc);
				showRegistration = false;
			}
			if (showRegistration) {
				Intent intent = new Intent();
				intent.setClass(this, RegistrationActivity.class);
				intent.setPackage(getPackageName());
				intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", config.getProperty("registrationConfig"));
				startActivityForResult(intent, 228);
			}
		}
		return showRegistration;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// если это оказалось, что у нас старт из нотификации и уже есть активити
		// надо закрыть это активити и тем самым открыть предыдущее
		splashWasStartedFormNotificationAndWaitClosing = false;
		// MainActivity is already running, for example after a notification tap, so this splash
		// only closes itself. With an instance counter of 0 it first starts MainActivity
		// explicitly; otherwise finishing it reveals the activity below. super.onCreate is still
		// called because Android requires it even for an activity that finishes at once.
		if (MainActivity.mainActivityRunning) {
			if (getInstancesCounter() == 0) {
				// This flag makes setAppIsNotInBackgroundAtStart skip the base behaviour for this
				// short-lived instance.
				splashWasStartedFormNotificationAndWaitClosing = true;
				super.onCreate(savedInstanceState);
				Intent intent = new Intent(MainActivity.class.toString());
				intent.setClass(getApplicationContext(), MainActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
				decrementInstancesCounter();
				LogFactory.get().i(SplashActivity.class, "Open activity when main activity was open byt there is no other activities. Counter : " + getInstancesCounter());
				finish();
			} else {
				splashWasStartedFormNotificationAndWaitClosing = true;
				super.onCreate(savedInstanceState);
				decrementInstancesCounter();
				LogFactory.get().i(SplashActivity.class, "Open activity when have another activity, close this and resume another, counter : " + getInstancesCounter());
				finish();
			}
		} else {
			// When LogFactory was not just started, the previous log is closed, so this launch's
			// log begins with the banner below.
			if (!LogFactory.justNowStarted) {
				LogFactory.get().close();
			}
			LogFactory.get().i(SplashActivity.class, "-----------------------------------");
			LogFactory.get().i(SplashActivity.class, "\t\t\tStart Splash");
			LogFactory.get().i(SplashActivity.class, "-----------------------------------");

			MirabexAppUtils.resetRadioInBackground(getApplicationContext());
	
			super.onCreate(savedInstanceState);
	
			setContentView(R.layout.splash);
			// Handles a play-from-search launch intent before the rest of the start-up.
			checkStartFromSearch(getIntent());
			setupLocale();
			
			// Ad state is reset for each launch: stored video ad settings are cleared, the
			// interstitial once-displayed flag becomes false, the pre-roll flag is set and ad sync
			// becomes an empty string.
			interstitialController.prefs().showAdVideo().clear();
			interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
			preferences.edit().putBoolean("SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ", true).commit();

			adSyncController.setAdSync("");
	
			isMasterProfile = true;
	
			if (getIntent() != null) {
				SharedPreferences prefs = preferences;
				// Alarm flags are read from preferences, not from the intent, and removed at once,
				// so they apply to this launch only; stateController keeps and saves them for
				// runMainActivity.
				boolean alarm = prefs.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
				boolean preAlarm = prefs.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);
				preferences.edit()
						.remove("EXTRA_START_APP_AND_PLAY_ALARM")
						.remove("EXTRA_START_APP_ONE_MINUTE_BEFORE")
						.remove("SHARED_FIRST_GPS_REQUEST_IN_AMAZON")
						.commit();
	
				stateController.setCalledForAlarm(alarm);
				stateController.setCalledForPreAlarm(preAlarm);
				stateController.loadBreakingNewsLastPlayed();
				stateController.save();
			}
	
			// Any wake lock already held is released before the alarm lock is created, so two
			// locks are never held at the same time.
			if (stateController.isStartedForAlarm()) {
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash");
			}

			// Only a fresh creation looks for another running copy; a recreated instance keeps its
			// state.
			if (savedInstanceState == null) {
				// проверяет существование другых работающих копий приложения
				closeAnotherCopy();
			}

			if (!closeActivity) {
				// The analytics start events are sent only on a fresh start, not when the activity
				// is recreated after a configuration change.
				if (savedInstanceState == null) {
					GoogleAnalytics.sendEvent(this, "appStart_android");
					GoogleAnalytics.sendEvent(this, "appInForeground_android");
				}
				

				Drawable defaultDrawable = MirabexAppUtils.getBackground(this, "default");
				if (defaultDrawable != null) {
					defaultImageView.setImageDrawable(defaultDrawable);
				}
				
				indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
	
				indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();
	
				// The indicator animation starts 1000 ms after creation.
				indicatorImageView.postDelayed(new Runnable() {
	
					@Override
					public void run() {
						if (indicatorAnimation != null)
							indicatorAnimation.start();
					}
				}, 1000);

	
				String versionText = MirabexAppUtils.getVersionForSplash(this);
				versionTextView.setText(versionText);
	
				isLoaded = false;
				// Clears the stored call sign from any previous run before loading begins.
				preferences.edit().remove("SHARED_LAST_CALL_SIGN").commit();
	
				// Reads the terms asset off the UI thread and posts the decision back through
				// handlerWrapper. The licence is shown after 3000 ms when either hash is empty or
				// the two differ ignoring case. For example, on the first run the stored hash is
				// "", so the licence opens. When the stored hash equals the current one, comScore
				// starts with true and continueStart runs at once.
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						boolean showLicence = false;
						SharedPreferences prefs = preferences;
						String lastLicenceMD5 = prefs.getString(SplashActivity.SHARED_LICENCE_MD5, "");
						String inputStream = MirabexHttpUtils.loadStringFromFileInAssets(SplashActivity.this, getString(R.string.path_to_default_terms));
						final String currentMD5 = FileStorage.getMD5ForString(inputStream);
						showLicence = TextUtils.isEmpty(currentMD5) || TextUtils.isEmpty(lastLicenceMD5) || !lastLicenceMD5.equalsIgnoreCase(currentMD5);
						if (showLicence) {
							handlerWrapper.postDelayed(new Runnable() {
	
								@Override
								public void run() {
									Intent i = new Intent();
									i.setPackage(getPackageName());
									i.setClass(SplashActivity.this, LicenceActivity.class);
									i.putExtra(SplashActivity.SHARED_LICENCE_MD5, currentMD5);
									startActivityForResult(i, REQUST_OPEN_LICENCE);
								}
							}, DELAY_BEFORE_ASK_LICENCE);
						} else {
							handlerWrapper.post(new Runnable() {
	
								@Override
								public void run() {
									comScoreHelper.start(true);
									continueStart();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	private void setupLocale() {
		// Clears the close-all flag before the locale helper starts. When the language differs
		// from the previous start, cached language-dependent data is removed so it is loaded again
		// in the new language.
		preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
		localeHelper.initialize(this);
		languageChangedSetNeedToShowDialog(true);
		if (localeHelper.checkLanguageChangedFromPreviousStartAndUpdateLanguage(localeHelper.getAppStartLang())) {
			removePreloadedDataLinkedWithLanguage();
		}
	}

	/**
	 * Removes preloaded data, which are linked with current language. Removes everything, which may have some language-related content.
	 */
	private void removePreloadedDataLinkedWithLanguage() {
		// Removes the stored page, navigation, current-master and slider-master data and the
		// cached station profiles, forcing them to be downloaded again.
		storageDAO.removeData(PageMaster.class);
		storageDAO.removeData(NavigationControl.class);
		storageDAO.removeData(CurrentMaster.class);
		storageDAO.removeData(SliderMaster.class);
		StationLoaderHelper.clearStatinProfilesCache(storageDAO);
	}

	private void continueStart() {
		// Chain of steps: phone-state permission, then a posted location request, then
		// setupLoadHelper and freckleHelper. groundtruthHelper starts only when the location
		// request returned a result code of 0.
		requestReadPhoneState(new Runnable() {

			@Override
			public void run() {
				RunnableWithParams<Integer> runnable = new RunnableWithParams<Integer>() {

					@Override
					public void run() {
						locationProvider.getLastLocation(SplashActivity.this,
								getString(R.string.permission_gps_title), getString(R.string.permission_gps_message), 
								false, new RunnableWithParams<LocationProvider.RequestResult>() {

							@Override
							public void run() {
								setupLoadHelper();
								freckleHelper.start();
								// getParam may be null when the location provider reports no
								// result, so this check comes before reading the result code.
								if (getParam() != null && getParam().result == 0) {
									groundtruthHelper.start();
								}
							}
						});
					}

				};
				handlerWrapper.post(runnable);
			}
		});
	}
	
	/**
	 * Проверяет, был ли старт приложения через "Поиск", и что мы тут можем сделать.
	 */
	private void checkStartFromSearch(Intent intent) {
		// Acts only on MEDIA_PLAY_FROM_SEARCH, compared ignoring case. playFromSearch through the
		// media controller needs API 21 or higher; on older versions the query is only logged.
		// onCreate and onNewIntent both call this method.
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			final String action = intent.getAction();
			LogFactory.get().i(SplashActivity.class, "Start app from action = " + action);
			if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action)) {
				// оказывается, у нас не простой поиск, а мы пытаемся воспроизвести песню - android.media.action.MEDIA_PLAY_FROM_SEARCH
				// так как оно доступно только с Android 5.0, то доступность функционала надо бы проверить
				String query = intent.getStringExtra(SearchManager.QUERY);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					LogFactory.get().i(SplashActivity.class, "Start for search, query : " + query);
					getMediaController().getTransportControls().playFromSearch(query, intent.getExtras());
				} else {
					LogFactory.get().i(SplashActivity.class, "Start for search, query : <" + query + ">, but android version(" + Build.VERSION.SDK_INT + ") is less then Lollipop (21)");
				}
			}
		}
	}

	private void requestReadPhoneState(final Runnable onComplete) {
		// The stored flag tells permission() whether the phone-state permission was asked for
		// before; it is saved after the first callback. onComplete runs for every result, so
		// loading continues even when permission is denied.
		final boolean wasRequested = preferences.getBoolean("PHONE_PERMISSION_REQUESTED", false);
		permission(
				wasRequested, 
				Manifest.permission.READ_PHONE_STATE, 
				getString(R.string.permission_phone_title), 
				getString(R.string.permission_phone_message), 
				new RunnableWithParams<Integer>() {

					@Override
					public void run() {
						if (!wasRequested) {
							preferences.edit().putBoolean("PHONE_PERMISSION_REQUESTED", true).commit();
						}
						switch(getParam()) {
						case 0:
							LogFactory.get().i(SplashActivity.class, "Read phone state : ALLOWED");
							break;
						case 1:
							LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
							break;
						case 2:
							LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
							break;
						}
						onComplete.run();
						
					}
			});
	}
	/** Инициализирует {@link #loaderHelper} и запускает его */
	public void setupLoadHelper() {
		// The system information is logged here and reused in the support e-mail if the native
		// library fails to load.
		final String systemInfo = MirabexAppUtils.collectSystemInformation(this, factory, config);
		LogFactory.get().i(SplashActivity.class, systemInfo);
		
		final Pair<Boolean, Throwable> isNativeLibraryLoaded = LibraryLoader.testIsNativeLibraryLoaded();
		// Without the native library nothing can load, so the only way out is this dialog. Both
		// buttons end the analytics session and finish the activity.
		if (!isNativeLibraryLoaded.first) {
			// we was not able to load native library and can't continue loading and work
			handlerWrapper.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setMessage(R.string.cant_load_library_message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							analyticsHelper.endSession(SplashActivity.this);
							finish();
						}
					});
					builder.setNegativeButton(R.string.cant_load_library_email_support_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// use email client to send log to support
							LogFactory.get().e(SplashActivity.class, systemInfo);
							File logSaved = logCollector.saveLog(Application.WRITE_HPROF);
							logCollector.addToSentLogs(logSaved);
							String subject = getString(R.string.splash_load_native_fail_subject);
							// When the failure carries a throwable, the subject becomes the first
							// two lines of its stack trace joined with no separator. For example,
							// "java.lang.UnsatisfiedLinkError: x" and "\tat a.b(c)" give
							// "java.lang.UnsatisfiedLinkError: x\tat a.b(c)". A one-line trace
							// uses one line through Math.min.
							if (isNativeLibraryLoaded.second != null) {
								final StringWriter stringWriter = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(stringWriter);
								isNativeLibraryLoaded.second.printStackTrace(printWriter);
								printWriter.flush();
								String stackTrace = stringWriter.getBuffer().toString();
								String[] split = stackTrace.split("\n");
								subject = "";
								for (int i = 0; i < Math.min(2, split.length); i++) {
									subject += split[i];
								}
							}
							logCollectorUI.sendLog(
									getResources().getStringArray(R.array.cant_load_library_support_email), 
									subject, 
									getString(R.string.cant_load_library_email_body_template, systemInfo), 
									Uri.fromFile(logSaved));
							dialog.dismiss();
							analyticsHelper.endSession(SplashActivity.this);
							finish();
						}
					});
					builder.create().show();
				}
			});
		} else {
			// Every dependency and callback is set before start(). The loader downloads stations
			// on a fixed pool of THREAD_POOL_SIZE (4) threads and reports back through the
			// callback fields below.
			loaderHelper = new StationLoaderHelper(this, this);
			loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
			loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
			loaderHelper.setImageLoader(imageLoader);
			loaderHelper.setImageDecoder(imageDecoder);
			loaderHelper.setConfig(config);
			loaderHelper.setContext(this);
			loaderHelper.setInterstitialController(interstitialController);
			loaderHelper.setAdSyncController(adSyncController);
			loaderHelper.setStorageDAO(storageDAO);
			loaderHelper.setDataManager(dataManager);
			loaderHelper.setUiManager(uiManager);
			loaderHelper.setAnalyticsHelper(analyticsHelper);
			loaderHelper.setOmnitureHelper(omnitureHelper);
			loaderHelper.setTrafficHelper(trafficHelper);
			loaderHelper.setTestingHelper(testingHelper);
			loaderHelper.setGigyaHelper(gigyaHelper);
			loaderHelper.setExecutor(Executors.newFixedThreadPool(THREAD_POOL_SIZE));
			loaderHelper.setOnStationProfileSelected(onStationProfileSelected);
			loaderHelper.setOnCheckUserRegistration(onCheckUserRegistration);
			loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
			loaderHelper.setContinueStartMultistation(continueStartMultistation);
			loaderHelper.setContinueStartMaster(continueStartMasterStation);
			loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
			loaderHelper.setOpenMainActivity(openMainActivity);
			loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
			loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
			loaderHelper.start();
		}
	}
	
	/**
	 * Ignores a null profile. For station type 0, which the log text calls live, it prepares the
	 * audio controller and the notification manager and reads the controller from slot 0 of the
	 * manager. Type 3 only logs an empty slider URL.
	 */
	private RunnableWithParams<StationProfile> onStationProfileSelected = new RunnableWithParams<StationProfile>() {

		@Override
		public void run() {
			StationProfile profile = getParam();

			if (profile == null) {
				LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: getParam() == null");
				return;
			}

			// start this stream only when live streams are available
			if (profile.getStationType() == 0) {
				if (getParam().getStreamUrls() == null) {
					LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
				} else {
					LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + getParam().getStreamUrls().size());
				}
			
				objectManager.prepareAudioServiceController(SplashActivity.this, 4, false, storageDAO, (StationProfile) getParam(), (SliderMaster) null);
				objectManager.prepareNotificationManager(SplashActivity.this, 4, false);
				AudioServiceController controller = (AudioServiceController) objectManager.manager().get(0);
					
				// A stream is prepared only for an initialized controller and a profile with radio
				// auto-on. When the last notification player state should be restored, the stream
				// is prepared only if that last player type was also 0.
				if (controller != null && controller.isInitialized() && profile.isRadioAutoOn()) {
					// if need start last player state (runned notification) and last player type is live - start it
					if (NotificationPlayer.isNeedStartLastPlayerState(SplashActivity.this)) {
						if (NotificationPlayer.getLastPlayerType(SplashActivity.this) == 0) {
							controller.prepareStream(handlerWrapper, getParam().getStreamUrls());
						}
					} else {
						controller.prepareStream(handlerWrapper, getParam().getStreamUrls());
					}
				}
			} else if (profile.getStationType() == 3) {
				if (TextUtils.isEmpty(profile.getSliderUrl())) {
					LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
				}
			}
		}
	};
	
	private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {
		
		@Override
		public void run() {
			// The parameter is a two-item array: the profile, then its slider master. Only a type
			// 3 profile with a non-null slider gets an audio controller built around that slider.
			StationProfile profile = (StationProfile) getParam()[0];
			SliderMaster sliderMaster = (SliderMaster) getParam()[1];
			if (profile == null || profile.getStationType() != 3 || sliderMaster == null) {
				return;
			}
			objectManager.prepareAudioServiceController(SplashActivity.this, 4, false, storageDAO, profile, sliderMaster);
			AudioServiceController controller = (AudioServiceController) objectManager.manager().get(0);
		}
	};
	
	private StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {

		@Override
		public void onComplete(Object params) {
			// Stores the master station's logo URL and hash, then opens MultistationActivity with
			// is_first set; onActivityResult closes the splash for request code 200 whatever the
			// result.
			Intent intent = new Intent();
			preferences.edit().putString("MASTER_STATION_ICON_URL", loaderHelper.getStationProfile().getLogoUrl())
				.putString("MASTER_STATION_ICON_MD5", loaderHelper.getStationProfile().getLogoMd5())
				.commit();
			intent.setClass(SplashActivity.this, MultistationActivity.class);
			intent.setPackage(getPackageName());
			intent.putExtra("is_first", true);
			startActivityForResult(intent, 200);
		}
	};

	private Runnable continueStartMasterStation = new Runnable() {

		@Override
		public void run() {
			// Does nothing once the splash is closing. An alarm start skips the version check to
			// continue loading at once. Otherwise checkAppVersion receives two runnables: the
			// first continues loading on the handler, the second clears the cached profiles, ends
			// the session and finishes.
			if (!closeActivity && !isClosed()) {
				if (stateController.isStartedForAlarm()) {
					loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
				} else {
					MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {

						@Override
						public void run() {
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
								}
							});
						}
					}, new Runnable() {

						@Override
						public void run() {
							StationLoaderHelper.clearStatinProfilesCache(storageDAO);
							analyticsHelper.endSession(SplashActivity.this);
							finish();
						}
					}, handlerWrapper);
				}
			}
		}
	};

	Runnable continueStartMultistation = new Runnable() {

		@Override
		public void run() {
			// Same gating as continueStartMasterStation, but the continue runnable calls
			// loadMultiStations directly instead of posting it.
			if (!closeActivity && !isClosed()) {
				if (stateController.isStartedForAlarm()) {
					// если приложение запущено для проигрывания Alarm, то надо все сделать как можно быстрее
					// и в том числе не вставлять проверку на минимально допустимую версию
					loaderHelper.loadMultiStations();
				} else {
					MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {

						@Override
						public void run() {
							loaderHelper.loadMultiStations();
						}
					}, new Runnable() {

						@Override
						public void run() {
							StationLoaderHelper.clearStatinProfilesCache(storageDAO);
							analyticsHelper.endSession(SplashActivity.this);
							finish();
						}
					}, handlerWrapper);
				}
			}
		}
	};

	private Runnable openMainActivity = new Runnable() {

		@Override
		public void run() {
			// isLoaded is set before the guard, so onResume can finish the hand-off if the
			// activity was paused when loading completed.
			isLoaded = true;
			if (!closeActivity && !isClosed()) {
				View splashMainView = findViewById(R.id.splash_root_layout);
				int containerWidth = splashMainView.getMeasuredWidth();
				int containerHeight = splashMainView.getMeasuredHeight();
				// The measured size is 0 before layout has run; then the display size is stored
				// instead, for example 1080 by 1920 from the display metrics.
				if (containerWidth <= 0 || containerHeight <= 0) {
					containerWidth = getResources().getDisplayMetrics().widthPixels;
					containerHeight = getResources().getDisplayMetrics().heightPixels;
				}
				preferences.edit()
					.putInt(SHARED_SCREEN_WIDTH, containerWidth)
					.putInt(SHARED_SCREEN_HEIGHT, containerHeight)
					.commit();
				LogFactory.get().i(SplashActivity.class, "Load complete, run MainActivity");
				stateController.save();
				callMainActivity();
			}
		}
	};

	/** Показываем ошибку соединения. */
	private Runnable onShowErrorMessage = new Runnable() {

		@Override
		public void run() {
			// Skipped once the activity is closed. The toast is shown on the UI thread, and
			// showErrorMessage limits it to once until onResume resets errorMessageShowed.
			if (!isClosed()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showErrorMessage();
					}
				});
			}
		}
	};
	
	/**
	 * Загружена иконка станции.
	 */
	private StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {

		@Override
		public void onComplete(Object result, String expectedMd5) {
			// Only the first call decodes the master icon, shows it through the switcher and
			// clears the default image 2000 ms later. The loading image of the cache is redrawn
			// when the stored no-cover hash is empty or differs from the profile's.
			// isMasterProfile becomes false even when the result is null.
			if (!isClosed()) {
				if (isMasterProfile) {
					if (result != null) {
						ImageLoader.ImageLoaderResult imageLoaderResult = (ImageLoader.ImageLoaderResult) result;
						Bitmap bitmap = imageDecoder.decode(imageLoaderResult.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
						handlerWrapper.postDelayed(new Runnable() {
							@Override
							public void run() {
								defaultImageView.setImageBitmap(null);
							}
						}, 2000);
						splashImageView.setImageBitmap(bitmap);
						splashViewSwitcher.showNext();
						String noCoverMd5 = preferences.getString("SHARED_NO_COVER_USED_MD5", "");
						if (TextUtils.isEmpty(noCoverMd5) || !noCoverMd5.equals(loaderHelper
								.getStationProfile().getNoCoverMd5())) {
							handlerWrapper.postDelayed(new Runnable() {

								@Override
								public void run() {
									currentMasterAtlasCache.reDrawLoadingImage();
								}
							}, 2000);
						}
					}
				}
				if (isMasterProfile) {
					updateStatus(getString(R.string.splash_load_text));
					isMasterProfile = false;
				}
			}
		}
	};
	
	private RunnableWithParams<Boolean> onCheckUserRegistration = new RunnableWithParams<Boolean>() {
		
		@Override
		public void run() {
			// Returns to the loader, through setParam, whether registration was opened, so the
			// loader waits for coninueLoadingAfterBreakForUserRegistration.
			setParam(checkUserRegistration());
		}
	};

	private void callMainActivity() {

		// The first call posts runMainActivity; any later call is only logged as an error.
		if (!isMainActivityCalled) {
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable() {

				@Override
				public void run() {
					LogFactory.get().i(SplashActivity.class, "running main activity");
					runMainActivity();
				}
			});
		} else {
			LogFactory.get().e(SplashActivity.class, "Splash: Problem! - Main activity calls twice!!!");
		}
	}

	/**
	 * Открывает MainActivity, сохраняет нужное сотояние.
	 */
	private void runMainActivity() {
		LogFactory.get().i(SplashActivity.class, "before check isMainStarted: isMainStarted=" + isMainStarted + " isClosed()=" + isClosed());
		// Besides isMainStarted, a closed activity never launches MainActivity. Alarm and
		// pre-alarm flags are passed to MainActivity through preferences.
		if (!isMainStarted && !isClosed()) {
			isMainStarted = true;
			Intent intent = new Intent(MainActivity.class.toString());
			intent.setClass(getApplicationContext(), MainActivity.class);
			intent.setPackage(getPackageName());
			boolean releaseWakeLock = false;
			if (stateController.isCalledForAlarm()) {
				preferences.edit().putBoolean("EXTRA_START_MAIN_AND_PLAY_ALARM", true).commit();
				releaseWakeLock = true;
			}
			if (stateController.isCalledForPreAlarm()) {
				preferences.edit().putBoolean("EXTRA_START_MAIN_ONE_MINUTE_BEFORE", true).commit();
				releaseWakeLock = true;
			}
			LogFactory.get().i(SplashActivity.class, "starting main activity");
			startActivity(intent);
			// Marks the exit as intended, so clean keeps the running-instance flags MainActivity
			// depends on.
			closingByMyself = true;
			// For alarm starts, a non-reference-counted lock with a 10000 ms timeout keeps the CPU
			// awake while MainActivity starts, then releases itself.
			if (releaseWakeLock) {
				// добавить другой wake lock, который закроется через 10 таймаут сек, когда главное активити должно запуститься
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(10000);
			}
			System.gc();
			LogFactory.get().i(SplashActivity.class, "finishing splash activity");
			finish();
		}
	}

	private void clean() {
		// The main body runs once, because closeActivity is set at its end. The wake lock is
		// released on every call.
		if (!closeActivity) {
			isClosed = true;
			if (loaderHelper != null) {
				loaderHelper.dispose();
				loaderHelper = null;
			}
			if (!closingByMyself) {
				MirabexAppUtils.setRunningInstance(this, false);
				MainActivity.mainActivityRunning = false;
			}
			closeActivity = true;
		}
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Handles search intents sent to an instance that is already running.
		checkStartFromSearch(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the error-toast flag and closingByMyself. While the splash is not closing it
		// marks the app as running, and if loading finished while the activity was paused it
		// starts the hand-off again.
		errorMessageShowed = false;
		uiCalculations.Initialize(getApplicationContext());

		closingByMyself = false;
		if (!closeActivity) {
			MirabexAppUtils.setRunningInstance(this, true);
			MainActivity.mainActivityRunning = true;
			if (isLoaded) {
				stateController.save();
				callMainActivity();
			}
		}
		currentMasterAtlasCache.activate();

	}
	
	@Override
	protected void checkNeedRestartApp() {
		// The flag is cleared before the restart is posted, so the restart runs once.
		if (preferences.getBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false)) {
			preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					stopThisAndReopenSplash();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending cache loads are cancelled on every pause; clean runs only when the activity is
		// finishing.
		currentMasterAtlasCache.cancelAll();
		if (isFinishing()) {
			clean();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the image drawables when finishing so their bitmaps are no longer referenced by
		// the views.
		if (isFinishing()) {
			if (splashImageView != null) {
				splashImageView.setImageDrawable(null);
			}
			if (defaultImageView != null) {
				defaultImageView.setImageDrawable(null);
			}
		}
		
	}

	/**
	 * Empty override; in this activity the last player state is consulted only in
	 * onStationProfileSelected through NotificationPlayer.
	 */
	@Override
	public void checkNeedRestoreLastSavedPlayerState() {
		// do nothing here
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the licence screen: accepted saves the returned hash and continues with comScore
		// started with true; no terms continues with false; cancel or any other code cleans up,
		// clears the running flag and finishes. Each step is posted through handlerWrapper.
		if (requestCode == REQUST_OPEN_LICENCE) {
			if (resultCode == OPEN_LICENCE_RESULT_ACCEPTED) {
				String MD5 = data.getStringExtra(SHARED_LICENCE_MD5);
				preferences.edit().putString(SHARED_LICENCE_MD5, MD5).commit();
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						comScoreHelper.start(true);
						continueStart();
					}
				});
			} else if (resultCode == OPEN_LICENCE_RESULT_NO_TERMS) {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						comScoreHelper.start(false);
						continueStart();
					}
				});
			} else if (resultCode == OPEN_LICENCE_RESULT_CANCEL) {
				System.gc();
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						clean();
						MainActivity.mainActivityRunning = false;
						finish();
					}
				});
			} else {
				LogFactory.get().e(SplashActivity.class, "OnResult : Incorrect Reqsult coode = " + resultCode);
				System.gc();
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						clean();
						MainActivity.mainActivityRunning = false;
						finish();
					}
				});
			}
		} else if (requestCode == 200) {
			// MultistationActivity has returned; the splash closes for any result code.
			System.gc();
			clean();
			MainActivity.mainActivityRunning = false;
			finish();
		} else if (requestCode == 228) {
			// добавить в преференсы результат регистрации и данные регистрации
			SharedPreferences.Editor edit = preferences.edit();
			// Marks registration as shown and stores the result code, plus the returned data when
			// it is non-empty, then lets the loader continue.
			edit.putBoolean("SHARED_REGISTRATION_WAS_SHOWN", true).putInt("SHARED_REGISTRATION_RESULT", resultCode);
			if (data != null) {
				String registrationData = data.getStringExtra("SHARED_REGISTRATION_DATA");
				if (!TextUtils.isEmpty(registrationData)) {
					edit.putString("SHARED_REGISTRATION_DATA", registrationData);
				}
			}
			edit.commit();
			loaderHelper.coninueLoadingAfterBreakForUserRegistration();
		}
	}
	
	private boolean errorMessageShowed;
	
	private void showErrorMessage() {
		// Shows the connection error toast at most once until onResume resets the flag.
		if (!errorMessageShowed) {
			CustomToast.showToast(this, R.string.connection_error);
			errorMessageShowed = true;
		}
	}
	
	@Override
	protected void onLoad() {
		// Resets the first-start value and loads the player state; isMainActivityCalled goes back
		// to false so the hand-off can run again.
		StationLoaderHelper.manageFirstStartValue(this, false);
		stateController.loadBreakingNewsLastPlayed();
		stateController.onStart();
		isMainActivityCalled = false;
	}

	@Override
	protected void onSave() {
		// Persists the hand-off guard so onRestore can bring it back.
		preferences
			.edit()
			.putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", isMainActivityCalled)
			.commit();
	}

	@Override
	protected void onRestore() {
		isMainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
		LogFactory.get().e(SplashActivity.class, "Splash was restored!");
	}

	/**
	 * Empty overrides, so the splash registers no start-play-from-notification receiver.
	 */
	@Override
	protected void registerStartPlayFromNotificationBroadcastReceiver() {}

	@Override
	protected void unregisterStartPlayFromNotificationBroadcastReceiver() {}
	
	@Override
	public void onBackPressed() {
		// Ends the analytics session before the default back handling closes the splash.
		analyticsHelper.endSession(this);
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// если запрос разрешения обработал Gigya, то
		// не вызывать метод супер-класса
		if (!gigyaHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions,grantResults);
		} else {
			LogFactory.get().i(SplashActivity.class, "Gigya has handled permission request");
		}
	}
	
	
	@Override
	public void onGoForaground() {
		super.onGoForaground();
		// When the app returns to the foreground, an ad video is shown if the base class says it
		// is time.
		if (isItTimeForAdVideoAfterBackground()) {
			showAdVideoAfterBackground();
		}
	}
	
	/**
	 * Переопреданный метод из-за специфических требований к splash.
	 */
	@Override
	protected void setAppIsNotInBackgroundAtStart() {
		// Skipped for an instance that exists only to close itself after a notification start, so
		// that instance does not change the background state.
		if (!splashWasStartedFormNotificationAndWaitClosing) {
			super.setAppIsNotInBackgroundAtStart();
		}
	}

}
