// Stand-in for the AdMarvel SDK: a native ad, which a mediation adapter fills from a map of its parts; with no ad network here none is made.
package com.admarvel.android.ads.nativeads;

import android.content.Context;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelNativeAd {

	public Context getmContext() {
		return null;
	}

	public void updateNativeAdFromAdapter(Map<String, Object> adapterParts) {
	}

	public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
		Logging.log("AdMarvel stand-in: native pixel \"" + event + "\" not sent (no network)");
	}
}
