// Stand-in for AdMarvel's AdColony adapter class: only the settings and the filled view its listener (InternalAdColonyNativeAdListener) uses.
package com.admarvel.android.admarveladcolonyadapter;

import com.adcolony.sdk.AdColonyNativeAdView;

public class AdMarvelAdColonyAdapter {
	/** "true" (any case) mutes the filled ad. */
	String mute;
	/** Volume as text, e.g. "0.5". */
	String volume;
	/** The native ad view the listener delivered last. */
	AdColonyNativeAdView nativeAdView;
}
