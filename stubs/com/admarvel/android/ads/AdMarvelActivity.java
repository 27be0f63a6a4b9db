// Stand-in for the AdMarvel SDK: the full-screen interstitial screen, showing a plain "Ad" placeholder.
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** Tapping the placeholder or pressing back closes the ad and tells the interstitial's listener. */
public class AdMarvelActivity extends Activity {

	private AdMarvelInterstitialAds ads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ads = AdMarvelInterstitialAds.displayed;
		View placeholder = AdMarvelView.placeholder(this);
		placeholder.setOnClickListener(v -> close());
		setContentView(placeholder);
		if (ads != null && ads.listener != null) {
			ads.listener.onAdmarvelActivityLaunched(this, ads);
			ads.listener.onInterstitialDisplayed(ads);
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		if (ads != null && ads.listener != null) {
			ads.listener.onCloseInterstitialAd(ads);
		}
		if (AdMarvelInterstitialAds.displayed == ads) {
			AdMarvelInterstitialAds.displayed = null;
		}
		ads = null;
		finish();
	}
}
