/*
 * Relays AdColony native ad view callbacks to an AdMarvel mediation listener, for both banner and
 * native requests. The constructor used fixes mIsNativeAdRequest, and onRequestFilled branches on
 * it. A banner fill wraps the view, and its engagement button when present, in a vertical
 * LinearLayout passed to onReceiveAd. A native fill copies the view's assets into a map pushed to
 * the AdMarvelNativeAd, reports that ad and stores the view on the adapter. The other callbacks
 * turn clicks, close, open, mute and video start/finish into matching listener calls, each guarded
 * by a null-listener check, and the AdMarvel ads are held only through weak references.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyNativeAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.admarvel.android.ads.nativeads.AdMarvelNativeVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * AdColony native ad view listener, used for banner and native ad requests.
 */
public class InternalAdColonyNativeAdListener extends AdColonyNativeAdViewListener {

	/**
	 * May be null; every callback checks it and only logs when it is missing.
	 */
	private final AdMarvelAdapterListener adMarvelAdapterListener;

	/**
	 * True only when built through the native-ad constructor; onRequestFilled uses it to choose
	 * between the layout path and the native parse path.
	 */
	private final boolean mIsNativeAdRequest;
	/**
	 * Supplies the mute and volume settings applied on fill, and receives the filled view for
	 * native requests.
	 */
	private final AdMarvelAdColonyAdapter mAdcolonyAdapter;
	private Context mContext;
	/**
	 * Exactly one of these two references is set per instance, and the other stays null;
	 * onLeftApplication and updateAndParseNativeAd check for that null.
	 */
	private WeakReference<AdMarvelAd> mAdmarvelAdReference;
	private WeakReference<AdMarvelNativeAd> mAdmarvelNativeAdReference;

	/**
	 * Constructor for setting banner fields.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener mediationAdapterListener,
			AdMarvelAdColonyAdapter adcolonyAdapter,
			Context context, AdMarvelAd adMarvelAd) {

		// Banner constructor: leaves the native-ad reference null, so updateAndParseNativeAd would
		// return false for this instance.
		this.adMarvelAdapterListener = mediationAdapterListener;
		this.mIsNativeAdRequest = false;
		this.mAdcolonyAdapter = adcolonyAdapter;
		this.mContext = context;
		this.mAdmarvelAdReference = new WeakReference<AdMarvelAd>(adMarvelAd);
	}

	/**
	 * Native constructor: leaves the banner ad reference null, so onLeftApplication fires no pixel
	 * for native requests.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelAdColonyAdapter adMarvelAdColonyAdapter,
			AdMarvelNativeAd adMarvelNativeAd, Context context) {

		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.mIsNativeAdRequest = true;
		this.mAdcolonyAdapter = adMarvelAdColonyAdapter;
		this.mAdmarvelNativeAdReference = new WeakReference<AdMarvelNativeAd>(
				adMarvelNativeAd);
		this.mContext = context;

	}

	@Override
	public void onClicked(AdColonyNativeAdView ad) {
		String log = "Adcolony adapter : onClicked";

		if (adMarvelAdapterListener != null) {
			// The click is reported with an empty string argument.
			adMarvelAdapterListener.onClickAd("");
		} else {
			log += " .. No listener Found";
		}
		Logging.log(log);

	}

	@Override
	public void onClosed(AdColonyNativeAdView ad) {

		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onClosed ");
			adMarvelAdapterListener.onClose();
		} else {
			Logging.log("AdColony Adapter : onClosed - no listener found");
		}
	}

	/**
	 * In-app purchase events are ignored.
	 */
	@Override
	public void onIAPEvent(AdColonyNativeAdView ad, String produtIdentifier,
			int quantity) {
	}

	@Override
	public void onLeftApplication(AdColonyNativeAdView ad) {
		Logging.log("Adcolony adapter : onLeftApplication");
		// Only banner instances hold this reference; if the ad was already collected, no "open"
		// pixel is fired.
		if (mAdmarvelAdReference != null) {
			if (mAdmarvelAdReference.get() != null && mContext != null) {
				mAdmarvelAdReference.get().firePixelOfCustomAdEvents("open",
						mContext, null);
			}
		}
	}

	@Override
	public void onRequestFilled(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onRequestFilled");
			if (mAdcolonyAdapter != null) {
				// Compared case-insensitively, so "TRUE" also mutes; any other value leaves audio
				// unchanged.
				if (mAdcolonyAdapter.mute != null
						&& "true"
								.equalsIgnoreCase(mAdcolonyAdapter.mute)) {
					ad.setMuted(true);
				}
				if (mAdcolonyAdapter.volume != null
						&& mAdcolonyAdapter.volume.length() > 0) {
					// A string such as "0.5" is parsed as a double and narrowed to 0.5f; an
					// unparseable value throws and is ignored, leaving the volume unchanged.
					try {
						ad.setVolume((float)Double.parseDouble(mAdcolonyAdapter.volume));
					} catch (Exception e) {
					}
				}
			}
			if (!mIsNativeAdRequest) {
				// Container is built from the stored context; the ad view goes first and the
				// engagement button stacks below it.
				LinearLayout adView = new LinearLayout(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(layoutParams);
				adView.setOrientation(LinearLayout.VERTICAL);
				adView.addView(ad);
				if (ad.isEngagementEnabled()) {
					if (ad.getEngagementButton() != null)
						adView.addView(ad.getEngagementButton());
				}
				adMarvelAdapterListener.onReceiveAd(adView);
			} else {
				// The ad is reported only if parsing succeeded; on false neither onReceiveNativeAd
				// nor onFailedToReceiveAd is called.
				if (updateAndParseNativeAd(ad)) {
					adMarvelAdapterListener
							.onReceiveNativeAd(mAdmarvelNativeAdReference
									.get());
					if (mAdcolonyAdapter != null) {
						// The filled view is handed to the adapter only after the listener has
						// received the native ad.
						mAdcolonyAdapter.nativeAdView = ad;
					}
				}
			}
		} else {
			Logging.log("AdColony Adapter : onRequestFilled - no listener found");
		}
	}

