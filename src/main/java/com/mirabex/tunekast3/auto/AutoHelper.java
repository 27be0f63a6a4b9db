package com.mirabex.tunekast3.auto;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Tells whether the app runs in car mode: the device's UI mode is "car" or an Android Auto head
 * unit is connected to the app's media browser (AndroidAutoConnectedReceiver reports that).
 */
@Singleton
public class AutoHelper {

	private static volatile boolean connectedToCar = false;

	@Inject
	public AutoHelper(Context context) {
		LogFactory.get().i(AutoHelper.class, "Car mode at start: " + isCarMode(context));
	}

	public static void setConnectedToCar(boolean connected) {
		LogFactory.get().i(AutoHelper.class, "Android Auto connected: " + connected);
		connectedToCar = connected;
	}

	public static boolean isCarMode(Context context) {
		if (connectedToCar) {
			return true;
		}
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	public static CustomToast.CarModeInformationProvider getCarModeInformationProvider() {
		return new CustomToast.CarModeInformationProvider() {
			@Override
			public boolean isCarMode(Context context) {
				return AutoHelper.isCarMode(context);
			}
		};
	}
}
