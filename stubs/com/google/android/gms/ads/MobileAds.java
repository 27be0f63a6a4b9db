// Stand-in for Google Mobile Ads: start-up, which has nothing to set up here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * Does nothing in this stub, unlike the real SDK, which starts up with the given application
	 * id.
	 */
	public static void initialize(Context context, String applicationId) {
	}
}
