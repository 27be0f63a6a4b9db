// Stand-in for the AdMarvel SDK: a native ad's call to action; with no ad network here nothing shows it.
package com.admarvel.android.ads.nativeads;

import android.view.View;

public class AdMarvelNativeCta {

	public void setTitle(String title) {
	}

	public void setClickUrl(String clickUrl) {
	}

	public void setCtaButton(View ctaButton) {
	}
}
