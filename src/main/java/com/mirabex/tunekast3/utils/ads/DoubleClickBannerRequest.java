/*
 * Describes one banner request for a Google PublisherAdView, holding the view, the targeting
 * parameter map, the ad unit id and an AdListener alongside the base request's image name and
 * interstitial. Requests match only when they hold the very same view instance, and toString
 * reports the "ak" ad sync entry from the parameters for logging.
 */
package com.mirabex.tunekast3.utils.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Map;

public class DoubleClickBannerRequest extends AdBannerRequest {
    private PublisherAdView adView;

    public Map<String, Object> getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(Map<String, Object> adParameters) {
        this.adParameters = adParameters;
    }

    private Map<String, Object> adParameters;

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    private String unitId;

    public AdListener getListener() {
        return listener;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    private AdListener listener;

    public DoubleClickBannerRequest(String imageName, Map<String, Object> adParameters, String unitId, WithInterstitialRequest interstitial, AdListener listener, PublisherAdView adView) {
        super(imageName, interstitial);
        this.unitId = unitId;
        this.listener = listener;
        this.adView = adView;
        this.adParameters = adParameters;
    }

    public PublisherAdView getAdView() {
        return adView;
    }

    public void setAdView(PublisherAdView adView) {
        this.adView = adView;
    }

    @Override
    public boolean isSameAdBanner(AdBannerRequest other) {
        // A request of any other subclass, including an AdMarvelBannerRequest, never matches.
        if (other == null || (!(other instanceof DoubleClickBannerRequest))) {
            return false;
        }
        // Identity, not equality: the same unit id and parameters on a different view still count
        // as a different banner, while two null views match.
        boolean sameObject = ((DoubleClickBannerRequest) other).adView == adView;
        return sameObject;
    }

    @Override
    public String toString() {
        String adSync;
        if (adParameters != null) {
            // Same "ak" lookup as the AdMarvel request; a missing key and a missing map print
            // different placeholders.
            adSync = (String) adParameters.get("ak");
            if (adSync == null) {
                adSync = "<no adSync>";
            }
        } else {
            adSync = "<no adParameters>";
        }
        return super.toString() + ", adSync: " + adSync + ", unitId=" + unitId + ", params = " + getAdParameters();
    }
}
