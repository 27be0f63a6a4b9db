// Stand-in for the AdMarvel SDK: a native ad's call to action.
package com.admarvel.android.ads.nativeads;

import android.view.View;

public class AdMarvelNativeCta {
	private String title;
	private String clickUrl;
	private View ctaButton;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public void setCtaButton(View ctaButton) {
		this.ctaButton = ctaButton;
	}
}
