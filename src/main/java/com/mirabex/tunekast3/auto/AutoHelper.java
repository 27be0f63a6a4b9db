package com.mirabex.tunekast3.auto;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

/**
 * Tells whether the app runs in car mode: the device's UI mode is "car" or an Android Auto head
 * unit is connected to the app's media browser (AndroidAutoConnectedReceiver reports that). In
 * car mode the main screen shows CarModePlayer over its own views until its exit button is used.
 */
@Singleton
public class AutoHelper {

    /**
     * Local broadcast sent when the car connects or leaves.
     */
    public static final String ACTION_CAR_MODE_CHANGED = "com.mirabex.tunekast1717_139.actionCarModeChanged";

    /**
     * Written from the broadcast receiver and read from any thread; volatile makes the latest
     * value visible. It starts false on every process start until the next status broadcast.
     */
    private static volatile boolean connectedToCar = false;

    @Inject
    public AutoHelper(Context context) {
        // Only logs; the context is not kept.
        LogFactory.get().i(AutoHelper.class, "Car mode at start: " + isCarMode(context));
    }

    public static void setConnectedToCar(boolean connected) {
        LogFactory.get().i(AutoHelper.class, "Android Auto connected: " + connected);
        connectedToCar = connected;
    }

    public static boolean isCarMode(Context context) {
        // A connected head unit wins; the UI mode is asked only when none is connected.
        if (connectedToCar) {
            return true;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static CustomToast.CarModeInformationProvider getCarModeInformationProvider() {
        // The provider keeps no state and asks on each call, so it follows later connects and
        // disconnects.
        return new CustomToast.CarModeInformationProvider() {
            @Override
            public boolean isCarMode(Context context) {
                return AutoHelper.isCarMode(context);
            }
        };
    }

    /**
     * The main screen's receiver for ACTION_CAR_MODE_CHANGED: shows car mode when the car is there.
     */
    public static BroadcastReceiver createCarModeReceiver(final MainActivity activity) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only shows car mode; leaving it is not handled here, CarModePlayer hides its own
                // layer.
                if (isCarMode(context)) {
                    showCarMode(activity);
                }
            }
        };
    }

    /**
     * Lays CarModePlayer over the main screen in a layer of its own, which the player hides again
     * when car mode is left.
     */
    public static void showCarMode(MainActivity activity) {
        // Stops a second overlay from being stacked when the broadcast arrives again while car
        // mode is shown.
        if (activity.isCarModeShown()) {
            return;
        }
        LogFactory.get().i(AutoHelper.class, "Show car mode");
        RelativeLayout layer = new RelativeLayout(activity);
        // A full-size layer added on top of the existing content, so the main screen's views stay
        // underneath.
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        CarModePlayer player = new CarModePlayer();
        RoboGuice.injectMembers(activity.getApplicationContext(), player);
        player.setStationType(activity.getDataManager().getStationProfile().getStationType());
        player.setMainActivity(activity);
        player.setHandler(activity.getHandlerWrapper());
        // The player gets its station type, activity and handler before createView, and is added
        // to the UI manager only after setupView and initialize.
        layer.addView(player.createView(layer));
        player.setupView();
        player.initialize();
        activity.getUiManager().addPlayer(player.getCategory(), player);
        // Marks the overlay as present so later calls return early.
        activity.setCarModeShown(true);
    }
}
