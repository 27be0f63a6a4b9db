// Stand-in for Google Mobile Ads (DoubleClick): an interstitial that, with no ad network here, is a full-screen "Ad" placeholder dialog.
package com.google.android.gms.ads.doubleclick;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * loadAd answers on the main thread: without an ad unit id it fails with
 * ERROR_CODE_INVALID_REQUEST, otherwise the ad is loaded. show opens the placeholder (onAdOpened);
 * a tap or back closes it (onAdClosed).
 */
public class PublisherInterstitialAd {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private AdListener adListener;
	private String adUnitId;
	private boolean loaded;

	public PublisherInterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The request is ignored in this stub; the real interstitial sends its targeting with the
	 * load.
	 */
	public void loadAd(PublisherAdRequest request) {
		mainHandler.post(() -> {
			loaded = !TextUtils.isEmpty(adUnitId);
			if (adListener == null) {
				return;
			}
			if (loaded) {
				adListener.onAdLoaded();
			} else {
				adListener.onAdFailedToLoad(PublisherAdView.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View placeholder = PublisherAdView.placeholder(context);
		placeholder.setOnClickListener(v -> dialog.dismiss());
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(d -> {
			if (adListener != null) {
				adListener.onAdClosed();
			}
		});
		dialog.show();
		if (adListener != null) {
			adListener.onAdOpened();
		}
	}
}
