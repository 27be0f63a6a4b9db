/*
 * Manages ads for an activity: polled banner ads, image interstitials, and a video interstitial
 * that pauses and resumes audio. Banner requests run on a Timer whose period comes from
 * AdRequestProperties; each tick posts a request through handlerWrapper, after AdSync targeting
 * values have been added. Interstitial and video results come back as integer statuses, which set
 * the shared state flags, lock or unlock the player UI, and pause or restart audio. Ad requests
 * made while the activity is paused are queued in adRequests and posted on the next onResume. Both
 * the queue and the video flags are guarded by this activity's monitor.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdActivity extends BaseActivity implements WithInterstitialRequest {

    public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG = "LAST_CALLED_INTERSTITIAL_TIMER_FLAG";


    /**
     * Playing-state codes returned by getPlayingState. The status-5 video branch stores one of
     * them in preferences.
     */
    public static final int IS_RADIO_PLAY = 0;
    public static final int IS_EPISODE_PLAY = 1;
    public static final int IS_STOPPED_PLAY = 2;

    public static final int START_VIDEO_AD_DELAY = 2000;

    public static final int SHOW_RESUME_SPLASH_TIME = 3000;

    public static final int REQUEST_BANNER_ON_RESUME_DELAY = 5000;

    /**
     * Written only inside synchronized(this). It is true between onResume and onPause, and it
     * decides whether addAdRequest posts a command at once or queues it.
     */
    protected boolean active;
    /**
     * Commands queued by addAdRequest while the activity is inactive. checkAndExecuteAdRequests
     * posts and clears them, and onDestroy discards them.
     */
    protected ArrayList<Runnable> adRequests;

    /**
     * At most one banner poll timer exists at a time, because startAdBannerTimer always cancels
     * the previous one before creating another.
     */
    protected Timer adBannerTimer = null;

    @Inject
    protected AdSyncController adSyncController;

    @Inject
    protected AdBannerRequestController adBannerRequestController;

    /**
     * Filled lazily by getAdBannerProperties(true). If createAdBannerProperties returns null, the
     * cache stays null and is rebuilt on the next cached call.
     */
    protected AdRequestProperties requestPropertiesCache;

    @Inject
    protected UiCalculations uiCalculations;

    /**
     * Four video-ad flags, read and written under this activity's monitor. clearAdAudioWasPlayed
     * resets all of them to false.
     */
    private boolean resumeSplashClosed;
    private boolean videoAdPrepared;
    private boolean videoAdPrepareResult;
    private boolean videoAdCalled;
    protected AdLoggerHelper logger;

    protected BaseAdActivity() {
        super();
        // Created in the constructor so addAdRequest can queue commands even before onCreate runs.
        adRequests = new ArrayList<Runnable>();
    }

    //---------------------------------------------------------------------
    //
    // Overridden Activity methods
    //
    //---------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new AdLoggerHelper(getClass());
        // Registers the broadcast adapter before onResume starts the metadata receiver with it.
        adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);
        interstitialController.setCurrentActivity(this);
    }

    @Override
    protected void onLoad() {
        stateController.load();
        // The returned background time is not used here; only the call's effect on the stored
        // value matters.
        interstitialController.prefs().getGoBackgroundTimeAndRemove();
        // startSession is posted rather than called directly, so it runs after the current load
        // work finishes.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                startSession();
            }
        });
    }

    @Override
    protected void onRestore() {
        stateController.load();
        ObjectManagerHelper.Builder.create(this, objectManager, 2).setStorageDAO(storageDAO)
                .prepareAll();
    }

    @Override
    protected void onSave() {
        stateController.save();
    }


    @Override
    public void onGoBackground() {
        super.onGoBackground();
        // The stop-session timer is created on both background and foreground transitions.
        createStopSessionTimer();
        testingHelper.test(400, this);
    }


    protected AdMetadataReceiver getAdMetadataReceiver() {
        return adMetadataReceiver;
    }


    /**
     * Each AdSync metadata event restarts banner polling with zero delay, so a banner request
     * follows right away and is tagged with the new AdSync value.
     */
    protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            String adSync = adSyncController.getAdSync();
            logger.i(getMyName() + ", AdSync: for metadata=" + adSync);
            startAdBannerTimer(0, "AdSync=" + adSync);
        }
    };

    /**
     * Routes video interstitial status callbacks from createAdVideoRequest into
     * onAdRequestStatusChanged.
     */
    private AdStatusListener onAdRequestStatusChangedListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int status, Object... arg) {
            return onAdRequestStatusChanged(status);
        }
    };


    //---------------------------------------------------------------------
    //
    // Interstitial Ads
    //
    //---------------------------------------------------------------------


    protected int onInterstitialStatusChanged(int status, Object... arg) {
        // Handles image interstitial statuses by logging them. Only status 1 returns 101; every
        // other status returns 100. Status.print supplies the label for the log line.
        String statusStr = Status.print(status);

        switch (status) {
            case 1:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Image Interstitial " + getMyName() + " received, display");
                return 101;
            case 2:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Fail to get Image Interstitial at " + getMyName());
                break;
            case 4:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Fail to show Image Interstitial at " + getMyName());
                break;
            case 5:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Show Image Interstitial at " + getMyName());
                break;
            case 6:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Image Interstitial closed at " + getMyName());
                break;
            default:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Image Interstitial" + getMyName() + ", status does not processed");
                break;
        }
        return 100;
    }

    @Override
    public void requestAdInterstitial(String source, String requestedbyUnitName) {
        // Loads saved interstitial settings. If none exist, the else branch reports status 2, so a
        // missing setup is logged the same way as a failed fetch.
        AdInterstitialData adInterstitialData = interstitialController.prefs()
                .loadAdInterstitialData();
        testingHelper.test(407,
                "Interstitial_" + getMyName(),
                this, adInterstitialData);

        if (adInterstitialData != null) {
            LogFactory.get().i(BaseAdActivity.class,
                    "Request Image Interstitial at " + getMyName());
            HashMap map = adInterstitialData.mapParameters();
            // The AdSync targeting values are merged into the parameter map before it is passed to
            // createInterstitial.
            adSyncController.updateTargetParametersWihAdSync(map, source, "RequestInterstitial for : " + getMyName());

            interstitialController.createInterstitial("Interstitial_" + getMyName(),
                    this, map, adInterstitialData.getPartnerId(), adInterstitialData.getSiteId(),
                    new AdStatusListener() {
                        @Override
                        public int onStatusChanged(int status, Object... arg) {
                            return onInterstitialStatusChanged(status, arg);
                        }
                    });
        } else {
            onInterstitialStatusChanged(2);
        }
    }

    //---------------------------------------------------------------------
    //
    // Ad Banners
    //
    //---------------------------------------------------------------------

    protected void initializeAdBanner() {
        // Sizes the banner container from the cached properties. If the properties, the container
        // or the ad view is null, nothing is changed.
        AdRequestProperties adRequestProperties = getAdBannerProperties(true);
        if (adRequestProperties == null || getAdBannerContainer() == null ||
                getAdView() == null) {
            return;
        }

        // These are the Android MATCH_PARENT (-1) and WRAP_CONTENT (-2) values. They stay in
        // effect when the properties give no positive width and height.
        int width = -1;
        int height = -2;

        if (adRequestProperties.getWidth() > 0 && adRequestProperties.getHeight() > 0) {
            width = uiCalculations.getScreenWidth();
            // Keeps the ad's aspect ratio at full screen width. For example, a 320x50 ad on a
            // 1080-pixel screen gives a factor of 0.15625, and 168.75 is truncated to a height of
            // 168.
            float heightFactor = (float) adRequestProperties.getHeight() /
                    (float) adRequestProperties.getWidth();

            height = (int) (heightFactor * ((float) uiCalculations.getScreenWidth()));
        }
        android.view.ViewGroup.LayoutParams parentParams = getAdBannerContainer().getLayoutParams();
        parentParams.width = width;
        parentParams.height = height;
        getAdBannerContainer().setLayoutParams(parentParams);


        android.view.ViewGroup.LayoutParams adViewParams = getAdView().getAdView().getLayoutParams();
        // The inner ad view fills the sized container in both directions.
        adViewParams.width = -1;
        adViewParams.height = -1;

        getAdView().getAdView().setLayoutParams(adViewParams);

        // A testing feature gives the container and the ad view random background colours, and a
        // 3-pixel margin when the parent is a RelativeLayout, so the banner bounds are visible.
        if (testingHelper.isEnabled(TestingHelper.FEATURE_COLORIZE_ADS)) {
            getAdBannerContainer().setBackgroundDrawable(new ColorDrawable(testingHelper.getRandomColor()));
            adViewParams = getAdView().getAdView().getLayoutParams();
            if (adViewParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) adViewParams).setMargins(3, 3, 3, 3);
            }
            getAdView().getAdView().setBackgroundDrawable(new ColorDrawable(testingHelper.getRandomColor()));
        }
    }

    /**
     * Wraps a runnable so that it runs on the UI thread whichever thread the listener calls it
     * from.
     */
    protected class RunInUiThreadRunnable implements Runnable {
        private Runnable runThisInUi;

        public RunInUiThreadRunnable(Runnable runThisInUi) {
            this.runThisInUi = runThisInUi;
        }

        @Override
        public void run() {
            runOnUiThread(runThisInUi);
        }
    }

    protected Runnable getOnReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override

                    public void run() {
                        // Shows the banner container once an ad is received.
                        // getOnFailReceiveAdRunnable hides it with GONE on failure, so the space
                        // collapses.
                        getAdBannerContainer().setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }

    protected Runnable getOnFailReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override

                    public void run() {
                        getAdBannerContainer().setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Subclasses override these three hooks. As returned here, null turns banner setup and
     * requests into no-ops, since every caller checks for null first.
     */
    protected AdRequestProperties createAdBannerProperties() {
        return null;
    }

    public ViewGroup getAdBannerContainer() {
        return null;
    }

    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return null;
    }

    protected Object getAdBannerListener() {
        // Dereferences getAdView() without a check, so it must only be called after getAdView()
        // has been confirmed non-null, as requestAdBanner does.
        return adBannerRequestController.createListener(
                new RunInUiThreadRunnable(getOnReceiveAdRunnable()), new RunInUiThreadRunnable(getOnFailReceiveAdRunnable()), this.getClass().getSimpleName(), this, getAdView().getAdView());
    }

    /**
     * Passing true returns the lazily built cached instance, used for layout and poll timing.
     * Passing false builds fresh properties on every call.
     */
    private AdRequestProperties getAdBannerProperties(boolean cached) {
        if (cached) {
            if (requestPropertiesCache == null) {
                requestPropertiesCache = createAdBannerProperties();
            }
            return requestPropertiesCache;
        } else {
            return createAdBannerProperties();
        }
    }

    protected void requestAdBanner(final String comefrom) {
        // The timer thread calls this, and the work is posted through handlerWrapper rather than
        // done on that thread.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Builds fresh, uncached properties for each request. Their parsed ad parameters
                // are then updated with AdSync targeting before the request is created.
                AdRequestProperties adRequestProperties = getAdBannerProperties(false);
                if (adRequestProperties != null && getAdView() != null) {
                    String source = "requestBanner for:" + getMyName() + ", from : " + comefrom;

                    adSyncController.updateTargetParameters(adRequestProperties.getParsedAdParameters(),
                            source);
                    adBannerRequestController.createAdBannerRequest(source, BaseAdActivity.this, getAdView().getAdView(),
                            getAdBannerListener(),
                            adRequestProperties);
                }
            }
        });
    }

    protected void startAdBannerTimer(long delay, final String comeFrom) {
        // Cancels any running timer first, so repeated calls from resume and metadata events never
        // leave two pollers running.
        stopAdBannerTimer();
        final AdRequestProperties adRequestProperties = getAdBannerProperties(true);
        // A poll time of zero or less turns polling off entirely. In that case no timer is
        // created, not even for the first request.
        if (adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
            adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");
            // The poll time is in seconds and is converted to a millisecond period. For example, a
            // poll time of 30 after a resume gives a first request at 5000 ms and then one every
            // 30000 ms.
            adBannerTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            requestAdBanner("banner timer from/" + comeFrom);
                        }
                    },
                    delay,
                    adRequestProperties.getPollTime() * 1000l
            );
        }
    }

    protected void stopAdBannerTimer() {
        if (adBannerTimer != null) {
            adBannerTimer.cancel();
            adBannerTimer = null;
        }
    }

    private synchronized void clearAdAudioWasPlayed() {
        videoAdPrepared = false;
        videoAdPrepareResult = false;
        resumeSplashClosed = false;
        videoAdCalled = false;
    }


    //---------------------------------------------------------------------
    //
    // Ad Video
    //
    //---------------------------------------------------------------------

    @Override
    public void onGoForaground() {

        // If a restart is needed, none of the foreground ad or session work runs.
        if (isNeedToRestartApp()) {
            return;
        }


        testingHelper.test(401, this);
        createStopSessionTimer();

        // Video-ad checking waits until the audio service reports ready, and the callback is
        // delivered through handlerWrapper.
        audioServiceController.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                checkAdVideoAfterBackground();
            }
        }, handlerWrapper);
    }

    private void showResumeSplash() {
        // An explicit intent that is limited to this app's own package. Its result comes back
        // under request code 111.
        Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 111);
    }

    protected String getMyName() {
        return getClass().getSimpleName();
    }

    private int getPlayingState() {
        // Defaults to stopped when the raw service state is 0 or 3. Otherwise radio takes
        // precedence over episode, and if both are stopped the result is still IS_STOPPED_PLAY.
        int playingState = IS_STOPPED_PLAY;
        if (audioServiceController.getRawAudioServiceState() != 3
                && audioServiceController.getRawAudioServiceState() != 0) {
            if (!audioServiceController.isRadioStopped()) {
                playingState = IS_RADIO_PLAY;
            } else if (!audioServiceController.isEpisodeStopped()) {
                playingState = IS_EPISODE_PLAY;
            }
        }
        return playingState;
    }

    /**
     * Handles video interstitial statuses. Status 1 returns 101 and every other status returns
     * 100.
     */
    public int onAdRequestStatusChanged(int status, Object... arg) {
        String statusStr = Status.print(status);

        switch (status) {
            case 1:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Video Interstitial " + getMyName() + " received, display");
                // Marks the video as prepared and successful. videoAdCalled is set only once, and
                // only if the resume splash has already closed.
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = true;
                    if (!videoAdCalled && resumeSplashClosed) {
                        videoAdCalled = true;
                    }
                }
                // Both the radio and podcast players are locked while the pre-roll video is
                // pending. Status 1 does not start or pause audio.
                uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.LOCK_FOR_PREROLL_VIDEO, null);
                uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.LOCK_FOR_PREROLL_VIDEO, null);
                return 101;
            case 2:
                LogFactory.get().i(InterstitialController.class,
                        "Fail to receive Video Interstitial (" + getMyName() + ")");
                // On a receive failure, the ad, pre-roll and breaking-news state is reset, the
                // players are unlocked, and radio restarts, so audio is not left paused.
                stateController.setAudioAdPlayed(false);
                stateController.setPreRollAudioState(0);
                stateController.setBreakingNewsState(0);
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = false;
                    if (!videoAdCalled && resumeSplashClosed) {
                        videoAdCalled = true;
                        // The saved playing state is cleared only on the first handled call after
                        // the splash has closed.
                        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
                    }
                }
                uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                audioServiceController.playRadio();
                break;
            case 4:
                // A show failure is handled exactly like a receive failure: state is reset, the
                // players are unlocked, and radio restarts.
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Fail to show Video Interstitial at " + getMyName());
                stateController.setAudioAdPlayed(false);
                stateController.setPreRollAudioState(0);
                stateController.setBreakingNewsState(0);
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = false;
                    if (!videoAdCalled && resumeSplashClosed) {
                        videoAdCalled = true;
                        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
                    }
                }
                uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                audioServiceController.playRadio();
                break;
            case 5:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Video Interstitial displayed for :  " + getMyName());
                // When the video is displayed, it is recorded as played, the pre-roll and
                // breaking-news states are reset, and the current playing state is saved before
                // audio is paused.
                stateController.setAudioAdPlayed(true);
                stateController.setPreRollAudioState(0);
                stateController.setBreakingNewsState(0);
                // remember what was playing so it can be restored later
                preferences.edit().putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), getPlayingState())
                        .commit();
                // Radio and episode are checked separately, so whichever of the two is running
                // gets paused.
                if (!audioServiceController.isRadioStopped()) {
                    audioServiceController.pauseRadio();
                }
                if (!audioServiceController.isEpisodeStopped()) {
                    audioServiceController.pauseEpisode();
                }
                break;
            case 6:
                // On close, the show-video preference flag is set, the players are unlocked, and
                // radio playback is requested.
                interstitialController.prefs().showAdVideo().set();
                LogFactory.get().i(InterstitialController.class,
                        "Video Interstitial closed (" + getMyName() + ")");
                uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                uiManager.receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
                audioServiceController.playRadio();
                break;
            default:
                LogFactory.get().i(InterstitialController.class,
                        statusStr + ": Video Interstitial " + getMyName() + ", status does not processed");
                break;
        }
        return 100;
    }

    private void createAdVideoRequest() {
        logger.i("Go foreground after long time and Request Video Interstitial (" + getMyName() + ")");
        // Builds the video request from the station profile's pre-roll settings. Without a
        // profile, it goes through the same status-2 failure path, which unlocks the players and
        // restarts radio.
        StationProfile stationProfile = dataManager.getStationProfile();
        if (stationProfile != null) {
            String partnerId = stationProfile.getAdPrerollVideoPartnerId();
            String siteId = stationProfile.getAdPrerollVideoSiteId();
            HashMap map = MirabexAppUtils.createMapFromAdParameters(stationProfile.getAdPrerollVideoParameters());
            logger.i("Create AdVideo Request for (" + getMyName() + ") adParams : site :" + siteId
                    + ", parthner: " + partnerId + ", tareting : " + map);
            interstitialController.createInterstitial("adVideo_" + getMyName(), this, map, partnerId,
                    siteId, onAdRequestStatusChangedListener);
        } else {
            logger.e("Fail to get Station profile and data for adVideo request : " + getMyName());
            onAdRequestStatusChanged(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current activity is set again on resume, so the interstitial controller targets
        // whichever activity is in front.
        interstitialController.setCurrentActivity(this);
        // Queued ad commands are flushed before the rest of the resume work runs.
        checkAndExecuteAdRequests();
        resume();
        adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName() + ", resume");
        if (getAdView() != null) {
            getAdView().resume(this);
        }

        // The first banner request after a resume is delayed by REQUEST_BANNER_ON_RESUME_DELAY.
        // After that, requests follow the poll period.
        startAdBannerTimer(REQUEST_BANNER_ON_RESUME_DELAY, "resume");
        uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_RESUME, null);
    }

    private void checkAndExecuteAdRequests() {
        // Uses the same monitor as addAdRequest, so a command is either posted at once or queued
        // and then flushed here. None is lost between the active check and the add.
        synchronized (this) {
            active = true;
            for (Runnable command : adRequests) {
                handlerWrapper.post(command);
            }
            adRequests.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The background time is saved on every pause. onLoad reads it back.
        interstitialController.prefs().saveGoBackgroundTime();
        synchronized (this) {
            // From this point, addAdRequest queues commands instead of posting them.
            active = false;
        }
        adSyncController.stopMetadataReceier(getAdMetadataReceiver());
        adBannerRequestController.onPause();
        // Polling stops while paused. onResume restarts it with a fresh timer.
        stopAdBannerTimer();
        if (getAdView() != null) {
            getAdView().pause(this);
        }

        uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_PAUSE, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ad view wrapper follows the activity lifecycle through start, stop, resume, pause
        // and destroy, and each call is skipped when getAdView is null.
        if (getAdView() != null) {
            getAdView().start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAdView() != null) {
            getAdView().stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any commands still queued are dropped, so they never run after destroy.
        adRequests.clear();
        if (getAdView() != null) {
            getAdView().destroy();
        }
    }

    @Override
    public void addAdRequest(Runnable command) {
        synchronized (this) {
            if (active) {
                handlerWrapper.post(command);
            } else {
                adRequests.add(command);
            }
        }
    }

    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    //---------------------------------------------------------------------
    //
    // General (public) methods
    //
    //---------------------------------------------------------------------

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    @Override
    public Activity asActivity() {
        return this;
    }

    protected void resumeNotSound() {
        interstitialController.resume(this);
    }

    protected void resumeSound() {
        // Removes the playing state saved when a video was displayed, using the same per-activity
        // key that onAdRequestStatusChanged writes.
        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
    }

    /**
     * Called from onResume, so each resume resumes the interstitial controller and then clears the
     * saved playing-state preference.
     */
    protected void resume() {
        resumeNotSound();
        resumeSound();
    }

}
