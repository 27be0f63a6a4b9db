/*
 * Keeps a registry of long-lived app components keyed by small integer ids and drives their
 * lifecycle. Each component implements ManagedObject. register stores it under its getName() id
 * and at once runs configure and then initialize. initialization and finalization then rerun
 * initialize or dispose across every stored component. Lifecycle failures are caught and logged
 * per component, so one throwing component does not stop the loop over the others. Names turns ids
 * into readable labels for the log, and Initializer lists the stage values passed to initialize.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.util.SparseArray;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.OneAudienceHelper;
import com.mirabex.tunekast3.utils.NotificationManager;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ObjectManager {
    @Inject private SmartLog slog;

    /**
     * Values passed as initContext to initialize, telling a component which startup stage is
     * calling it; ObjectManagerHelper also uses them to decide whether a component may be
     * registered yet.
     */
    public static class Initializer {
        public static final int MAIN_ACTIVITY = 1;
        public static final int RESTORE_BASE_ACTIVITY = 2;
        public static final int ON_CREATE = 3;
        public static final int SPLASH_LOADED = 4;
    }

    /**
     * Integer ids under which components are stored; no id uses 2, so 2 resolves to the default
     * text in resloverName.
     */
    public static class Names {
        public static final int AUDIO_SERVICE_CONTROLLER = 0;
        public static final int INTERSTITIAL_CONTROLLER = 1;
        public static final int PODCAST_DOWNLOADER = 3;
        public static final int VERTICAL_UI_CONTROLLER = 4;
        public static final int EPISODE_HISTORY_CONTROLLER = 5;
        public static final int AD_SYNC_CONTROLLER = 6;
        public static final int BROADCAST_MANAGER = 7;
        public static final int DATA_MANAGER = 8;
        public static final int LOCATION_PROVIDER = 9;
        public static final int METADATA_STORAGE = 10;
        public static final int ONE_AUDIENCE = 11;
        public static final int NOTIFICATION_MANAGER = 12;

        /**
         * Maps an id to the simple class name of its component for logging; the episode history id
         * returns a fixed string instead, and any unlisted id returns the error text rather than
         * throwing.
         */
        public static String resloverName(int name) {
            switch (name) {
                case AUDIO_SERVICE_CONTROLLER:
                    return AudioServiceController.class.getSimpleName();
                case INTERSTITIAL_CONTROLLER:
                    return InterstitialController.class.getSimpleName();
                case PODCAST_DOWNLOADER:
                    return PodcastDownloader.class.getSimpleName();
                case VERTICAL_UI_CONTROLLER:
                    return VerticalUiController.class.getSimpleName();
                case EPISODE_HISTORY_CONTROLLER:
                    return "EpisodeHistory";
                case AD_SYNC_CONTROLLER:
                    return AdSyncController.class.getSimpleName();
                case BROADCAST_MANAGER:
                    return BroadcastManager.class.getSimpleName();
                case DATA_MANAGER:
                    return DataManager.class.getSimpleName();
                case LOCATION_PROVIDER:
                    return LocationProvider.class.getSimpleName();
                case METADATA_STORAGE:
                    return MetadataStorage.class.getSimpleName();
                case NOTIFICATION_MANAGER:
                    return NotificationManager.class.getSimpleName();
                case ONE_AUDIENCE:
                    return OneAudienceHelper.class.getSimpleName();
                default:
                    return "<e: Unresloved name>";
            }
        }

        /**
         * Formats an id as label plus number, e.g. 9 gives "(LocationProvider, 9)".
         */
        public static String log(int name) {
            return "("+ resloverName(name) + ", " + name + ")";
        }
    }

    /**
     * Registered components by id; SparseArray keeps its keys sorted, so the loops below visit
     * components in ascending id order, not in registration order.
     */
    private SparseArray<ManagedObject> instances = new SparseArray<>();

    /**
     * A second register under an id already present replaces the earlier component without
     * disposing it. The component stays stored even when configure or initialize throws, so later
     * lookups still find it and isInitialized reports its own state. configure runs before
     * initialize so the initializer object is in place first; a null o is only logged.
     */
    public synchronized void register(Context ctx, ManagedObject o, int initContext, Object initializer) {
        if(o != null) {
            slog.i("register : " + Names.log(o.getName()));
            instances.put(o.getName(), o);
            try {
                o.configure(ctx, initializer);
                o.initialize(ctx, initContext);
            } catch (Throwable e) {
                slog.e("Fail to configure or initialize: " + Names.log(o.getName()), e);
            }
        }else {
            slog.e("Passed object is null");
        }
    }

    /**
     * Removes the component and returns it, or null when absent; it is not disposed here, so
     * cleanup is left to the caller.
     */
    public synchronized ManagedObject unregister(int name) {
        ManagedObject o = instances.get(name);
        instances.delete(name);
        if(o == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
        }else {
            slog.i("Unregister name : " + Names.log(name));
        }
        return o;
    }

    /**
     * Reruns initialize on every registered component with the given stage, without configure, so
     * each keeps the initializer from its last register call.
     */
    public synchronized void initialization(Context ctx, int initContext) {
        final String _initialization = "Start Initialization";
        slog.i(_initialization);
        for(int i = 0; i < instances.size(); i ++) {
            ManagedObject o = instances.valueAt(i);
            int n = instances.keyAt(i);
            slog.i("Init : " + Names.log(n));
            try {
                o.initialize(ctx, initContext);
            } catch (Throwable e) {
                slog.e("Fail to initialize : " + Names.log(n), e);
            }
        }
    }

    /**
     * Calls dispose on each component in id order but leaves them registered, so get and
     * isInitialized still return them afterwards.
     */
    public synchronized void finalization() {
        final String _finalization = "Start finalization";
        slog.i(_finalization);
        for(int i = 0; i < instances.size(); i ++) {
            ManagedObject o = instances.valueAt(i);
            int n = instances.keyAt(i);
            slog.i("Dispose : " + Names.log(n));
            try {
                o.dispose();
            } catch (Throwable e) {
                slog.e("Fail to dispose : " + Names.log(n), e);
            }
        }
    }

    /**
     * Returns null for an unknown id and logs an error, which also happens on the first lookup
     * before a component has been registered.
     */
    public ManagedObject get(int name) {
        ManagedObject o = instances.get(name);
        if(o == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
        }
        return o;
    }

    /**
     * False when the id is not registered; otherwise whatever the component itself reports.
     */
    public boolean isInitialized(int name) {
        ManagedObject o = instances.get(name);
        if(o == null) {
            slog.e("Passed object did`t found in instances, name : " + Names.log(name));
            return false;
        }
        return o.isInitialized();
    }

    /**
     * Contract for components held by ObjectManager: getName supplies the storage id, configure
     * receives the initializer object, and initialize, dispose and isInitialized carry the
     * lifecycle.
     */
    public interface ManagedObject {
        int getName();
        void configure(Context ctx, Object initializer);
        void initialize(Context ctx, int initContext);
        void dispose();
        boolean isInitialized();
    }
}
