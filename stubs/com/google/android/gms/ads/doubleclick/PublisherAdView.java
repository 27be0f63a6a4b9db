// Stand-in for Google Mobile Ads (DoubleClick): a banner view that, with no ad network here, shows a plain "Ad" placeholder.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * loadAd answers on the main thread through the listener set: without an ad unit id it fails with
 * ERROR_CODE_INVALID_REQUEST, otherwise it shows the placeholder at the first size set and reports
 * it loaded.
 */
public class PublisherAdView extends FrameLayout {
	static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private String adUnitId;
	private AdSize size = AdSize.BANNER;
	private boolean loading;
	private boolean destroyed;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSizes(AdSize... sizes) {
		// Only the first size is used here; the real view may fill any of the sizes given.
		size = sizes[0];
	}

	public boolean isLoading() {
		return loading;
	}

	public void loadAd(PublisherAdRequest request) {
		loading = true;
		mainHandler.post(() -> {
			loading = false;
			if (destroyed) {
				return;
			}
			if (TextUtils.isEmpty(adUnitId)) {
				if (adListener != null) {
					adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
				}
				return;
			}
			removeAllViews();
			addView(placeholder(getContext()), new LayoutParams(dp(size.getWidth()), dp(size.getHeight()), Gravity.CENTER));
			if (adListener != null) {
				adListener.onAdLoaded();
			}
		});
	}

	/** Drops the placeholder; a load still pending then answers nothing. */
	public void destroy() {
		destroyed = true;
		removeAllViews();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/** The solid grey "Ad" block shown for every loaded ad. */
	static TextView placeholder(Context context) {
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.GRAY);
		return view;
	}
}
