// Stand-in for the AdMarvel SDK: the callbacks a mediation adapter reports to.
package com.admarvel.android.ads.internal.mediation;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import java.util.Map;

public interface AdMarvelAdapterListener {
	void onReceiveAd(View adView);

	void onReceiveNativeAd(AdMarvelNativeAd nativeAd);

	void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason);

	void onClickAd(String clickUrl);

	void onClose();

	void onExpand();

	void onAudioStart();

	void onAudioStop();

	void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params);
}
