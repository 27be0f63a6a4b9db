// Stand-in for the AdMarvel SDK: interstitials that, with no ad network here, are a plain "Ad" screen (AdMarvelActivity).
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

/**
 * requestNewInterstitialAd answers on the main thread: without partner or site id it fails with
 * SITE_ID_OR_PARTNER_ID_NOT_PRESENT, otherwise an ad becomes available. displayInterstitial opens
 * AdMarvelActivity, which reports itself launched and reports the close when the user dismisses it.
 */
public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onRequestInterstitialAd(AdMarvelInterstitialAds ads);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, AdMarvelAd ad);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk, AdMarvelInterstitialAds ads, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads);

		void onInterstitialDisplayed(AdMarvelInterstitialAds ads);

		void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds ads);

		void onCloseInterstitialAd(AdMarvelInterstitialAds ads);
	}

	/** The interstitial AdMarvelActivity is showing; one at a time. */
	static AdMarvelInterstitialAds displayed;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	AdMarvelInterstitialAdListener listener;
	private AdMarvelAd availableAd;

	/** The colours style the SDK's own interstitial chrome, which the stand-in does not draw. */
	public AdMarvelInterstitialAds(Activity activity, int backgroundColor, int borderColor, int textColor, int highlightColor) {
	}

	public void setListener(AdMarvelInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void requestNewInterstitialAd(Activity activity, Map<String, Object> targetParams, String partnerId, String siteId) {
		final AdMarvelInterstitialAdListener target = listener;
		if (target != null) {
			target.onRequestInterstitialAd(this);
		}
		final boolean missingIds = TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId);
		mainHandler.post(() -> {
			if (missingIds) {
				if (target != null) {
					AdMarvelUtils.ErrorReason reason = AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT;
					target.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this, reason.code, reason);
				}
				return;
			}
			availableAd = new AdMarvelAd();
			if (target != null) {
				target.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this, availableAd);
			}
		});
	}

	public boolean isInterstitialAdAvailable() {
		return availableAd != null;
	}

	/** Opens the ad screen for the ad this object received; false for any other ad. */
	public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdk, AdMarvelAd ad) {
		if (ad == null || ad != availableAd) {
			return false;
		}
		availableAd = null;
		displayed = this;
		activity.startActivity(new Intent(activity, AdMarvelActivity.class));
		return true;
	}
}
