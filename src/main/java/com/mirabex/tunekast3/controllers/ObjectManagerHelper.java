/*
 * Creates or reuses the app's managed components and registers them with ObjectManager when they
 * are missing or not yet initialized. Each prepare method looks the component up by id, falls back
 * to the RoboGuice injector of the application context, and then calls register, which configures
 * and initializes it. Components that need arguments get an initializer object: the audio
 * controller's is built from a station profile, and the vertical UI's from views supplied by the
 * caller. Builder gathers those arguments once and runs the prepare methods with force false,
 * singly or in a fixed order through prepareAll.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.OneAudienceHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.NotificationManager;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class ObjectManagerHelper {
    /**
     * Shared registry; exposed through manager so Builder.prepareAll can query initialization
     * state.
     */
    @Inject private ObjectManager objectManager;

    public ObjectManager manager() {
        return objectManager;
    }

    /**
     * Registers with a null initializer only when forced or not yet initialized; an instance that
     * is registered and initialized is left untouched. The lookup logs an error the first time,
     * before the downloader is in the registry.
     */
    public void preparePodcastDownloader(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.PODCAST_DOWNLOADER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(PodcastDownloader.class);
        // An instance fetched from the injector but already initialized is not registered here, so
        // it stays out of the registry until a forced call.
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Writes through LogFactory rather than the registry's SmartLog, tagged with this class.
     */
    private void log(String msg) {
        LogFactory.get().i(ObjectManagerHelper.class, msg);
    }

    /**
     * Builds the audio controller's initializer from a station profile and registers the
     * controller. Unlike the plain prepare methods, a newly created instance is always registered,
     * and inside SplashActivity nothing happens unless initContext is SPLASH_LOADED. Example:
     * called from SplashActivity with ON_CREATE (3), canInit is false and the method returns
     * without touching the controller.
     */
    public void prepareAudioServiceController(Context ctx, int initContext, boolean force, StorageDAO storageDAO, StationProfile stationProfile, SliderMaster sliderMaster) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);
        if(o == null) {
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(AudioServiceController.class);
            // A fresh instance has never been configured, so it must go through register whatever
            // the caller passed as force.
            force = true;
        }
        boolean reInit = force || !o.isInitialized();
        // Any context other than SplashActivity may initialize; the splash screen must wait for
        // its SPLASH_LOADED stage.
        boolean canInit = !(ctx instanceof SplashActivity) || initContext == ObjectManager.Initializer.SPLASH_LOADED;
        if(!reInit || !canInit)
            return;
        StationProfile sp = stationProfile;
        // Falls back to the profile saved under the last station key; storageDAO must be non-null
        // on this path.
        if(sp == null) {
            log("prepareAudioServiceController: stationProfile == null, restoring");
            sp = (StationProfile) storageDAO.restoreDataFromFilesWithParam(
                    StationProfile.class, StationLoaderHelper.getLastStationProfileKey(ctx), Boolean.FALSE);
        }
        // With no profile in memory or in storage there is no stream or slider source, so the
        // controller stays unregistered.
        if(sp == null) {
            log("prepareAudioServiceController: stationProfile == null #2");
            return;
        }
        // station type 0 is live, 3 is podcast
        if (sp.getStationType() == 0) {
            if(sp.getStreamUrls() == null) {
                log("prepareAudioServiceController: stationType = live, streamUrls is null");
            }else {
                log("prepareAudioServiceController: stationType = live, streamUrls count: "+sp.getStreamUrls().size());
            }
        } else if (sp.getStationType() == 3) {
            if (TextUtils.isEmpty(sp.getSliderUrl())) {
                log("prepareAudioServiceController: stationType = podcast, slider master url is empty");
            }else {
                log("prepareAudioServiceController: stationType = podcast, slider url :" + sp.getSliderUrl());
            }
        }

        // Live stations pass their stream URL list; a station type other than 0 or 3 matches
        // neither branch and nothing is registered.
        if (sp.getStationType() == 0) {
            AudioServiceController.ControllerInitializer i = new AudioServiceController.ControllerInitializer(
                    sp.getStationType(),
                    sp.getStreamUrls(),
                    sp.getPrerollAudioUrl(),
                    sp.getBreakingNewsUrl(),
                    sp.getStreamAlertUrl(),
                    sp.isRadioAutoOn());
            objectManager.register(ctx, o, initContext, i);
        } else if (sp.getStationType() == 3) {
            SliderMaster sm = sliderMaster;
            // When reached through Builder, sliderMaster is always null, so here the slider master
            // is restored from storage.
            if(sm == null)
                sm = (SliderMaster) storageDAO.restoreData(SliderMaster.class);
            AudioServiceController.ControllerInitializer i = new AudioServiceController.ControllerInitializer(
                    sp.getStationType(),
                    sm,
                    sp.getPrerollAudioUrl(),
                    sp.getBreakingNewsUrl(),
                    sp.getStreamAlertUrl(),
                    sp.isRadioAutoOn());
            objectManager.register(ctx, o, initContext, i);
        }
    }

    /**
     * Same create-or-reuse pattern as preparePodcastDownloader, with no initializer and no
     * SplashActivity check.
     */
    public void prepareInterstitialController(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.INTERSTITIAL_CONTROLLER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(InterstitialController.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Looks up the id whose log label is the fixed "EpisodeHistory" text, and obtains the instance
     * from the injector as EpisodeHistoryController.
     */
    public void prepareEpisodeHistoryController(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.EPISODE_HISTORY_CONTROLLER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(EpisodeHistoryController.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Plain create-or-reuse step; the registry's initialization pass later reruns initialize on it
     * with the same null initializer.
     */
    public void prepareAdSyncController(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.AD_SYNC_CONTROLLER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(AdSyncController.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Registration needs the main screen's views, so it only happens when initContext is
     * MAIN_ACTIVITY; in any other stage an uninitialized controller stays unregistered.
     */
    public void prepareVerticalUiController(Context ctx, int initContext, boolean force,
                                                                         RecyclerView recyclerView,
                                                                         ViewGroup tempHolderLayout,
                                                                         ViewGroup adMarvelHidedLayout,
                                                                         PageMaster pageMaster,
                                                                         HandlerWrapper handlerWrapper,
                                                                         ChangeMultistationHelper changeMultistationHelper,
                                                                         int rssHeadlines) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.VERTICAL_UI_CONTROLLER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(VerticalUiController.class);
        // On RESTORE_BASE_ACTIVITY the UI styles are rebuilt from the DataManager's station
        // profile whether or not the controller is then registered; these lookups use the injector
        // of ctx itself, not of its application context.
        if(initContext == ObjectManager.Initializer.RESTORE_BASE_ACTIVITY) {
            DataManager dataManager = RoboGuice.getInjector(ctx).getInstance(DataManager.class);
            UiManager uiManager = RoboGuice.getInjector(ctx).getInstance(UiManager.class);
            uiManager.prepareStyles(dataManager.getStationProfile());
        }
        if(force || !o.isInitialized()) {
            if(initContext == ObjectManager.Initializer.MAIN_ACTIVITY) {
                VerticalUiController.ControllerInitializer i = new VerticalUiController.ControllerInitializer(
                        recyclerView,
                        tempHolderLayout,
                        adMarvelHidedLayout,
                        pageMaster,
                        handlerWrapper,
                        changeMultistationHelper,
                        rssHeadlines);
                objectManager.register(ctx, o, initContext, i);
            }
        }
    }

    /**
     * Plain create-or-reuse step with a null initializer.
     */
    public void prepareBroadcastManager(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.BROADCAST_MANAGER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(BroadcastManager.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Plain create-or-reuse step; prepareAll runs it before every other component.
     */
    public void prepareDataManager(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.DATA_MANAGER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(DataManager.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Same gating as prepareAudioServiceController: a new instance is forced through register, and
     * SplashActivity may only register it at SPLASH_LOADED.
     */
    public void prepareNotificationManager(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.NOTIFICATION_MANAGER);
        if(o == null) {
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(NotificationManager.class);
            force = true;
        }
        boolean reInit = force || !o.isInitialized();
        boolean canInit = !(ctx instanceof SplashActivity) || initContext == ObjectManager.Initializer.SPLASH_LOADED;
        if(!reInit || !canInit)
            return;
        objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Private, reached only through Builder.prepare, which as a nested class can call it.
     */
    private void prepareLocationProvider(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.LOCATION_PROVIDER);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(LocationProvider.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Private like prepareLocationProvider and reached the same way.
     */
    private void prepareMetadataStorage(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.METADATA_STORAGE);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(MetadataStorage.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Private like prepareLocationProvider and reached the same way.
     */
    private void prepareOneAudience(Context ctx, int initContext, boolean force) {
        ObjectManager.ManagedObject o = objectManager.get(ObjectManager.Names.ONE_AUDIENCE);
        if(o == null)
            o = RoboGuice.getInjector(ctx.getApplicationContext()).getInstance(OneAudienceHelper.class);
        if(force || !o.isInitialized())
            objectManager.register(ctx, o, initContext, null);
    }

    /**
     * Collects the context, stage and view or data arguments for one startup pass, then runs
     * prepare steps against helper. Fields left unset stay null or 0 and are passed on as such.
     */
    public static class Builder {
        private Context context;
        private int initContext;
        private ChangeMultistationHelper changeMultistationHelper;
        private RecyclerView recyclerView;
        private ViewGroup tempHolderLayout;
        private ViewGroup adMarvelHidedLayout;
        private PageMaster pageMaster;
        private HandlerWrapper handlerWrapper;
        private StationProfile stationProfile;
        private SliderMaster sliderMaster;
        private StorageDAO storageDAO;
        private int rssHeadlines;
        private ObjectManagerHelper helper;

        /**
         * Static entry point equivalent to calling the constructor.
         */
        public static Builder create(Context ctx, ObjectManagerHelper helper, int initContext) {
            return new Builder(ctx, helper, initContext);
        }

        /**
         * The three values every prepare step needs; the setters below fill in only what the audio
         * and vertical UI steps use.
         */
        public Builder(Context ctx, ObjectManagerHelper helper, int initContext) {
            this.helper = helper;
            this.context = ctx;
            this.initContext = initContext;
        }

        public Builder setStorageDAO(StorageDAO storageDAO) {
            this.storageDAO = storageDAO;
            return this;
        }

        public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
            this.changeMultistationHelper = changeMultistationHelper;
            return this;
        }

        public Builder setStationProfile(StationProfile stationProfile) {
            this.stationProfile = stationProfile;
            return this;
        }

        public Builder setRssHeadlines(int rssHeadlines) {
            this.rssHeadlines = rssHeadlines;
            return this;
        }

        public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
            this.handlerWrapper = handlerWrapper;
            return this;
        }

        public Builder setPageMaster(PageMaster pageMaster) {
            this.pageMaster = pageMaster;
            return this;
        }

        public Builder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        public Builder setTempViewHolder(ViewGroup tempViewHolder) {
            this.tempHolderLayout = tempViewHolder;
            return this;
        }

        public Builder setAdMarvelHidedLayout(ViewGroup layout) {
            this.adMarvelHidedLayout = layout;
            return this;
        }

        /**
         * Dispatches an id to its prepare method with force false, so components already
         * registered and initialized are skipped; an unknown id does nothing. Returns this so
         * calls can be chained.
         */
        public Builder prepare(int name) {
            switch (name) {
                case ObjectManager.Names.AUDIO_SERVICE_CONTROLLER:
                    helper.prepareAudioServiceController(context, initContext, false, storageDAO, stationProfile, sliderMaster);
                    break;
                case ObjectManager.Names.INTERSTITIAL_CONTROLLER:
                    helper.prepareInterstitialController(context, initContext, false);
                    break;
                case ObjectManager.Names.PODCAST_DOWNLOADER:
                    helper.preparePodcastDownloader(context, initContext, false);
                    break;
                case ObjectManager.Names.VERTICAL_UI_CONTROLLER:
                    helper.prepareVerticalUiController(context, initContext, false, recyclerView,
                                    tempHolderLayout,
                                    adMarvelHidedLayout,
                                    pageMaster,
                                    handlerWrapper,
                                    changeMultistationHelper,
                                    rssHeadlines);
                    break;
                case ObjectManager.Names.EPISODE_HISTORY_CONTROLLER:
                    helper.prepareEpisodeHistoryController(context, initContext, false);
                    break;
                case ObjectManager.Names.AD_SYNC_CONTROLLER:
                    helper.prepareAdSyncController(context, initContext, false);
                    break;
                case ObjectManager.Names.BROADCAST_MANAGER:
                    helper.prepareBroadcastManager(context, initContext, false);
                    break;
                case ObjectManager.Names.DATA_MANAGER:
                    helper.prepareDataManager(context, initContext, false);
                    break;
                case ObjectManager.Names.LOCATION_PROVIDER:
                    helper.prepareLocationProvider(context, initContext, false);
                    break;
                case ObjectManager.Names.METADATA_STORAGE:
                    helper.prepareMetadataStorage(context, initContext, false);
                    break;
                case ObjectManager.Names.NOTIFICATION_MANAGER:
                    helper.prepareNotificationManager(context, initContext, false);
                    break;
                case ObjectManager.Names.ONE_AUDIENCE:
                    helper.prepareOneAudience(context, initContext, false);
                    break;
            }
            return this;
        }

        /**
         * Prepares components in a fixed order: data, broadcast, downloader, history and location
         * first, then ads, metadata and the audience helper, then audio, notifications and the
         * vertical UI last. The audio controller and notification manager are still held back by
         * their SplashActivity check, and the vertical UI only registers in MAIN_ACTIVITY.
         */
        public void prepareAll() {
            LogFactory.justNowStarted = false;
            prepare(ObjectManager.Names.DATA_MANAGER);
            prepare(ObjectManager.Names.BROADCAST_MANAGER);
            prepare(ObjectManager.Names.PODCAST_DOWNLOADER);
            prepare(ObjectManager.Names.EPISODE_HISTORY_CONTROLLER);
            prepare(ObjectManager.Names.LOCATION_PROVIDER);

            prepare(ObjectManager.Names.INTERSTITIAL_CONTROLLER);
            prepare(ObjectManager.Names.AD_SYNC_CONTROLLER);
            prepare(ObjectManager.Names.METADATA_STORAGE);
            prepare(ObjectManager.Names.ONE_AUDIENCE);

            // Skips the audio step when the controller is already initialized; when it is absent
            // this check logs an error and returns false, so prepare still runs.
            if(!helper.manager().isInitialized(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER)) {
                prepare(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);
            }
            prepare(ObjectManager.Names.NOTIFICATION_MANAGER);
            // Runs last; on RESTORE_BASE_ACTIVITY its style step reads the station profile from
            // DataManager, which the first step of this pass prepared.
            prepare(ObjectManager.Names.VERTICAL_UI_CONTROLLER);
        }
    }
}
