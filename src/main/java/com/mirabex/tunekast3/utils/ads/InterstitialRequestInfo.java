package com.mirabex.tunekast3.utils.ads;

import java.util.Map;

/**
 * What one interstitial request asks for: the request key, the targeting parameters and the
 * AdMarvel partner and site ids. Fields are public so a test model can change them in place.
 */
public class InterstitialRequestInfo {

    public String key;
    public Map<String, Object> targetParams;
    public String partnerId;
    public String siteId;

    public InterstitialRequestInfo(String key, Map<String, Object> targetParams, String partnerId, String siteId) {
        // The caller's map is kept as given, not copied, so later changes to it show here.
        this.key = key;
        this.targetParams = targetParams;
        this.partnerId = partnerId;
        this.siteId = siteId;
    }
}
