/*
 * Coordinates full-screen interstitial ads from two ad SDKs: a create call wraps each request in a
 * holder, queues it, and posts the SDK load through the current host screen. The library's
 * listener then pops that library's first queued holder when a load succeeds or fails. On success,
 * the caller's status listener returns a value that decides whether to display now. A displayed
 * holder moves to a close queue, and close callbacks, a resume, or a 45-second fallback timer pop
 * it and report the close. Separately, a repeating 2-second poll timer counts down a delay from
 * preferences and asks the host to request an interstitial.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.RunnableWithParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Manage state of interstitial ad. Call ads after specified delay and manage callbacks for ad operations
 *
 */
@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

    public static final  int TESTING_AD_LIB_AD_MARVEL = 0;
    public static final  int TESTING_AD_LIB_MILLENIAL = 1;

    /**
     * Delay of the additional auto-close timer
     */
    private static final int ADDITONAL_TIMER_DELAY = 45 * 1000;

    /**
     * Poll states. In WAIT_AND_REQUEST each tick subtracts 2000 from pollDelay until the call
     * fires. NOT_STARTED makes the next tick reload the poll period from preferences, or stop the
     * timer.
     */
    private static final int POLL_NOT_STARTED         = 0;
    private static final int POLL_WAIT_AND_REQUEST    = 1;

    /**
     * Application context saved by initialize and handed to every listener created here.
     */
    private Context appContext;

    private AdLoggerHelper logger;

    /**
     * Guards the one-time setup in initialize; dispose clears it so a later initialize runs the
     * setup again.
     */
    private boolean initialized;

    /**
     * Queue of ads calls for different types
     */
    private ArrayList<InterstitialAdHolder> intersititalRequestQueue = new ArrayList<InterstitialAdHolder>();

    /**
     * Queue of displayed ads for different types
     */
    private ArrayList<InterstitialAdHolder> intersititalCloseQueue = new ArrayList<InterstitialAdHolder>();

    /**
     * Current host screen, set by setCurrentActivity. Loads and poll-driven requests are posted
     * through it, so while it is null a holder is still queued but no load is started.
     */
    private WithInterstitialRequest activity;
    @Inject
    private InterstitialPreferences interstitialPreferences;
    @Inject
    private LocationProvider        locationProvider;
    @Inject
    private TestingHelper           testingHelper;
    @Inject
    private MirabexHttpUtils        mirabexHttpUtils;
    @Inject
    private StateController         stateController;
    @Inject
    private Config config;
    @Inject
    private DataManager             dataManager;
    @Inject
    private AdBannerRequestController adBannerRequestController;

    /**
     * Milliseconds left before the poll timer asks for an interstitial; reduced by 2000 on each
     * tick.
     */
    private long pollDelay;
    /**
     * One-shot flag set by startPollTimer and consumed the first time the countdown reaches its
     * call.
     */
    private boolean skipNextInterstitialCall;
    private int pollState;

    /**
     * Timer for poll and save ad call
     */
    private Timer pollTimer = null;

    /**
     * Timer for auto close ad after specified delay.
     */
    private Timer autoCloseTimer = null;

    /**
     * Library used by createInterstitial; set from the "adLibrary" config value and possibly
     * replaced by testingHelper.prepareTestData.
     */
    private int adLibraryType = AdLibType.DEFAULT;

    public AdLoggerHelper log(){
        return logger;
    }

    /**
     * Integer ids stored in each holder and used to filter both queues. ANY (-1) takes the head of
     * a queue whatever its library. The NAME_ strings are matched case-insensitively against the
     * config value.
     */
    public static class AdLibType{
        public final static int DEFAULT = AdLibType.AD_MARVEL;
        public final static int ANY = -1;
        public final static int AD_MARVEL = 2;
        public final static int DOUBLE_CLICK = 3;
        public final static int TEST = 255;

        public final static String NAME_AD_MARVEL = "admarvel";
        public final static String NAME_DOUBLE_CLICK = "dfp";
    }

    /**
     * One ad request. Status codes go to onRequestComplete through caller.addAdRequest. Listeners
     * set the two flags when a load finishes, and adLibType decides which subclass
     * displayInterstitial casts to.
     */
    public static class InterstitialAdHolder{
        public WithInterstitialRequest  caller;
        public String key;
        public AdStatusListener onRequestComplete;
        public boolean isRequestComplete;
        public boolean isRequestSuccess;

        public int adLibType;
    }

    /**
     * The receive callback fills adNetwork, adKey and ad, and displayAdMarvelInterstitial passes
     * network and ad back to the SDK.
     */
    public static class AdMarvelInterstitialAdHolder extends InterstitialAdHolder{
        public AdMarvelInterstitialAds interstitial;
        public AdMarvelInterstitialAds adKey;
        public AdMarvelUtils.SDKAdNetwork adNetwork;
        public AdMarvelAd ad;
    }

    /**
     * adUnitId is kept only for logging; the interstitial already carries it.
     */
    public static class DoubleClickInterstitialAdHolder extends InterstitialAdHolder{
        public PublisherInterstitialAd interstitial;
        public String adUnitId;
    }

    @Override
    public void initialize(Context appContext, int name) {
        if(name != 2 && name != 3){
            return;
        }

        if(!initialized){
            initialized = true;
            // Stores the application context rather than the passed one, so the long-lived timers
            // and listeners hold no screen.
            this.appContext = appContext.getApplicationContext();

            logger = new AdLoggerHelper(InterstitialController.class);
            // Fills config, testingHelper, adBannerRequestController and the other injected
            // fields, which the following lines use, so this must come first.
            RoboGuice.injectMembers(this.appContext, this);

            intersititalRequestQueue.clear();
            intersititalCloseQueue.clear();

            setAdLibraryFromConfig();
            testingHelper.test(302, name, false, this);
            logger.i("Initialize AdMarvel");
            // Gets the parameter, not the stored application context, so AdMarvel's SDK setup
            // below can see an Activity when one was passed.
            checkAndInitializeAdMarvel(appContext);
            checkAndInitializeDoubleClick(appContext);
            adBannerRequestController.initialize();
            initialized = true;
        }else{
            testingHelper.test(302, name, true);
        }
    }

    /**
     * Any value other than the two names falls back to DEFAULT. For example, "DFP" gives
     * DOUBLE_CLICK, while "xyz" or a missing property gives AD_MARVEL.
     */
    private void setAdLibraryFromConfig() {
        String adLibrary = config.getProperty("adLibrary");
        adLibraryType = AdLibType.DEFAULT;
        if(!TextUtils.isEmpty(adLibrary)){
            if(adLibrary.equalsIgnoreCase(AdLibType.NAME_DOUBLE_CLICK)){
                adLibraryType = AdLibType.DOUBLE_CLICK;
            }else if(adLibrary.equalsIgnoreCase(AdLibType.NAME_AD_MARVEL)){
                adLibraryType = AdLibType.AD_MARVEL;
            }
        }
    }

    /**
     * If an ad is already showing, status 2 is posted to the caller and nothing is queued.
     * Otherwise an interstitial bound to the caller's activity is queued and its load is posted
     * through the current host, not the caller.
     */
    public void createDoubleClickAdInterstitial(final String key, WithInterstitialRequest caller, String adUnitId, final AdStatusListener onStatusChanged) {
        testingHelper.test(300, MirabexAppUtils.isShowingAd(), AdLibType.DOUBLE_CLICK, caller, key, adUnitId);

        if(MirabexAppUtils.isShowingAd()){
            logger.i("Already showing ad " + key);
            caller.addAdRequest(new Runnable() {
                @Override
                public void run() {
                onStatusChanged.onStatusChanged(2);
                }
            });
        }else{
            logger.i("Creating ad request for : " + key) ;
            final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(caller.asActivity());
            interstitial.setAdUnitId(adUnitId);
            final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            logger.i("Request interstitial. Name : " + key + ", adUnitId : " + adUnitId);

            // Location is optional; the request carries it only when the system location is known.
            if (locationProvider != null) {
                Location location = locationProvider.getSystemLocation();
                if (location != null) {
                    builder.setLocation(location);
                }
            }

            // Add new interstitial request into the queue
            interstitial.setAdListener(getDoublecClickInterstitialListener());
            DoubleClickInterstitialAdHolder holder = new DoubleClickInterstitialAdHolder();
            holder.interstitial = interstitial;
            holder.caller = caller;
            holder.adUnitId = adUnitId;
            holder.key = key;
            holder.adLibType = AdLibType.DOUBLE_CLICK;
            holder.onRequestComplete = onStatusChanged;
            // The holder is queued before the load is posted so the listener's pop on load or
            // failure can find it.
            intersititalRequestQueue.add(holder);
            testingHelper.test(301, holder);

            // When no host is set the holder stays queued without a load. The builder is built
            // only when the posted runnable runs.
            if(activity != null){
                activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.loadAd(builder.build());
                    }
                });
            }
        }
    }

    /**
     * MobileAds is set up only when "doubleClickEnabled" is on, with the app id taken from config.
     */
    private void checkAndInitializeDoubleClick(Context appContext) {
        boolean doubleClickEnabled = config.isEnabled("doubleClickEnabled");
        if(doubleClickEnabled){
            String doubleClickId = config.getProperty("doubleClickInterstitialAppId");
            logger.i("Initialize DoubleClick interstitial with : " + doubleClickId);
            MobileAds.initialize(appContext, doubleClickId);
        }
    }

    /**
     * Builds the per-network key map for AdMarvel; AdColony is added only when enabled. Empty
     * AdColony values are logged as an error but still joined, e.g. version "1.0", id "app" and
     * zone "z" give "1.0|app|z".
     */
    private void checkAndInitializeAdMarvel(Context context) {
        boolean adMarvelEnabled = config.isEnabled("adMarvelEnabled");
        if(adMarvelEnabled){
            /** Map for AdColony Parameters */
            Map<AdMarvelUtils.SDKAdNetwork, String> adMarvelApplicationKeysMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();

            boolean adColonyEnabled = config.isEnabled("adColonyEnabled");

            if(adColonyEnabled){
                String applicationVersion = config.getProperty("adColonyAppVersion");
                String applicationID = config.getProperty("adColonyAppId");
                String zoneId = config.getProperty("adColonyZoneId");
                if (TextUtils.isEmpty(applicationVersion) || TextUtils.isEmpty(applicationID) || TextUtils.isEmpty(zoneId)) {
                    logger.e("AdColonyParamsIsEmpty!");
                }
                String adColonyParameters = applicationVersion + "|" + applicationID + "|" + zoneId;
                logger.i("Params to start adColony:" +  adColonyParameters);

                adMarvelApplicationKeysMap.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, adColonyParameters);
            }

            // The SDK is initialized here only when the context is an Activity; with a plain
            // context the map is built but not passed on.
            if (context instanceof  Activity) {
                AdMarvelUtils.enableLogging(true);
                AdMarvelUtils.enableLogDump();
                AdMarvelUtils.initialize((Activity) context, adMarvelApplicationKeysMap);
            }
        }
    }

    /**
     * Matches responses to requests by order within a library, not by identity. For example, with
     * the queue [AD_MARVEL a, DOUBLE_CLICK b, AD_MARVEL c], popping AD_MARVEL returns a and leaves
     * [b, c]; ANY returns a too. An empty queue or no match gives null.
     */
    private InterstitialAdHolder popInterstitalRequestForLibrary(int adLibType){
        InterstitialAdHolder result = null;
        // Holds the same monitor as the synchronized methods, the display paths and
        // clearRequestsQueue, so queue changes from SDK callback threads do not interleave.
        synchronized (this){
            if(intersititalRequestQueue.size() > 0){
                if(adLibType == AdLibType.ANY) {
                    result = intersititalRequestQueue.remove(0);
                } else{
                    for(int i = 0; i < intersititalRequestQueue.size(); i++) {
                        InterstitialAdHolder holder = intersititalRequestQueue.get(i);
                        if (holder.adLibType == adLibType) {
                            result = intersititalRequestQueue.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * For ANY the head is removed and returned. A specific library removes its
     * first match. Returns null when nothing matches.
     */
    private InterstitialAdHolder popCloseRequestForLibrary(int adLibType){
        InterstitialAdHolder result = null;
        synchronized (this){
            if(intersititalCloseQueue.size() > 0){
                if(adLibType == AdLibType.ANY) {
                    result = intersititalCloseQueue.remove(0);
                } else{
                    for(int i = 0; i < intersititalCloseQueue.size(); i++) {
                        InterstitialAdHolder holder = intersititalCloseQueue.get(i);
                        if (holder.adLibType == adLibType) {
                            result = intersititalCloseQueue.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }


    @Override
    public void configure(Context appContext, Object configJSON) {

    }

    @Override
    public int getName() {
        return 1;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public InterstitialPreferences prefs() {
        return interstitialPreferences;
    }


    /**
     * Lets each listener report the library it serves.
     */
    public static interface AdInterstitialListener {
        int getType();
    }

    /**
     * Same flow as the DoubleClick variant, under this instance's lock. The parameter named
     * activity is the caller; the request is posted through this.activity but issued with the
     * caller's activity.
     */
    public synchronized void createAdMarvelInterstitial(final String key, WithInterstitialRequest activity, Map<String, Object> targetParams, String partnerId, String siteId, final AdStatusListener onStatusChanged){

        testingHelper.test(300, MirabexAppUtils.isShowingAd(), AdLibType.AD_MARVEL, activity, key, partnerId, siteId, targetParams);

        if(MirabexAppUtils.isShowingAd()){
            logger.i("Already showing ad " + key);
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    onStatusChanged.onStatusChanged(2);
                }
            });
        }else{
            logger.i("Creating ad request for : " + key) ;
            final AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(activity.asActivity(), -1, 0, -16777216, 0);
            final InterstitialRequestInfo info = new InterstitialRequestInfo(key, targetParams, partnerId, siteId);
            final AdMarvelInterstitialAdHolder holder = new AdMarvelInterstitialAdHolder();

            interstitial.setEnableClickRedirect(true);
            interstitial.setEnableAutoScaling(true);
            holder.interstitial = interstitial;
            holder.caller = activity;
            holder.key = info.key;
            holder.onRequestComplete = onStatusChanged;
            holder.adLibType = AdLibType.AD_MARVEL;
            // The holder is queued before the listener is attached and before the request is
            // posted, so the listener's pop can find it.
            intersititalRequestQueue.add(holder);

            interstitial.setListener(getAdMarvelInterstitialListener());

            logger.i("Request interstitial. Name : " + key + ", partnerId : " + info.partnerId + ", siteId : " + info.siteId + " params : " + info.targetParams);
            LocationPair location = locationProvider.location();
            if (location != null) {
                //Parameters for geo-location (if required)
                info.targetParams.put("GEOLOCATION", String.format(Locale.US, "%f,%f", location.latitude(), location.longitude()));
                info.targetParams.put("LOCATION_OBJECT", location );
            }

            testingHelper.test(301, holder);

            if(this.activity != null){
                this.activity.addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.requestNewInterstitialAd(activity.asActivity(), info.targetParams, info.partnerId, info.siteId);
                    }
                });
            }
        }
    }

    /**
     * A new listener for each request, holding the application context and this controller.
     */
    private AdMarvelInterstitialAds.AdMarvelInterstitialAdListener getAdMarvelInterstitialListener() {
        return new AdMarvelInterstitialListener(appContext, this);
    }

    private AdListener getDoublecClickInterstitialListener() {
        return new DoubleClickInterstitialListener(appContext, this);
    }


    /**
     * Start timer that auto-close ad if there is no responce
     * @param appContext
     * @param handler
     */
    public void startAdditionalInterstitialTimer(final Context appContext, final HandlerWrapper handler){
        // Cancels any earlier fallback first, so at most one is scheduled by this method. The open
        // callbacks of both listeners cancel it. If neither fires within 45 s, the task reports a
        // close and uploads the saved recent logs.
        synchronized (this) {
            cancelAdditionalInterstitialTimer();
            // Start timer
            autoCloseTimer = new Timer();
            autoCloseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(InterstitialController.class.getSimpleName(), "Run additonal autoCloseTimer");
                    String appLogUrl = null;
                    String logData = null;
                    try {
                        // Logs are read only when the SAVE_LAST log is a SaveLastLogger; on any
                        // throwable, logData stays null and the upload below is skipped.
                        com.axhive.logging.Log openLog = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                        SaveLastLogger logger = null;
                        if(openLog!=null && openLog instanceof SaveLastLogger){
                            logger = (SaveLastLogger)openLog;
                            logData = logger.getLastLogs();
                        }
                    }catch (Throwable e){
                        InterstitialController.this.logger.e("Get last logs from additional autoCloseTimer", e);
                    }

                    // The close is posted to the handler rather than run on the timer thread. With
                    // ANY it pops the head of the close queue, whatever its library.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialController.this.reportClosed(AdLibType.ANY, "resune", appContext);
                        }
                    });

                    if(InterstitialController.this.dataManager.getStationProfile() != null) {
                        // Log upload url from the station profile
                        appLogUrl = InterstitialController.this.dataManager.getStationProfile().getAppLogUrl();
                    }

                    // upload logs
                    if(!TextUtils.isEmpty(appLogUrl) && !TextUtils.isEmpty(logData)){
                        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                        params.add(new Pair<String, String>("log_type", "app"));

                        // NO_WRAP gives one Base64 line without line breaks; getBytes uses the
                        // platform default charset.
                        final String encodedData   = Base64.encodeToString(logData.getBytes(), Base64.NO_WRAP);

                        // Sent as form field "log_file" with log_type=app. The success callback
                        // logs the server's result code and description, and the failure callback
                        // only logs.
                        InterstitialController.this.mirabexHttpUtils.uploadAudio(
                                appLogUrl,
                                params,
                                encodedData,
                                "log_file",
                                handler,
                                new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                    @Override
                                    public void run() {
                                        InterstitialController.this.logger.i("Send logs result : (" + getParam().getResultCode() + ") " + getParam().getResultDescription());
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        InterstitialController.this.logger.i("Fail to send last logs");
                                    }
                                }
                        );
                    }
                }
            }, ADDITONAL_TIMER_DELAY);
        }
    }

    /**
     * Cancel the additional auto-close timer
     */
    public void cancelAdditionalInterstitialTimer(){
        // Not synchronized itself. startAdditionalInterstitialTimer calls it under this lock, and
        // both listeners wrap their call in synchronized(manager).
        if(autoCloseTimer != null){
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
    }

    /**
     * Activity was returned to foreground
     */
    public void resume(Context appContext){
        // Treats a return to the foreground as the close of whichever shown ad heads the close
        // queue. With an empty queue it only logs.
        reportClosed(AdLibType.ANY, "resume", appContext);
    }

    /**
     * Later posts that read the field, including ones already queued for requestAdInterstitial, go
     * to the new host.
     */
    public void setCurrentActivity(WithInterstitialRequest activity) {
        testingHelper.test(317, this.activity, activity);

        this.activity = activity;
    }

    public WithInterstitialRequest getActivity() {
        return activity;
    }

    /**
     * Start polling if it was not started before
     */
    public void startPollIfNotRun() {
        // Only when no poll timer exists. skipDelay=true makes the first countdown use the
        // adInterstitialPool period rather than the show delay.
        testingHelper.test(325, pollTimer, pollState, pollDelay, false, true, prefs());

        if(pollTimer == null){
            startPollTimer(false, true);
        }
    }

    /**
     * Start timer for pooling / waiting ads state
     */
    public void startPollTimer(boolean fromStop, boolean skipDelay) {
        // How the first countdown is chosen. After background (fromStop), the pool period is used
        // and the skip flag comes from skipAfterBackground. Otherwise the flag is set only when
        // video played and skip-after-video is on, and the show delay in seconds is used unless
        // skipDelay is set. Example: fromStop false, skipDelay false and a show delay of 30 give
        // pollDelay 30000.
        logger.i("Maybe start pooling? from background : " + fromStop + ", force : " + skipDelay);
        testingHelper.test(324, pollTimer, pollState, pollDelay, fromStop, skipDelay, prefs());
        // Stops any running poll and resets pollState, so only one poll timer runs at a time.
        stopPollTimer();

        boolean skipAfterBackground = prefs().skipInterstitialAfterBackground().isIt();
        boolean skipAfterVideo      = prefs().skipInterstitialAfterVideo().isIt();
        boolean isVideoPlay         = prefs().showAdVideo().isIt();
        boolean isAdOnceDisplayed   = prefs().adInterstitialOnceDisplayed().get();

        // Started after background or on first start
        boolean skipCall = false;
        String reason = "";
        if(fromStop){
            skipNextInterstitialCall = skipAfterBackground;
            reason += "will " + (skipAfterBackground? "skip" : "show") + " next Ad after background. ";
            skipCall = true;
        }else{
            skipNextInterstitialCall = isVideoPlay && skipAfterVideo;
            reason += (isVideoPlay ? "Was video. " : "No video. ");
            reason += skipAfterVideo ? "Skip first start. " : "Not first start - play";
        }

        if(!skipDelay && !skipCall) {
            pollDelay = prefs().adInterstitialShowDelay().get() * 1000; // from sec to milliseconds
        }else{
            pollDelay = prefs().adInterstitialPool().get(); // polling period in milliseconds
        }

        // Before any interstitial was ever requested, a zero or negative pool period falls back to
        // the show delay. Afterwards it means no timer at all; for example, fromStop with pool 0
        // schedules nothing.
        if(pollDelay <= 0 && !isAdOnceDisplayed){
            pollDelay = prefs().adInterstitialShowDelay().get() * 1000; // from sec to milliseconds
        }

        testingHelper.test(326, pollState, pollDelay, fromStop, skipDelay, prefs());

        if(pollDelay > 0 || !isAdOnceDisplayed) {
            reason += (skipCall ? "Use poll = " : "Use delay =") + pollDelay;
            logger.i("Timer: Start autoCloseTimer For : " + reason);
            // Set before scheduling so the very first tick already counts down.
            pollState = POLL_WAIT_AND_REQUEST;

            testingHelper.test(327, pollState, pollDelay, fromStop, skipDelay, prefs());

            pollTimer = new Timer("InterstitialPollTimer");
            // First tick after 2000 ms, then every 2000 ms on the timer's own thread.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    switch (pollState) {

                        // Entered on the tick after a call. A pool period of zero or less ends
                        // polling; otherwise the countdown restarts. Example: with a pool period
                        // of 60000, this tick reloads it and the call comes 30 ticks later, about
                        // 62 s after the previous call.
                        case POLL_NOT_STARTED:
                            logger.i("Start pooling");

                            long pollPeriod = prefs().adInterstitialPool().get();
                            if (pollPeriod <= 0) {
                                testingHelper.test(328, pollPeriod, pollState, pollDelay, prefs());
                                stopPollTimer();
                            } else {
                                pollState = POLL_WAIT_AND_REQUEST;
                                pollDelay = pollPeriod;
                                testingHelper.test(328, pollPeriod, pollState, pollDelay, prefs());
                            }
                            break;
                        case POLL_WAIT_AND_REQUEST:
                            pollDelay = pollDelay - 2000;

                            logger.i("Timer: " + pollDelay + " before call!");
                            testingHelper.test(328, pollState, pollDelay, prefs());

                            // Uses 500, not zero, because the delay falls in 2000 steps. For
                            // example, 4500 becomes 2500 and then 500, so the call comes on the
                            // second tick (4 s). A delay of 5000 goes 3000, 1000, -1000 and fires
                            // on the third tick.
                            if (pollDelay <= 500) {
                                boolean isSkipScheduled = skipNextInterstitialCall;
                                boolean skip = false;
                                // The scheduled skip is cleared once used. The alarm skip below
                                // does not clear it, so after an alarm-time skip the flag still
                                // applies to the next call.
                                if (skipNextInterstitialCall) {
                                    skipNextInterstitialCall = false;
                                    logger.i("Timer: skip interstitial calling!");
                                    skip = true;
                                }

                                if (stateController.isStartedForAlarm()) {
                                    logger.i("Timer: skip next interstitial, beacuse : alarm.");
                                    skip = true;
                                }
                                testingHelper.test(329, pollState, 0, pollDelay, prefs(), skip, isSkipScheduled, stateController.isStartedForAlarm());

                                if (!skip) {
                                    logger.i("Timer: Time  to CALL Interstitial!!!");
                                    requestAdInterstitial(null, "InterstitialController, by polling");
                                }
                                // Whether called or skipped, the next tick reloads the pool
                                // period.
                                pollState = POLL_NOT_STARTED;
                            }
                            break;
                    }
                }
            }, 2000, 2000);
        }
    }


    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    /**
     * Marks an interstitial as requested before any ad loads, which changes startPollTimer's
     * zero-period fallback from then on. The posted runnable reads the activity field when it
     * runs, so it reaches whichever host is current at that moment.
     */
    private void requestAdInterstitial(final String adSync, final String tag) {
        prefs().adInterstitialOnceDisplayed().set(true);
        testingHelper.test(330, activity, prefs());

        if(activity != null) {
            activity.addAdRequest(new Runnable() {
                @Override
                public void run() {
                    activity.requestAdInterstitial(adSync, tag);
                }
            });
        }
    }

    public void stopPollTimer() {
        testingHelper.test(323, pollTimer, pollState, 0);

        if(pollTimer != null) {
            logger.i("Timer : Pool autoCloseTimer was stopped.");
            pollTimer.cancel();
            pollTimer = null;
        }
        // Resets pollState even when no timer was running.
        pollState = POLL_NOT_STARTED;
    }

    @Override
    public synchronized void dispose() {
        testingHelper.test(318, initialized);
        // finish all ad works
        stopPollTimer();
        if(initialized){
            intersititalRequestQueue.clear();
            intersititalCloseQueue.clear();
            initialized = false;
        }
    }


    /**
     * Only a popped holder clears the showing flag and gets status 6 posted to its caller. A
     * second report for the same close, such as the listener followed by resume, finds nothing and
     * only logs.
     */
    public void reportClosed(int adLibType, String reason, Context appContext) {
        final InterstitialAdHolder holder = popCloseRequestForLibrary(adLibType);
        if(holder != null) {
            logger.i("Close (" + reason + ") name : " + holder.key);
        }else{
            logger.i("Close (" + reason + "), but there is no ads.");
        }
        if(holder!=null) {
            MirabexAppUtils.setShowingAd(false, appContext);
            logger.i("Close (" + reason + "): do on ad closed.");
            holder.caller.addAdRequest(new Runnable() {
                public void run() {
                    holder.onRequestComplete.onStatusChanged(6);
                }
            });
        }
    }

    /**
     * Called from a runnable already posted through the caller, so the status is reported directly
     * here. On success the showing flag is set, the holder moves to the close queue and status 5
     * is reported; an unavailable ad or a refused display gives status 4.
     */
    private void displayAdMarvelInterstitial(AdMarvelInterstitialAdHolder holder){
        if (holder.interstitial.isInterstitialAdAvailable()) {
            logger.i("Try to show interstitial for :" + holder.key + ", key : " + holder.adKey + ", adNetwork : " + holder.adNetwork + ", ad : " + holder.ad);
            testingHelper.test(311, holder.key, this.activity, holder);

            if(holder.interstitial.displayInterstitial(holder.caller.asActivity(), holder.adNetwork, holder.ad)) {
                logger.i("Interstitial should be displayed : " + holder.key);
                MirabexAppUtils.setShowingAd(true, holder.caller.asActivity().getApplicationContext());
                synchronized (this) {
                    // And move current ad request into close queue
                    intersititalCloseQueue.add(holder);
                }
                holder.onRequestComplete.onStatusChanged(5);
            }else{
                logger.w("Interstitial does not displayed, for : " + holder.key);
                holder.onRequestComplete.onStatusChanged(4);
            }
        }else{
            logger.w("fail to display, interstitial is not available for name : " + holder.key);
            holder.onRequestComplete.onStatusChanged(4);
        }
    }

    /**
     * show() returns nothing, so a loaded ad is treated as displayed: flag set, holder moved to
     * the close queue and status 5 reported. An ad that is not loaded gives status 4.
     */
    private void displayDoubleClickInterstitial(DoubleClickInterstitialAdHolder holder){
        if (holder.interstitial.isLoaded()) {
            logger.i("Try to show DoubleClick interstitial for :" + holder.key + ", ad unit id: " + holder.adUnitId);
            testingHelper.test(311, holder.key, this.activity, holder);

            holder.interstitial.show();
            logger.i("Interstitial should be displayed : " + holder.key);
            MirabexAppUtils.setShowingAd(true, holder.caller.asActivity().getApplicationContext());
            synchronized (this) {
                // And move current ad request into close queue
                intersititalCloseQueue.add(holder);
            }
            holder.onRequestComplete.onStatusChanged(5);
        }else{
            logger.w("fail to display, DoubleClick interstitial is not loaded, for name : " + holder.key);
            holder.onRequestComplete.onStatusChanged(4);
        }
    }


    /**
     * Display intersititial ad
     */
    public void displayInterstitial(InterstitialAdHolder holder) {
        // The cast relies on adLibType matching the holder subclass, which the create methods set
        // together. Any other type is ignored.
        switch (holder.adLibType){
            case AdLibType.DOUBLE_CLICK:
                displayDoubleClickInterstitial((DoubleClickInterstitialAdHolder)holder);
                break;
            case AdLibType.AD_MARVEL:
                displayAdMarvelInterstitial((AdMarvelInterstitialAdHolder)holder);
                break;
        }
    }

    public void clearRequestsQueue() {
        // Pending and shown holders are both dropped; later SDK callbacks then find empty queues
        // and only log.
        synchronized (this) {
            intersititalRequestQueue.clear();
            intersititalCloseQueue.clear();
        }
    }

    /**
     * Create interstitial request with the configured ad library
     */
    public void createInterstitial(String key, WithInterstitialRequest request, Map<String, Object> targetParams, String partnerId, String siteId, AdStatusListener listener) {
        // The test helper's value is stored back into adLibraryType, so any override lasts for
        // later calls. For DoubleClick, partnerId is used as the ad unit id and targetParams and
        // siteId are not used. TEST only logs.
        adLibraryType = testingHelper.prepareTestData(331, adLibraryType, this, key, request, targetParams, partnerId, siteId, listener).intValue();
        if(adLibraryType == AdLibType.AD_MARVEL){
            createAdMarvelInterstitial(key, request, targetParams, partnerId, siteId, listener);
        }else if(adLibraryType == AdLibType.DOUBLE_CLICK){
            createDoubleClickAdInterstitial(key, request, partnerId, listener);
        }else if(adLibraryType == AdLibType.TEST){
            LogFactory.i("Create test interstitial (maybe)");
        }else{
            LogFactory.e("Fail to create interstitial, unknown type of library = " + adLibraryType);
        }
    }


    /**
     * Static nested listener that reaches the controller through manager. It keeps the launched ad
     * activity so the close callback can finish it.
     */
    public static class AdMarvelInterstitialListener implements AdInterstitialListener, AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {
        private InterstitialController manager;
        private Context appContext;
        // keep reference on current activity of the ad
        private AdMarvelActivity interstitialActivity;

        public AdMarvelInterstitialListener(Context appContext, InterstitialController manager) {
            this.appContext = appContext;
            this.manager = manager;
        }

        @Override
        public void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads) {
            manager.log().i("onAdmarvelActivityLaunched activity = " + activity.getClass().getName());
            synchronized (manager) {
                // The ad's screen appeared, so the 45-second fallback close is no longer needed.
                manager.cancelAdditionalInterstitialTimer();
            }
            manager.getTestingHelper().test(304, activity);
            interstitialActivity = activity;
        }

        @Override
        public void onClickInterstitialAd(String uri, AdMarvelInterstitialAds ads) {
            manager.getTestingHelper().test(305, uri);

            manager.log().i("onClickInterstitialAd, url = " + uri);
        }

        @Override
        public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
            manager.getTestingHelper().test(306);

            manager.log().i("onCloseInterstitialAd activity : " + (interstitialActivity == null ? "<ad activity is null>" : interstitialActivity.getClass().getName()));
            // Finishes the ad screen if one was launched, then pops the first AdMarvel holder from
            // the close queue.
            if(interstitialActivity != null) {
                interstitialActivity.finish();
                interstitialActivity = null;
            }
            manager.reportClosed(AdLibType.AD_MARVEL, "Close listener", appContext);
        }

        @Override
        public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, int code, AdMarvelUtils.ErrorReason reason) {
            // Takes the oldest pending AdMarvel request, records the network and ads object, marks
            // it complete and unsuccessful, and posts status 2 to its caller. With none queued it
            // only logs.
            InterstitialAdHolder popped = manager.popInterstitalRequestForLibrary(AdLibType.AD_MARVEL);
            if(popped != null && popped instanceof AdMarvelInterstitialAdHolder) {
                final AdMarvelInterstitialAdHolder holder = (AdMarvelInterstitialAdHolder) popped;
                holder.adNetwork = sdk;
                holder.adKey = ads;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = false;

                manager.log().w("Fail to receive ad: name = " + holder.key + "sdk = " + sdk + ", ads = " + ads + ", code = " + code + ", reason = " + reason);
                manager.getTestingHelper().test(307, manager, holder, sdk, ads, code, reason);
                if(holder != null && holder.onRequestComplete != null) {
                    manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
                    holder.caller.addAdRequest(new Runnable() {
                        public void run() {
                            holder.onRequestComplete.onStatusChanged(2);
                        }
                    });
                }
            }else{
                manager.getTestingHelper().test(307, manager, null, sdk, ads, code, reason);
                manager.log().w("Fail to receive ad: Request queue for AdMarvel is Empty!!! sdk = " + sdk + ", ads = " + ads + ", code = " + code + ", reason" + reason);
            }
        }

        @Override
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, AdMarvelAd ad) {
            // Stores network, ads object and ad for the later display call. The caller's listener
            // must return 101 for the ad to be shown at once; any other value only logs, and the
            // holder is by then in neither queue.
            InterstitialAdHolder popped = manager.popInterstitalRequestForLibrary(AdLibType.AD_MARVEL);
            if(popped != null && popped instanceof AdMarvelInterstitialAdHolder) {
                final AdMarvelInterstitialAdHolder holder = (AdMarvelInterstitialAdHolder) popped;
                holder.adNetwork = sdk;
                holder.adKey = ads;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = true;
                holder.ad = ad;

                manager.log().i("Received ad:  name = " + holder.key + ", sdk = " + sdk + ", ads = " + ads + ", ad = " + ad);
                manager.getTestingHelper().test(308, holder, sdk, ads, ad);
                if(holder != null) {
                    holder.caller.addAdRequest(new Runnable() {
                        public void run() {
                            if (holder.onRequestComplete.onStatusChanged(1) == 101) {
                                manager.getTestingHelper().test(310, holder.key, holder.caller, holder);
                                manager.displayInterstitial(holder);
                            } else {
                                manager.log().i("Ad was received but not displayed (maybe later?): " + holder.key);
                            }
                        }
                    });
                }
            }else{
                manager.getTestingHelper().test(308, null, sdk, ads, ad);
                manager.log().i("Received ad:  Request queue is Empty!!! sdk = " + sdk + ", ads = " + ads + ", ad = " + ad);
            }
        }

        @Override
        public void onRequestInterstitialAd(AdMarvelInterstitialAds ads) {
            manager.getTestingHelper().test(309);
            manager.log().i("onRequestInterstitialAd : " + ads);
        }

        @Override
        public void onInterstitialDisplayed(AdMarvelInterstitialAds ads) {
            manager.log().i("onInterstitialDisplayed : " + ads);
        }

        @Override
        public int getType() {
            return AdLibType.AD_MARVEL;
        }
    }

    /**
     * Inner listener with the same flow as the AdMarvel one. Because it is not static, the
     * activity it reads in onAdOpened is the controller's current host field.
     */
    public class DoubleClickInterstitialListener extends AdListener implements AdInterstitialListener {
        private InterstitialController manager;
        private Context appContext;
        public DoubleClickInterstitialListener(Context appContext, InterstitialController manager) {
            this.appContext = appContext;
            this.manager = manager;
        }

        @Override
        public int getType() {
            return AdLibType.DOUBLE_CLICK;
        }

        @Override
        public void onAdClosed() {
            manager.getTestingHelper().test(306);
            manager.log().i("onAdClosed");
            // Pops the first DoubleClick holder from the close queue, leaving any shown AdMarvel
            // holder in place.
            manager.reportClosed(AdLibType.DOUBLE_CLICK, "Close listener", appContext);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Takes the oldest pending DoubleClick request, marks it complete and unsuccessful,
            // and posts status 2 only when a status listener exists. With none queued it only
            // logs.
            InterstitialAdHolder popped = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);
            if(popped != null && popped instanceof DoubleClickInterstitialAdHolder) {
                final DoubleClickInterstitialAdHolder holder = (DoubleClickInterstitialAdHolder) popped;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = false;

                manager.log().w("Fail to receive ad: name = " + holder.key + " adUnitId = " + holder.adUnitId + ", reason = " + errorCode);
                manager.getTestingHelper().test(307, manager, holder, errorCode);
                if (holder.onRequestComplete != null) {
                    manager.log().w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
                    holder.caller.addAdRequest(new Runnable() {
                        public void run() {
                            holder.onRequestComplete.onStatusChanged(2);
                        }
                    });
                }
            }else{
                manager.getTestingHelper().test(307, manager, null, errorCode);
                manager.log().w("Fail to receive ad: Request queue for AdMarvel is Empty!!!, reason: " + errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            manager.getTestingHelper().test(305, "DoubleClickAd-onAdLeftApplication");
            manager.log().i("onAdLeftApplication");
        }

        @Override
        public void onAdOpened() {
            // Cancels the 45-second fallback under the controller's lock, as the AdMarvel launch
            // callback does.
            manager.log().i("onAdmarvelActivityLaunched activity = " + (activity == null ? "<activity is null>" : activity.getClass().getName()));
            synchronized (manager) {
                manager.cancelAdditionalInterstitialTimer();
            }
            manager.getTestingHelper().test(304, activity);
            manager.log().i("onAdOpened DoubliClick InterstitialAd");
        }

        @Override
        public void onAdLoaded() {
            // Marks the oldest pending DoubleClick request as loaded. A status listener return of
            // 101 shows it at once; any other value only logs.
            InterstitialAdHolder popped = manager.popInterstitalRequestForLibrary(AdLibType.DOUBLE_CLICK);
            if(popped != null && popped instanceof DoubleClickInterstitialAdHolder) {
                final DoubleClickInterstitialAdHolder holder = (DoubleClickInterstitialAdHolder) popped;
                holder.isRequestComplete = true;
                holder.isRequestSuccess = true;

                manager.log().i("Received ad:  name = " + holder.key+ ", adUnitId" + holder.adUnitId);
                manager.getTestingHelper().test(308, holder);
                holder.caller.addAdRequest(new Runnable() {
                    public void run() {
                        if (holder.onRequestComplete.onStatusChanged(1) == 101) {
                            manager.getTestingHelper().test(310, holder.key, holder.caller, holder);
                            manager.displayInterstitial(holder);
                        } else {
                            manager.log().i("Ad was received but not displayed (maybe later?): " + holder.key);
                        }
                    }
                });
            }else{
                manager.getTestingHelper().test(308, this);
                manager.log().i("Received ad:  Request queue is Empty!!!");
            }
        }
    }

}
