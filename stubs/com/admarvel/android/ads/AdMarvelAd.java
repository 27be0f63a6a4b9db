// Stand-in for the AdMarvel SDK: a received ad; without a network no tracking pixel is fired.
package com.admarvel.android.ads;

import android.content.Context;

import com.admarvel.android.ads.internal.util.Logging;

public class AdMarvelAd {

	public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
		Logging.log("AdMarvel stand-in: pixel \"" + event + "\" not sent (no network)");
	}
}
