// Stand-in for the AdMarvel SDK: one typed metadata value of a native ad; with no ad network here nothing shows it.
package com.admarvel.android.ads.nativeads;

public class AdMarvelNativeMetadata {

	public void setType(String type) {
	}

	public void setValue(String value) {
	}
}
