/*
 * Describes one banner ad request served through an AdMarvelView: it carries the view to fill, the
 * targeting parameter map, the partner and site identifiers and the listener for view events, on
 * top of the image name and interstitial passed to the base request. Two requests count as the
 * same banner only when they hold the identical view instance. The string form pulls the "ak"
 * entry out of the parameter map for logging.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelView;

import java.util.Map;

public class AdMarvelBannerRequest extends AdBannerRequest {

    private AdMarvelView adMarvelView;
    private Map<String, Object> adParameters;
    private String partnerId;
    private String siteId;
    private AdMarvelView.AdMarvelViewListener listener;

    /**
     * Defaults to false; the constructor never sets it, only the setter does.
     */
    private boolean enableAutoScaling;

    /**
     * Also defaults to false until the setter is called.
     */
    private boolean enableFitToScreenForTablets;


    /**
     * Both scaling flags are left false here, so callers that need them must call the setters
     * after construction.
     */
    public AdMarvelBannerRequest(String imageName, Map<String, Object> adParameters, String partnerId, String siteId, WithInterstitialRequest interstitial, AdMarvelView.AdMarvelViewListener listener, AdMarvelView adMarvelView) {
        super(imageName, interstitial);
        this.adParameters = adParameters;
        this.partnerId = partnerId;
        this.siteId = siteId;
        this.listener = listener;
        this.adMarvelView = adMarvelView;
    }

    public AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    public void setAdMarvelView(AdMarvelView adMarvelView) {
        this.adMarvelView = adMarvelView;
    }

    public Map<String, Object> getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(Map<String, Object> adParameters) {
        this.adParameters = adParameters;
    }

    public boolean isEnableAutoScaling() {
        return enableAutoScaling;
    }

    public void setEnableAutoScaling(boolean enableAutoScaling) {
        this.enableAutoScaling = enableAutoScaling;
    }

    public boolean isEnableFitToScreenForTablets() {
        return enableFitToScreenForTablets;
    }

    public void setEnableFitToScreenForTablets(boolean enableFitToScreenForTablets) {
        this.enableFitToScreenForTablets = enableFitToScreenForTablets;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public AdMarvelView.AdMarvelViewListener getListener() {
        return listener;
    }

    public void setListener(AdMarvelView.AdMarvelViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSameAdBanner(AdBannerRequest other) {
        // Any other request type, including a DoubleClickBannerRequest, never matches, so a banner
        // from another ad network is always treated as different.
        if (other == null || (!(other instanceof AdMarvelBannerRequest))) {
            return false;
        }
        // Reference comparison: two requests with equal parameters but different views are
        // different banners, and two requests whose views are both null match each other.
        boolean sameObject = ((AdMarvelBannerRequest) other).adMarvelView == adMarvelView;
        return sameObject;
    }

    @Override
    public String toString() {

        String adSync;
        if (adParameters != null) {
            // The "ak" entry is the ad sync id that AdSyncController writes into target
            // parameters; a missing key and a missing map are reported with different
            // placeholders.
            adSync = (String) adParameters.get("ak");
            if (adSync == null) {
                adSync = "<no adSync>";
            }
        } else {
            adSync = "<no adParameters>";
        }
        return super.toString() + ", adSync: " + adSync + ", site=" + siteId + ", partner=" + partnerId + ", params = " + getAdParameters();
    }

}
