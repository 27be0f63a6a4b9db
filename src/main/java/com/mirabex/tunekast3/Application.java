/*
 * Sets up the whole app process at startup and tears part of it down at termination. onCreate
 * configures logging and the tester-service link, starts a background timer for periodic checks,
 * and registers broadcast receivers. It then forces creation of the injected shared objects and
 * moves stored data from temp storage into files. Next it installs a crash handler that chains to
 * the one it replaces. Finally it reads optional modules from Config and starts each enabled one,
 * dropping any module that throws so startup carries on.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.auto.AndroidAutoConnectedReceiver;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.AfterNotificationReceiver;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

public class Application extends MultiDexApplication implements ContextGetter {
	/**
	 * Passed to MediaPlayerService in the static initializer, so it is applied before any instance
	 * of this class is created.
	 */
	public static final String packageName="com.mirabex.tunekast1717_139";
	/**
	 * When true, onCreate obtains the LogCollector and stores the flag under "SHARED_IS_DEBUG",
	 * and the crash handler saves a collected log.
	 */
	public static boolean DEBUG_LOG=true;
	/**
	 * Passed to logCollector.saveLog by the crash handler, and only when DEBUG_LOG is true.
	 */
	public static boolean WRITE_HPROF=false;
	/**
	 * Assigned only when DEBUG_LOG is true at onCreate time; the crash handler reads it only under
	 * the same flag.
	 */
	private LogCollector			logCollector;

	/** first periodic action is processed after this interval after application start.*/
	public static final long FIRST_START_PERIODIC_ACTIONS_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS;

	/** period after which repeat periodic actions from first time.*/
	public static final long PERIODIC_ACTION_TIMEOUT = 2 * DateUtils.MINUTE_IN_MILLIS;

	/**
	 * Created with the instance, registered in onCreate and unregistered in onTerminate, so both
	 * calls must refer to this same object.
	 */
	private AndroidAutoConnectedReceiver androidAutoConnectedReceiver = new AndroidAutoConnectedReceiver();

    /**
     * Runs periodicActions on its own timer thread, not the main thread; onTerminate cancels it
     * and sets it to null.
     */
    private Timer							periodicActionsTimer;
	/**
	 * Handler that ourHandler forwards each crash to; it may be replaced by
	 * setOurUncaughtedExceptionsHandlerBeforeCurrent.
	 */
	private Thread.UncaughtExceptionHandler	previousHandler;
	/**
	 * Set once by CreateHandlerForUncaughtedExceptions and then installed as the JVM-wide default
	 * handler.
	 */
	private Thread.UncaughtExceptionHandler ourHandler;

	////////////////////////////////////////////////////////////////
	static {
		// A static initializer runs when the class loads, so the media service's static values
		// exist before onCreate or any service code reads them.
		MediaPlayerService.initializeStaticValues(Application.packageName);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Gives the logging library a Context source through getContext; this must come before
		// configure, which may need it.
		LogFactory.setContextGetter(this);

		LogFactory.configure();

		LogFactory.get().i(Application.class, "----------------------------");
		LogFactory.get().i(Application.class, "\t\t\tStart application");
		LogFactory.get().i(Application.class, "----------------------------");

		// The tester accessor needs the app context before start; periodicActions later relies on
		// this accessor being started.
		TesterServiceAccessor.get().setAppContext(this);
		TesterServiceAccessor.get().start();

		// Cancels any earlier timer so that only one periodic schedule ever runs.
		if(periodicActionsTimer != null) {
			periodicActionsTimer.cancel();
		}
		periodicActionsTimer = new Timer("AppPeriodicActions");
		// Fixed-delay schedule: with the constants above, the first run comes after about 10 s,
		// then roughly every 120 s (about 10 s, 130 s, 250 s, and so on).
		periodicActionsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				periodicActions();
			}
		}, FIRST_START_PERIODIC_ACTIONS_TIMEOUT, PERIODIC_ACTION_TIMEOUT);

		// Registered with the same receiver instance that onTerminate unregisters.
		registerReceiver(androidAutoConnectedReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

		// These static fields are set before any notification is built, so the media service's
		// notifications get the app icon and default title.
		MediaPlayerService.ICON_FOR_NOTIFICATION_RES = R.drawable.icon_notifications;
		MediaPlayerService.DEFAULT_NOTIFICATION_TITLE=getString(R.string.notification_message);

		registerReceiver(new AfterNotificationReceiver(), new IntentFilter(MediaPlayerService.AFTER_NOTIFICATION_ACTION));

		CustomToast.carModeInformationProvider = AutoHelper.getCarModeInformationProvider();

		// Creates the shared objects first, so StorageDAO, Config and LogCollector already exist
		// when the steps below ask for them.
		preloadSingletonObjects();

		upgradeStorageFromPreviousVersion();

		// commit writes the flag synchronously, so other components reading "SHARED_IS_DEBUG" see
		// the new value at once.
		if(DEBUG_LOG){
			logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
				prefs.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
		} else {
			prefs.edit().putBoolean("SHARED_IS_DEBUG", false).commit();
		}

		// The handler is built first, capturing the current default as previousHandler; only then
		// is it installed, so the chain cannot point back at itself.
		CreateHandlerForUncaughtedExceptions();

		Thread.setDefaultUncaughtExceptionHandler(ourHandler);

		Config tunekastConfig = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);

		ApplicationModuleFactory moduleFactory = RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);

		YoutubeChannelActivity.storeYoutubeDeveloperKey(this, tunekastConfig.getProperty("youtubeDeveloperKey"));
		// The TV-mode flag is pushed into UiManager before any UI is shown.
		RoboGuice.getInjector(this).getInstance(UiManager.class).setTvMode(tunekastConfig.isEnabled("tvMode"));
		YoutubeChannelActivity.storeYoutubeTestChannel(this, tunekastConfig.getProperty("youtubeTestChannel"));

		// ComScore module
		String supportComScore = tunekastConfig.getProperty("supportComScore");
		boolean isComScoreModuleSupported=false;
		String comScoreCustomerC2="";
		String comScorePublisherSecret="";
		String comScoreAppName="";
		if(StringUtils.isNotEmpty(supportComScore)){
			// Boolean.valueOf is true only for "true" in any letter case; for example "yes" or "1"
			// leave the module off. The same rule applies to every support flag below.
			isComScoreModuleSupported = Boolean.valueOf(supportComScore);
			comScoreCustomerC2	= tunekastConfig.getProperty("comScoreCustomerC2");
			comScorePublisherSecret = tunekastConfig.getProperty("comScorePublisherSecret");
			comScoreAppName = tunekastConfig.getProperty("comScoreAppName");
		}

        // Omniture module
        String supportOmniture = tunekastConfig.getProperty("supportOmniture");
        boolean isOmnitureModuleSupported=false;
        String omnitureRsid="";
        String omnitureServer = "";
        if(StringUtils.isNotEmpty(supportOmniture)) {
        	isOmnitureModuleSupported = Boolean.valueOf(supportOmniture);
        	// Module settings are read only when the flag parses to true, so disabled modules keep
        	// their empty defaults.
        	if(isOmnitureModuleSupported) {
            	omnitureRsid = tunekastConfig.getProperty("omnitureRsid");
            	omnitureServer = tunekastConfig.getProperty("omnitureServer");
        	}
        }

		// Nielsen module
		String supportNielsen = tunekastConfig.getProperty("supportNielsen");
		boolean isNielsenModuleSupported=false;
		String nielsenAppId="";
		String nielsenStationType = "";
		Boolean nielsenDebug = false;
		if(StringUtils.isNotEmpty(supportNielsen)) {
			isNielsenModuleSupported = Boolean.valueOf(supportNielsen);
			if(isNielsenModuleSupported) {
				nielsenAppId = tunekastConfig.getProperty("nielsenAppId");
				nielsenStationType = tunekastConfig.getProperty("nielsenStationType");
				String nielsenDebugStr = tunekastConfig.getProperty("nielsenDebug");
				// nielsenDebug stays false unless the property is present and equals "true"
				// ignoring case.
				if(!TextUtils.isEmpty(nielsenDebugStr)){
					nielsenDebug = Boolean.valueOf(nielsenDebugStr);
				}
			}
		}

		// Hockey app module
		String supportHockeyApp = tunekastConfig.getProperty("supportHockeyApp");
		boolean isHockeyAppModuleSupported=false;
		String hockeyAppId="";
		if(StringUtils.isNotEmpty(supportHockeyApp)) {
			isHockeyAppModuleSupported = Boolean.valueOf(supportHockeyApp);
			if(isHockeyAppModuleSupported) {
				hockeyAppId = tunekastConfig.getProperty("hockeyAppId");
			}
		}

		// One Audience module
		String supportOneAudience = tunekastConfig.getProperty("supportOneAudience");
		boolean isOneAudienceModuleSupported=false;
		String oneAudienceAppKey="";
		// An empty or absent property keeps the module off.
		if(StringUtils.isNotEmpty(supportOneAudience)) {
			isOneAudienceModuleSupported = Boolean.valueOf(supportOneAudience);
			if(isOneAudienceModuleSupported) {
				oneAudienceAppKey = tunekastConfig.getProperty("oneAudienceAppKey");
			}
		}

		// ADID provider module
		String supportAdIdProvider = tunekastConfig.getProperty("supportAdIdProvider");
		boolean isAdIdProviderSupported=false;
		if(StringUtils.isNotEmpty(supportAdIdProvider)) {
			isAdIdProviderSupported = Boolean.valueOf(supportAdIdProvider);
		}

		// Freckle  provider module
		String supportFreckle = tunekastConfig.getProperty("supportFreckle");
		boolean isFreckleSupported = false;
		if(StringUtils.isNotEmpty(supportFreckle)) {
			isFreckleSupported = Boolean.valueOf(supportFreckle);
		}

		// GroundTruth module
		String supportGroundTruth = tunekastConfig.getProperty("supportGroundTruth");
		boolean isGroundTruthSupported = false;
		if(StringUtils.isNotEmpty(supportGroundTruth)){
			isGroundTruthSupported = Boolean.valueOf(supportGroundTruth);
		}

		//OneSignal module. Push notifications
		String supportOneSignal = tunekastConfig.getProperty("supportOneSignal");
		boolean isOneSignalSupported = false;
		if (!TextUtils.isEmpty(supportOneSignal)){
			isOneSignalSupported = Boolean.valueOf(supportOneSignal);
		}

		String supportTesting = tunekastConfig.getProperty("supportTesting");
		boolean isTestingModuleSupported=false;
		String testingProperties = null;
		// Read whatever the flag is set to, but used only when the testing module is enabled and
		// starts successfully.
		String testerClass = tunekastConfig.getProperty("testerClass");
		if(StringUtils.isNotEmpty(supportTesting)) {
			isTestingModuleSupported = Boolean.valueOf(supportTesting);
			if(isTestingModuleSupported){
				testingProperties = tunekastConfig.getProperty("testingProperties");
				// The fake coordinates are set here, before any module is started, and not in the
				// later Testing block.
				TestingHelper.setFakeLocation(tunekastConfig.getProperty("fakeLatitude"), tunekastConfig.getProperty("fakeLongitude"));
			}
		}

		boolean isFlurryModuleSupported = false;
		String flurryApiKey = "";
		String supportFlurry = tunekastConfig.getProperty("supportFlurry");
		if(!TextUtils.isEmpty(supportFlurry)){
			isFlurryModuleSupported = Boolean.valueOf(supportFlurry);
			if(isFlurryModuleSupported){
				flurryApiKey = tunekastConfig.getProperty("flurryApiKey");
			}
		}

		boolean isAmazonUploaderModuleSupported = false;
		String supportAmazonUploader = tunekastConfig.getProperty("supportAmazonS3");
		// getProperty with a default never returns null here, so toLowerCase is applied to at
		// least "Mirabex".
		String uploaderPropertyValue = tunekastConfig.getProperty("uploader","Mirabex").toLowerCase();
		// The uploader stays "Mirabex" unless the AmazonS3 module both is enabled and initializes
		// without throwing.
		String uploader = "Mirabex";
		if(!TextUtils.isEmpty(supportAmazonUploader)){
			isAmazonUploaderModuleSupported = Boolean.valueOf(supportAmazonUploader);
		}

		// Gigya module
		String supportGigya = tunekastConfig.getProperty("supportGigya");
		boolean isGigyaModuleSupported = false;
		String gigyaApiKey = "";
		String gigyaScreenSetLogin = "";
		String gigyaScreenSetUpdateProfile = "";
		String gigyaRegSource = "";
		String gigyaSiteID = "";
		boolean gigyaCloseAppWhenBackPressed = false;
		if(!TextUtils.isEmpty(supportGigya)){
			isGigyaModuleSupported = Boolean.valueOf(supportGigya);
			if(isGigyaModuleSupported){
				gigyaApiKey = tunekastConfig.getProperty("gigyaApiKey");
				gigyaScreenSetLogin = tunekastConfig.getProperty("gigyaScreenSetLogin");
				gigyaScreenSetUpdateProfile = tunekastConfig.getProperty("gigyaScreenSetUpdateProfile");
				gigyaRegSource = tunekastConfig.getProperty("gigyaRegSource");
				gigyaSiteID = tunekastConfig.getProperty("gigyaSiteID");
				try{
					String gigyaCloseAppWhenBackPressedPropertyValue = tunekastConfig.getProperty("gigyaCloseAppWhenBackPressed");
					if(!StringUtils.isEmpty(gigyaCloseAppWhenBackPressedPropertyValue)){
						// Becomes false only when the property is present and is not "true"; an
						// empty value or any exception falls back to true.
						gigyaCloseAppWhenBackPressed = Boolean.parseBoolean(gigyaCloseAppWhenBackPressedPropertyValue);
					}else{
						gigyaCloseAppWhenBackPressed = true;
						LogFactory.get().w(Application.class, "Value is not set: closeAppWhenBackPressed - use default value = true ");
					}
				}catch (Exception e){
					gigyaCloseAppWhenBackPressed = true;
					LogFactory.get().e(Application.class,"Fail to parse closeAppWhenBackPressed - use default value = true", e);
				}
			}
		}

		String googleAnalyticsId = tunekastConfig.getProperty("GoogleAnalyticsId");
		if(!TextUtils.isEmpty(googleAnalyticsId)){
			// The base ID is added as read, while the numbered IDs below are trimmed.
			GoogleAnalytics.GA_TRACKING_IDS.add(googleAnalyticsId);
		}

		// Also collects numbered IDs from "GoogleAnalyticsId0" to "GoogleAnalyticsId9"; gaps are
		// skipped. For example, if only the base key and key 3 are set, two IDs are added.
		for(int i=0;i<10;i++){
			String gid=tunekastConfig.getProperty("GoogleAnalyticsId" + i);
			if(!TextUtils.isEmpty(gid)){
				GoogleAnalytics.GA_TRACKING_IDS.add(gid.trim());
			}
		}

		// A null here means not configured, and both values are passed on to
		// GoogleAnalytics.initialize as null.
		Boolean sendGAHits = null;
		Integer updatePeriod = null;
		String sendGAHitsImmediately = tunekastConfig.getProperty("sendGAHitsImmediately");
		String GAUpdatePeriod = tunekastConfig.getProperty("GAUpdatePeriod");
		if(!TextUtils.isEmpty(sendGAHitsImmediately)){
			try {
				sendGAHits = Boolean.parseBoolean(sendGAHitsImmediately);
			}catch (Exception e){
				sendGAHits = null;
			}
		}
		if(!TextUtils.isEmpty(GAUpdatePeriod)){
			try{
				// A non-numeric value such as "abc" makes parseInt throw, which leaves
				// updatePeriod null.
				updatePeriod = Integer.parseInt(GAUpdatePeriod);
			}catch (Exception e){
				updatePeriod = null;
			}
		}
		try {
			log(Application.class, "initialize Google analytics");
			GoogleAnalytics.initialize(this, sendGAHits, updatePeriod);
		}
		catch(Throwable exception) {
			log(Application.class, "Can`t initialize Google analytics, reson:" + String.valueOf(exception));
		}


		if(isFlurryModuleSupported) {
			try {
				log(Application.class, "initialize module: Flurry");
				// Each module follows the same pattern: register it by name, fetch it, and
				// initialize it with its settings. On any Throwable it is removed, so a
				// half-started module is not left in the factory.
				moduleFactory.addModule("Flurry");
				moduleFactory.getModule("Flurry").initialize(getApplicationContext(), flurryApiKey);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: Flurry reson:" + String.valueOf(exception));
				moduleFactory.removeModule("Flurry");
			}
		} else {
			log(Application.class, "module not used: Flurry");
		}

		if(isComScoreModuleSupported) {
			try {
				log(Application.class, "initialize module: ComScore");
				moduleFactory.addModule("ComScore");
				moduleFactory.getModule("ComScore").initialize(getApplicationContext(),comScoreCustomerC2,comScorePublisherSecret,comScoreAppName);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: ComScore reson:" + String.valueOf(exception));
				moduleFactory.removeModule("ComScore");
			}
		} else {
			log(Application.class, "module not used: ComScore");
		}

        if(isOmnitureModuleSupported) {
            try {
                log(Application.class, "initialize module: Omniture");
                moduleFactory.addModule("Omniture");
                moduleFactory.getModule("Omniture").initialize(getApplicationContext(),omnitureRsid,omnitureServer);
            }
            catch(Throwable exception) {
                log(Application.class, "Can`t initialize or get module: Omniture reson:" + String.valueOf(exception));
                moduleFactory.removeModule("Omniture");
            }
        } else {
            log(Application.class, "module not used: Omniture");
        }

		if(isNielsenModuleSupported) {
			try {
				log(Application.class, "initialize module: Nielsen");
				moduleFactory.addModule("Nielsen");
				moduleFactory.getModule("Nielsen").initialize(nielsenAppId, nielsenStationType,nielsenDebug);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: Nielsen reson:" + String.valueOf(exception));
				moduleFactory.removeModule("Nielsen");
			}
		} else {
			log(Application.class, "module not used: Nielsen");
		}

		if(isHockeyAppModuleSupported) {
			try {
				log(Application.class, "initialize module: HockeyApp");
				moduleFactory.addModule("HockeyApp");
				moduleFactory.getModule("HockeyApp").initialize(hockeyAppId, this);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: HockeyApp reson:" + String.valueOf(exception));
				moduleFactory.removeModule("HockeyApp");
			}
		} else {
			log(Application.class, "module not used: HockeyApp");
		}

		if(isAdIdProviderSupported) {
			try {
				// The "store" property is read inside the try, so a failure here is also handled
				// by the removal below.
				String store = tunekastConfig.getProperty("store");
				log(Application.class, "initialize module: AdIdProvider");
				moduleFactory.addModule("AdIdProvider");
				moduleFactory.getModule("AdIdProvider").initialize(store);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: AdIdProvider reson:" + String.valueOf(exception.toString()));
				moduleFactory.removeModule("AdIdProvider");
			}
		}
		else {
			log(Application.class, "module not used: AdIdProvider");
		}

		if(isFreckleSupported) {
			try {
				String freckleKey = tunekastConfig.getProperty("freckleKey");
				log(Application.class, "initialize module: Freckle");
				moduleFactory.addModule("Freckle");
				moduleFactory.getModule("Freckle").initialize(getContext(), freckleKey);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: Freckle reson:" + String.valueOf(exception.toString()));
				moduleFactory.removeModule("Freckle");
			}
		}
		else {
			log(Application.class, "module not used: Freckle");
		}

		// GroundTruth
		if(isGroundTruthSupported){
			try {
				String groundTruthKey = tunekastConfig.getProperty("groundtruthKey");
				String groundTruthPass = tunekastConfig.getProperty("groundtruthPass");
				log(Application.class, "initialize module: GroundTruth");
				moduleFactory.addModule("GroundTruth");
				moduleFactory.getModule("GroundTruth").initialize(getContext(), groundTruthKey, groundTruthPass);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: GroundTruth reson:" + String.valueOf(exception.toString()));
				moduleFactory.removeModule("GroundTruth");
			}
		}
		else {
			log(Application.class, "module not used: GroundTruth");
		}

		if(isOneAudienceModuleSupported) {
			try {
				log(Application.class, "initialize module: OneAudience");
				moduleFactory.addModule("OneAudience");
				moduleFactory.getModule("OneAudience").initialize(getApplicationContext(),oneAudienceAppKey);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: OneAudience reson:" + String.valueOf(exception));
				moduleFactory.removeModule("OneAudience");
			}
		}
		else {
			log(Application.class, "module not used: One Audience");
		}

		if(isOneSignalSupported){
			try {
				log(Application.class, "initialize module: OneSignal");
				moduleFactory.addModule("OneSignal");
				moduleFactory.getModule("OneSignal").initialize(getApplicationContext());
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: OneSignal reson:" + String.valueOf(exception));
				moduleFactory.removeModule("OneSignal");
			}
		}
		else {
			log(Application.class, "module not used: One Audience");
		}


		if (isGigyaModuleSupported){
			try {
				log(Application.class, "initialize module: Gigya");
				moduleFactory.addModule("Gigya");
				moduleFactory.getModule("Gigya").initialize(getApplicationContext(),gigyaApiKey,gigyaScreenSetLogin,gigyaScreenSetUpdateProfile, gigyaRegSource, gigyaSiteID, gigyaCloseAppWhenBackPressed);
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: Gigya reson:" + String.valueOf(exception));
				moduleFactory.removeModule("Gigya");
			}
		}else {
			log(Application.class, "module not used: Gigya");
		}

		// Both conditions must hold: the support flag is true and the lowercased "uploader" value
		// equals "AmazonS3" ignoring case.
		if(isAmazonUploaderModuleSupported && uploaderPropertyValue.equalsIgnoreCase("AmazonS3")){
			try {
				log(Application.class, "initialize module: AmazonS3");
				moduleFactory.addModule("AmazonS3");
				moduleFactory.getModule("AmazonS3").initialize(getApplicationContext());
				// Reached only after initialize returns normally; any throw above leaves uploader
				// as "Mirabex".
				uploader="AmazonS3";
			}
			catch (Throwable exception){
				log(Application.class, "Can`t initialize or get module: AmazonS3 reson:" + String.valueOf(exception));
			}
		}

		FileUploader fileUploader = RoboGuice.getInjector(this).getInstance(FileUploader.class);
		// The uploader type is set after the module decision, so FileUploader gets the final
		// choice.
		fileUploader.setUploaderType(uploader);

		// Twitter setup handles its own failures, so the Testing block below always gets to run.
		initializeTwitter(tunekastConfig);

		if(isTestingModuleSupported) {
			try {
				log(Application.class, "initialize module: Testing");
				moduleFactory.addModule("Testing");
				moduleFactory.getModule("Testing").initialize(getApplicationContext(),testingProperties);

				if(!TextUtils.isEmpty(testerClass)){
					// A tester is created only after the Testing module has initialized; a failure
					// in either step removes the module.
					TestingHelper.getInstance(this).createAndSetTesterForName(this,testerClass);
				}
			}
			catch(Throwable exception) {
				log(Application.class, "Can`t initialize or get module: Testing reson:" + String.valueOf(exception));
				moduleFactory.removeModule("Testing");
			}
		} else {
			log(Application.class, "module not used: Testing");
		}
	}

	/**
	 * Copies legacy data from temp storage into file storage, one key at a time. A key is copied
	 * only when files lack it and temp has it, so data already in files is never overwritten, and
	 * the temp copy is not deleted.
	 */
	private void upgradeStorageFromPreviousVersion(){
		StorageDAO storageDAO = RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);

		log(Application.class, "upgradeStorageFromPreviousVersion");

		if(!storageDAO.hasInFiles("TrafficEditorData")) {
			log(Application.class, "TrafficEditorData not found in files");

			if (storageDAO.hasInTemp("TrafficEditorData")) {
				log(Application.class, "TrafficEditorData found in temp");
				TrafficMaster trafficMaster = (TrafficMaster) storageDAO.restoreDataFromTemp(TrafficMaster.class,"TrafficEditorData");
				log(Application.class, "TrafficEditorData read from temp" + (trafficMaster != null?trafficMaster:"<null>"));
				storageDAO.backupDataToFiles("TrafficEditorData", trafficMaster);
				log(Application.class, "TrafficEditorData saved to files");
			}
		}

		// Each temp key matching the "StationProfile.*" pattern is handled like the traffic data
		// above, restoring with the extra Boolean.FALSE argument.
		for(String key: storageDAO.getKeysInTemp("StationProfile.*",0)){
			log(Application.class, "found stationProfile key in temp: " + key);
			if(!storageDAO.hasInFiles(key)) {
				log(Application.class, key + " not found in files");

				if (storageDAO.hasInTemp(key)) {
					log(Application.class, key + " found in temp");
					StationProfile stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class,key,Boolean.FALSE);
					log(Application.class, key + " read from temp" + (stationProfile != null?stationProfile:"<null>"));
					storageDAO.backupDataToFiles(key, stationProfile);
					log(Application.class, key + " saved to files");
				}
			}
		}


		if(!storageDAO.hasInFiles("AUTO_MENU_STORAGE")){
			log(Application.class, "AUTO_MENU_STORAGE not found in files");
			if (storageDAO.hasInTemp("AUTO_MENU_STORAGE")) {
				log(Application.class, "AUTO_MENU_STORAGE found in temp");
				// Unlike the other two, this entry is read and written as a Serializable object,
				// not as typed data.
				MediaMenuItem menuItem = (MediaMenuItem) storageDAO.restoreSerialazableFromTemp("AUTO_MENU_STORAGE");
				log(Application.class, "AUTO_MENU_STORAGE read from temp" + (menuItem != null?menuItem:"<null>"));
				storageDAO.backupSerializableToFiles("AUTO_MENU_STORAGE", menuItem);
				log(Application.class, "AUTO_MENU_STORAGE saved to files");
			}
		}
	}


	/**
	 * Runs on the timer thread every period. The service start check comes first, so the logger
	 * check below can see a newly connected tester service.
	 */
	private void periodicActions() {
		tryToStartServiceWhenInstalled();
		checkLoggerAndTesting();
	}

	private void tryToStartServiceWhenInstalled() {
		TesterServiceAccessor.get().checkAndStartService();
	}

	/**
	 * Acts only while the tester service is connected and reports debug enabled. It turns on the
	 * unencrypted file logger, saves the config, and restarts logging. The isLoggerEnabled check
	 * stops this restart from repeating every period once the logger is on.
	 */
	private void checkLoggerAndTesting() {
		if(TesterServiceAccessor.get().connected()) {
			if(TesterServiceAccessor.get().isDebugEnabled()) {
				LogFactory.ConfigurationHelper configurationHelper = new LogFactory.ConfigurationHelper();
				if(!configurationHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT)){
					LogFactory.get().i(Application.class, "-------- Stop loggers, enable save to file and restart --------");
					configurationHelper.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
					configurationHelper.saveConfig();
					LogFactory.get().close();
					LogFactory.configure();
				}
			}
		}
	}

	/**
	 * Sends each message both to LogFactory and to the platform log. The tag is the class's simple
	 * name, or "(no class)" when c is null.
	 */
	private void log(Class c, String msg){
		LogFactory.get().i(c, msg);
		if(c != null) {
			Log.d(c.getSimpleName(), msg);
		} else {
			Log.d("(no class)", msg);
		}
	}
	/**
	 * Makes sure that our uncaught exception handler will be called BEFORE the one existing now
	 */
	public void setOurUncaughtedExceptionsHandlerBeforeCurrent() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if(current != ourHandler) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(ourHandler);
		}
	}

	/**
	 * Builds a crash handler that records the crash, and then passes it on to the earlier handler.
	 * When possible it passes a copy of the exception whose message has the last saved log lines
	 * appended.
	 */
	private void CreateHandlerForUncaughtedExceptions() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();

		// save current handler, and create our handler for uncaught exceptions
		ourHandler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable t) {
				Log.e(getPackageName(), "Unhandled exception", t);
				// Clears the running flags first, so that state no longer reports the app as
				// running after the crash.
				MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
				MainActivity.mainActivityRunning=false;
				if(DEBUG_LOG) {
					Log.e(getPackageName(), "Unhandled exception", t);
					logCollector.saveLog(WRITE_HPROF);
				}

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if(mNotificationManager != null) {
					// The notification ID used here is the main_screen layout resource ID, so it
					// must match the ID the notification was posted with.
					mNotificationManager.cancel(R.layout.main_screen);
				}

				LogFactory.get().e(Application.class, "---------------");
				LogFactory.get().e(Application.class, "    !CRASH!");
				LogFactory.get().e(Application.class, "Uncaught Exception", t);
				// The crash entries are written and the logger closed before control passes to the
				// previous handler.
				LogFactory.get().close();

				// With no previous handler, the crash is only logged here and nothing is
				// forwarded.
				if(previousHandler != null) {
					Throwable modifiedException = null;
					try {
						com.axhive.logging.Log saveToFileNoEncryptLog = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
						// The instanceof test also rejects null, so the null check only adds
						// clarity.
						if (saveToFileNoEncryptLog != null && saveToFileNoEncryptLog instanceof SaveLastLogger) {
							String logs = ((SaveLastLogger) saveToFileNoEncryptLog).getLastLogs();

							// Rebuilds an exception of the same class, preferring a (String,
							// Throwable) constructor, then (String), and as a last resort a plain
							// Throwable. For example, IllegalStateException("boom") becomes
							// IllegalStateException("boom\nlogs:\n" + the logs) with the original
							// as its cause.
							Class exceptionClass = t.getClass();
							Constructor exceptionConstructor = null;

							try {
								exceptionConstructor = exceptionClass.getConstructor(String.class, Throwable.class);
							} catch (Throwable t2) {
							}

							if (exceptionConstructor == null) {
								try {
									exceptionConstructor = exceptionClass.getConstructor(String.class);
								} catch (Throwable t2) {
								}
								if (exceptionConstructor != null) {
									// The (String) constructor cannot take a cause, so this copy
									// does not link to the original exception.
									modifiedException = (Throwable) exceptionConstructor.newInstance(t.getMessage() + "\nlogs:\n" + logs);
								} else {
									// if not found both constructors try to create Throwable
									modifiedException = new Throwable(t.getMessage() + "\nlogs:\n" + logs, t);
								}
							} else {
								modifiedException = (Throwable) exceptionConstructor.newInstance(t.getMessage() + "\nlogs:\n" + logs, t);
							}

							// Copies the original stack trace, so the reported crash points at
							// where the error was thrown and not at this handler.
							modifiedException.setStackTrace(t.getStackTrace());
						}
					} catch (Throwable t2) {
					}

					// Any failure while building the copy leaves modifiedException null, and the
					// original exception is forwarded instead.
					if (modifiedException != null) {
						previousHandler.uncaughtException(thread, modifiedException);
					} else {
						previousHandler.uncaughtException(thread, t);
					}
				}
			}
		};

	}

	/**
	 * Asks the base injector once for each listed type and discards the results, so the only
	 * effect is building each object and its dependencies now instead of on first use.
	 */
	private void preloadSingletonObjects() {
		RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManager.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManagerHelper.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ParserFactory.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(InterstitialController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AdSyncController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);
		// The three AtlasCache instances are separate bindings, told apart only by their Names
		// qualifiers.
		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("titles")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(UiCalculations.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(EpisodeHistoryController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AdBannerRequestController.class);
		// AutoHelper is created only on API level 21 (Lollipop) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RoboGuice.getBaseApplicationInjector(this).getInstance(AutoHelper.class);
			}
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		unregisterReceiver(androidAutoConnectedReceiver);
		MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
		MainActivity.mainActivityRunning=false;

		LogFactory.get().close();

						if(periodicActionsTimer != null) {
			periodicActionsTimer.cancel();
			// Setting the field to null lets a later onCreate skip cancelling and just create a
			// new timer.
			periodicActionsTimer = null;
		}

		TesterServiceAccessor.get().stop();
	}

	/**
	 * Builds the SDK configuration from the app ID and secret in Config, with an INFO-level logger
	 * and debug mode on. Any Exception is logged, so a missing or bad setting does not stop
	 * startup.
	 */
	private void initializeTwitter(Config tunekastConfig) {
		try {
			TwitterConfig config = new TwitterConfig.Builder(this)
					.logger(new DefaultLogger(android.util.Log.INFO))
					.twitterAuthConfig(
							new TwitterAuthConfig(
								tunekastConfig.getProperty("twitterAppId"),
								tunekastConfig.getProperty("twitterAppSecret")
							)
					)
					.debug(true)
					.build();
			Twitter.initialize(config);
		} catch (Exception e){
			LogFactory.get().e(Application.class,"Initialize twitter error",e);
		}

	}
}