	@Override
	public void onRequestNotFilled(AdColonyZone zone) {
		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onRequestNotFilled ");
			// No fill is reported as code 205, with the reason text that AdMarvelUtils supplies
			// for that code.
			adMarvelAdapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
		} else {
			Logging.log("AdColony Adapter : onRequestNotFilled - no listener found");
		}
	}

	@Override
	public void onMuted(AdColonyNativeAdView ad) {

		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onMuted ");
			// Muting maps to an audio-stop event; onUnmuted maps to audio start.
			adMarvelAdapterListener.onAudioStop();
		} else {
			Logging.log("AdColony Adapter : onMuted - no listener found");
		}
	}

	@Override
	public void onNativeVideoFinished(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onNativeVideoFinished");
			adMarvelAdapterListener
					.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.COMPLETE,
							null);
		} else {
			Logging.log("AdColony Adapter : onNativeVideoFinished - no listener found");
		}
	}

	@Override
	public void onNativeVideoStarted(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onNativeVideoStarted");
			adMarvelAdapterListener
					.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.START,
							null);
		} else {
			Logging.log("AdColony Adapter : onNativeVideoStarted - no listener found");
		}
	}

	@Override
	public void onOpened(AdColonyNativeAdView ad) {

		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onOpened ");
			adMarvelAdapterListener.onExpand();
		} else {
			Logging.log("AdColony Adapter : onOpened - no listener found");
		}
	}

	@Override
	public void onUnmuted(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			Logging.log("AdColony Adapter : onUnmuted ");
			adMarvelAdapterListener.onAudioStart();
		} else {
			Logging.log("AdColony Adapter : onUnmuted - no listener found");
		}
	}

	/**
	 * Builds a key-to-value map from the AdColony view and pushes it through
	 * updateNativeAdFromAdapter. It returns true only once that call completes; a missing or
	 * collected native ad, a null view or any exception returns false.
	 */
	private boolean updateAndParseNativeAd(AdColonyNativeAdView adView) {
		try {
			HashMap<String, Object> nativeAdMap = new HashMap<String, Object>();

			if (mAdmarvelNativeAdReference == null
					|| mAdmarvelNativeAdReference.get() == null
					|| adView == null) {
				return false;
			}

			if (adView != null) {
				// The AdColony view is wrapped as the native video view and is always added under
				// "nativeVideoView".
				AdMarvelNativeVideoView mNativeVideoView = new AdMarvelNativeVideoView(
						mContext, mAdmarvelNativeAdReference.get());
				mNativeVideoView.setNativeVideoView(adView);
				nativeAdMap.put("nativeVideoView", mNativeVideoView);
			}
			// Null or empty strings are skipped, so the key is absent rather than set to an empty
			// value.
			if (adView.getTitle() != null && adView.getTitle().length() > 0) {
				nativeAdMap.put("displayName", adView.getTitle());
			}
			if (adView.getDescription() != null
					&& adView.getDescription().length() > 0) {
				nativeAdMap.put("shortMessage", adView.getDescription());
			}
			if (adView.getIcon() != null
					&& adView.getIcon().getDrawable() != null) {
				AdMarvelNativeImage icon = new AdMarvelNativeImage();
				icon.setDrawableResource(adView.getIcon().getDrawable());
				nativeAdMap.put("icon", icon);
			}
			// The advertiser name is sent as string metadata under "appPublisherName", nested
			// inside the "metadatas" entry.
			if (adView.getAdvertiserName() != null
					&& adView.getAdvertiserName().length() > 0) {
				String advertiserName = adView.getAdvertiserName();
				try {
					AdMarvelNativeMetadata appPublisherName = new AdMarvelNativeMetadata();
					appPublisherName.setType("string");
					appPublisherName.setValue(advertiserName);
					Map<String, AdMarvelNativeMetadata> metaData = new HashMap<String, AdMarvelNativeMetadata>();
					metaData.put("appPublisherName", appPublisherName);
					nativeAdMap.put("metadatas", metaData);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// A CTA is added only when engagement is enabled and the button exists; a failure here
			// drops only the "cta" entry.
			if (adView.isEngagementEnabled()
					&& adView.getEngagementButton() != null) {
				try {
					AdMarvelNativeCta adnCta = new AdMarvelNativeCta();
					adnCta.setCtaButton(adView.getEngagementButton());
					nativeAdMap.put("cta", adnCta);
				} catch (Exception e) {

				}
			}
			mAdmarvelNativeAdReference.get().updateNativeAdFromAdapter(
					nativeAdMap);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
