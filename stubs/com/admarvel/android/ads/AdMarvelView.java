// Stand-in for the AdMarvel SDK: a banner view that, with no ad network here, fills itself with a plain "Ad" placeholder.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * requestNewAd answers on the main thread through the listener set: a request without partner or
 * site id fails with SITE_ID_OR_PARTNER_ID_NOT_PRESENT, any other shows the placeholder and reports
 * it received. Display settings are accepted and have no effect.
 */
public class AdMarvelView extends FrameLayout {

	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView adView);

		void onReceiveAd(AdMarvelView adView);

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onExpand(AdMarvelView adView);

		void onClose(AdMarvelView adView);

		void onClickAd(AdMarvelView adView, String clickUrl);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;

	public AdMarvelView(Context context, int adSize) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		final AdMarvelViewListener target = listener;
		if (target != null) {
			target.onRequestAd(this);
		}
		final boolean missingIds = TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId);
		mainHandler.post(() -> {
			if (missingIds) {
				if (target != null) {
					AdMarvelUtils.ErrorReason reason = AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT;
					target.onFailedToReceiveAd(this, reason.code, reason);
				}
				return;
			}
			removeAllViews();
			addView(placeholder(getContext()), new LayoutParams(dp(320), dp(50), Gravity.CENTER));
			if (target != null) {
				target.onReceiveAd(this);
			}
		});
	}

	public void setAdMarvelBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setEnableFitToScreenForTablets(boolean enable) {
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void allowAdsToExpandOrOpenWithoutClick(boolean allow) {
	}

	public void notifyAddedToListView() {
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void start(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void destroy() {
		listener = null;
		removeAllViews();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/** The solid grey "Ad" block shown for every received ad. */
	static TextView placeholder(Context context) {
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.GRAY);
		return view;
	}
}
