/*
 * Relays Millennial SDK native ad events to an AdMarvel adapter listener and, on load, copies the
 * ad's assets into the AdMarvelNativeAd. onLoaded runs parseAndUpdateNativeAd, which maps title,
 * body, images, call to action and metadata into a map for updateNativeAdFromAdapter. Its boolean
 * result picks onReceiveNativeAd or onFailedToReceiveAd. Leaving the application is what reports
 * the click and fires the "open" pixel, while clicks and expiry only log.
 */
package com.admarvel.android.admarvelmillennialadapter;

import android.graphics.drawable.BitmapDrawable;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.millennialmedia.NativeAd;

import java.util.HashMap;
import java.util.Map;

/**
 * @class MillennialNativeAdListener
 * @brief This is listener class which overrides native ad listeners offered by
 *        Millennial SDK.
 */
public class MillennialNativeAdListener implements NativeAd.NativeListener {

	/**
	 * Both may be null; callbacks check them before use.
	 */
	final AdMarvelAdapterListener adMarvelAdapterListener;
	final AdMarvelNativeAd adMarvelNativeAd;

	public MillennialNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelNativeAd adMarvelNativeAd) {
		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.adMarvelNativeAd = adMarvelNativeAd;
	}

	@Override
	public void onAdLeftApplication(NativeAd nativeAd) {

		Logging.log("Millennial SDK Adapter - onAdLeftApplication  ");

		// The click is reported here instead of in onClicked, and again with an empty string
		// argument.
		String log = "Millennial SDK : onAdLeftApplication";

		if (adMarvelAdapterListener != null) {
			adMarvelAdapterListener.onClickAd("");
		} else {
			log += " .. No listener Found";
		}
		Logging.log(log);
		
		// The pixel is fired with the native ad's own context.
		if (adMarvelNativeAd != null)
			adMarvelNativeAd.firePixelOfCustomAdEvents("open", adMarvelNativeAd.getmContext(), null);

	}

	@Override
	public void onClicked(NativeAd nativeAd, NativeAd.ComponentName componentName, int index) {
		// Only logs; clicks reach the listener through onAdLeftApplication.
		Logging.log("Millennial SDK : onClicked");
	}

	@Override
	public void onExpired(NativeAd nativeAd) {
		Logging.log("Millennial SDK Adapter - onExpired  ");
	}

	@Override
	public void onLoadFailed(NativeAd nativeAd,
			NativeAd.NativeErrorStatus nativeErrorStatus) {

		// Any load failure is reported as code 205, whatever the SDK status; the status is used
		// only for its log description.
		if (adMarvelAdapterListener != null) {
			adMarvelAdapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
			Logging.log("Millennial SDK Adapter - onLoadFailed - "
					+ nativeErrorStatus.getDescription());
		} else {
			Logging.log("Millennial SDK Adapter - onLoadFailed...no listener found  "
					+ nativeErrorStatus.getDescription());
		}

	}

	@Override
	public void onLoaded(NativeAd nativeAd) {

		// Parsing runs before the listener check, so the native ad is updated even when no
		// listener is set.
		boolean isAdAvilable = parseAndUpdateNativeAd(nativeAd);

		if (isAdAvilable && adMarvelAdapterListener != null) {
			Logging.log("Millennial SDK Adapter - onLoaded  ");
			adMarvelAdapterListener.onReceiveNativeAd(adMarvelNativeAd);
		} else if (!isAdAvilable && adMarvelAdapterListener != null) {
			Logging.log("Millennial SDK Adapter - onLoaded - ad loading failed ");
			adMarvelAdapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
		} else {
			Logging.log("Millennial SDK Adapter - onLoaded ...no listener found ");
		}
	}

	/**
	 * @brief Parse the native ad from native ad instance and updates the ad
	 *        listener.
	 * @param nativeAd
	 *            Instance of {@link NativeAd}.
	 */
	private boolean parseAndUpdateNativeAd(NativeAd nativeAd) {

		try {
			// An ad that is not ready yields false, which onLoaded reports as a failure.
			if (!nativeAd.isReady()) {
				return false;
			}

			Map<String, Object> nativeAdMap = new HashMap<String, Object>();

			// Set by the disclaimer or rating step, so "metadatas" is added only when at least one
			// entry exists.
			boolean isMetadataAdded = false;

			if (adMarvelNativeAd == null || nativeAd == null) {
				return true;
			}
			Map<String, AdMarvelNativeMetadata> metaData = new HashMap<String, AdMarvelNativeMetadata>();

			// The title becomes "displayName" and the body becomes "fullMessage", each through
			// getText().toString().
			if (nativeAd.getTitle() != null) {
				String displayName = nativeAd.getTitle().getText().toString();
				nativeAdMap.put("displayName",
						displayName);
			}
			if (nativeAd.getBody() != null) {
				String fullmessage = nativeAd.getBody().getText().toString();
				nativeAdMap.put("fullMessage",
						fullmessage);
			}
			if (nativeAd.getMainImage() != null) {
				AdMarvelNativeImage image = new AdMarvelNativeImage();
				// A drawable that is not a BitmapDrawable throws ClassCastException here; the
				// outer catch then returns false and the whole ad fails.
				BitmapDrawable bmpDrawabe = (BitmapDrawable) nativeAd
						.getMainImage().getDrawable();
				image.setBitmap(bmpDrawabe.getBitmap());
				// The main image is wrapped in a one-element array, while the icon below is stored
				// bare.
				Object[] campaignImage = new Object[] { image };
				nativeAdMap.put(
						"campaignImage",
						campaignImage);
			}
			if (nativeAd.getIconImage() != null) {
				AdMarvelNativeImage icon = new AdMarvelNativeImage();
				BitmapDrawable iconDrawabe = (BitmapDrawable) nativeAd
						.getIconImage().getDrawable();
				icon.setBitmap(iconDrawabe.getBitmap());
				nativeAdMap.put("icon",
						icon);
			}
			// A CTA needs both the button and the URL; an exception inside drops only the "cta"
			// entry.
			if (nativeAd.getCallToActionButton() != null && nativeAd.getCallToActionUrl() != null) {
				try {
				String ctaTitle = nativeAd.getCallToActionButton().getText().toString();
				String ctaClickUrl = nativeAd.getCallToActionUrl();
				AdMarvelNativeCta adnCta = new AdMarvelNativeCta();
				adnCta.setTitle(ctaTitle);
				adnCta.setClickUrl(ctaClickUrl);
				nativeAdMap.put("cta",
						adnCta);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The disclaimer text is stored as string metadata under "availabilityString"; the
			// rating below goes under "mmRating" in the same way.
			if (nativeAd.getDisclaimer() != null) {
				try {
					String disclaimer = nativeAd.getDisclaimer()
							.getText().toString();
					AdMarvelNativeMetadata availabilityString = new AdMarvelNativeMetadata();
					availabilityString.setType("string");
					availabilityString.setValue(disclaimer);
					metaData.put("availabilityString",
							availabilityString);
					isMetadataAdded = true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (nativeAd.getRating() != null) {
				try {
					String mmRating = nativeAd.getRating()
							.getText().toString();
					AdMarvelNativeMetadata mmRatingObj = new AdMarvelNativeMetadata();
					mmRatingObj.setType("string");
					mmRatingObj.setValue(mmRating);
					metaData.put("mmRating",
							mmRatingObj);
					isMetadataAdded = true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			if (isMetadataAdded) {
				nativeAdMap.put("metadatas", metaData);
			}
			// True is returned only after the update call completes without throwing.
			adMarvelNativeAd.updateNativeAdFromAdapter(nativeAdMap);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

}
