// Stand-in for the AdMarvel SDK: the banner size constant the app passes to AdMarvelView.
package com.admarvel.android.ads;

public class AdSize {
	/** Banner height follows the ad. */
	public static final int HEIGHT_AUTO = -2;
}
