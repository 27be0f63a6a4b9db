// Stand-in for the AdMarvel SDK: a native ad, filled in by a mediation adapter from a map of its parts.
package com.admarvel.android.ads.nativeads;

import android.content.Context;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelNativeAd {

	private final Context context;
	private final Map<String, Object> parts = new HashMap<String, Object>();

	public AdMarvelNativeAd(Context context) {
		this.context = context;
	}

	public Context getmContext() {
		return context;
	}

	/** Takes the adapter's parts ("displayName", "icon", "cta", "metadatas", ...), replacing earlier ones of the same key. */
	public void updateNativeAdFromAdapter(Map<String, Object> adapterParts) {
		parts.putAll(adapterParts);
	}

	public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
		Logging.log("AdMarvel stand-in: native pixel \"" + event + "\" not sent (no network)");
	}
}
