// Stand-in for the AdMarvel SDK: its internal logger, writing to logcat.
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class Logging {
	public static volatile boolean enabled = true;

	public static void log(String message) {
		if (enabled) {
			Log.d("AdMarvel", message);
		}
	}
}
