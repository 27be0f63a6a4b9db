// Stand-in for the AdColony SDK: the callbacks of a native ad view; all but the fill results are optional.
package com.adcolony.sdk;

public abstract class AdColonyNativeAdViewListener {

	public abstract void onRequestFilled(AdColonyNativeAdView ad);

	public abstract void onRequestNotFilled(AdColonyZone zone);

	public void onOpened(AdColonyNativeAdView ad) {
	}

	public void onClosed(AdColonyNativeAdView ad) {
	}

	public void onClicked(AdColonyNativeAdView ad) {
	}

	public void onLeftApplication(AdColonyNativeAdView ad) {
	}

	public void onIAPEvent(AdColonyNativeAdView ad, String productId, int quantity) {
	}

	public void onMuted(AdColonyNativeAdView ad) {
	}

	public void onUnmuted(AdColonyNativeAdView ad) {
	}

	public void onNativeVideoStarted(AdColonyNativeAdView ad) {
	}

	public void onNativeVideoFinished(AdColonyNativeAdView ad) {
	}
}
