/*
 * Serves Android Auto as a MediaBrowserServiceCompat. On creation it injects its dependencies,
 * opens an active media session whose token it publishes to the car, prepares the app's managed
 * objects and then builds the single ui object. Browse requests and every transport command that
 * SessionCallback handles go to that ui, and the item controllers report back through update,
 * which writes state and metadata onto the session. The getters expose the injected services, the
 * current handler and the broadcast adapter to the controller. onDestroy releases the session, the
 * handler and the controller registrations.
 */
package com.mirabex.tunekast3.auto;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

/**
 * The media browser service Android Auto binds to. It owns the media session the car controls,
 * hosts the car UI controller (AutoUiController, or the tester's stub through test point 8000)
 * and hands browse requests and transport commands to it.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * The car UI a controller offers to the service.
     */
    public interface UiInterfecce {
        void playPause();

        void playPauseWithId(String id);

        void pauseOrStop();

        void playNextItem();

        void playPreviousItem();

        /**
         * The Result comes straight from onLoadChildren, so by the MediaBrowserServiceCompat
         * contract the implementation must send it or detach it before returning.
         */
        void getChildrenFor(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result);

        /**
         * Receives the car's voice query and its extras unchanged from onPlayFromSearch.
         */
        void playFromQuery(String query, Bundle extras);
    }

    /**
     * createUi registers the controller under each of these categories and onDestroy removes it
     * from the same ones, so both loops stay in step.
     */
    private static final int[] UI_CATEGORIES = {UiController.Category.ANDROID_AUTO, UiController.Category.RADIO_PLAYER, UiController.Category.PODCAST_PLAYER, UiController.Category.TRAFFIC, UiController.Category.WEATHER};

    /**
     * All injected fields stay null until RoboGuice.injectMembers runs in onCreate, and the
     * getters return them as they are.
     */
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private ObjectManagerHelper objectManagerHelper;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private UiManager uiManager;
    @Inject
    private BroadcastManager broadcastManager;

    private MediaSessionCompat mediaSession;
    /**
     * reInitialize disposes this wrapper and replaces it, so getHandler returns whichever wrapper
     * is current.
     */
    private HandlerWrapper handler;
    private UiInterfecce ui;

    /**
     * Gives the broadcast manager this service as the context for its group; onDestroy removes the
     * group.
     */
    private final BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter() {
        @Override
        public android.content.Context getContext() {
            return AndroidAutoService.this;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogFactory.get().i(AndroidAutoService.class, "onCreate");
        // Injection has to come first because prepareObjects and createUi read
        // objectManagerHelper, testingHelper, storageDAO and uiManager.
        RoboGuice.injectMembers(getApplicationContext(), this);
        handler = new HandlerWrapper(getApplicationContext());

        mediaSession = new MediaSessionCompat(this, AndroidAutoService.class.getSimpleName());
        // Without these flags the session would not deliver media-button and transport-control
        // callbacks to SessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new SessionCallback());
        mediaSession.setActive(true);
        // Publishing the token lets connected browsers, such as the car, control this session.
        setSessionToken(mediaSession.getSessionToken());

        prepareObjects();
        createUi();
    }

    private void prepareObjects() {
        // Used both at creation and by reInitialize, each time with the ON_CREATE initializer.
        ObjectManagerHelper.Builder.create(this, objectManagerHelper, ObjectManager.Initializer.ON_CREATE)
                .setStorageDAO(storageDAO).prepareAll();
    }

    /**
     * The tester may hand back its own stub for point 8000; otherwise the car gets AutoUiController,
     * registered for the radio, episode, traffic and weather messages.
     */
    private void createUi() {
        ui = testingHelper.prepareTestData(8000, (UiInterfecce) null, this);
        if (ui == null) {
            AutoUiController controller = new AutoUiController();
            // Injected before registration and setup, so the controller's own injected fields are
            // ready when initialize runs.
            RoboGuice.injectMembers(getApplicationContext(), controller);
            for (int category : UI_CATEGORIES) {
                uiManager.addPlayer(category, controller);
            }
            // Service and handler are given before initialize and setupView, and ui is assigned
            // only after both have run.
            controller.setService(this);
            controller.setHandler(handler);
            controller.initialize();
            controller.setupView();
            ui = controller;
        }
    }

    /**
     * Rebuilds the app's managed objects after the station was changed from the car.
     */
    public void reInitialize() {
        LogFactory.get().i(AndroidAutoService.class, "reInitialize");
        // Disposes the old wrapper before creating the new one, then finalizes the manager before
        // prepareObjects rebuilds the objects; the ui controller itself is kept.
        handler.dispoce();
        handler = new HandlerWrapper(getApplicationContext());
        objectManagerHelper.manager().finalization();
        prepareObjects();
    }

    public void update(PlaybackStateCompat state, MediaMetadataCompat metadata) {
        // Sets state first and metadata second.
        mediaSession.setPlaybackState(state);
        mediaSession.setMetadata(metadata);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        LogFactory.get().i(AndroidAutoService.class, "onGetRoot from " + clientPackageName);
        // Every client gets the same root id "root", which later comes back as parentId in
        // onLoadChildren for the top level.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // ui is set once onCreate has finished, so browse calls that arrive after creation always
        // find a target.
        ui.getChildrenFor(parentId, result);
    }

    @Override
    public void onDestroy() {
        LogFactory.get().i(AndroidAutoService.class, "onDestroy");
        // Only a UiController is unregistered and finalized; a test stub of another type is left
        // untouched.
        if (ui instanceof UiController) {
            for (int category : UI_CATEGORIES) {
                uiManager.removePlayer(category, (UiController) ui);
            }
            ((UiController) ui).finalize();
        }
        broadcastManager.removeGroup(broadcastGroupAdapter);
        // The session is deactivated before it is released, and super.onDestroy runs last, after
        // every resource is freed.
        mediaSession.setActive(false);
        mediaSession.release();
        handler.dispoce();
        super.onDestroy();
    }

    /**
     * Maps the session's commands onto the ui: play toggles through playPause, pause and stop both
     * end in pauseOrStop, and a chosen media id goes to playPauseWithId.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            ui.playPause();
        }

        @Override
        public void onPause() {
            ui.pauseOrStop();
        }

        @Override
        public void onStop() {
            ui.pauseOrStop();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            ui.playPauseWithId(mediaId);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            ui.playFromQuery(query, extras);
        }

        @Override
        public void onSkipToNext() {
            ui.playNextItem();
        }

        @Override
        public void onSkipToPrevious() {
            ui.playPreviousItem();
        }
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return broadcastGroupAdapter;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    public ObjectManagerHelper getObjectManager() {
        return objectManagerHelper;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    public UiManager getUiManager() {
        return uiManager;
    }
}
