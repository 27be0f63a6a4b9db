/*
 * Polls ad-sync data. The URL comes from preferences, the interval from the last result or
 * preferences, and the fetch goes through MirabexHttpUtils with the handler wrapper. There is no
 * additional content to load. Logging happens only while testingHelper reports debugging.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.axhive.logging.LogFactory;

/**
 * ModelAdapter for AdSync
 */
public class InterstitialAdSyncModelAdapter implements ModelAdapter<AdSyncData> {


    private MirabexHttpUtils mirabexHttpUtils;
    private HandlerWrapper handlerWrapper;
    private AdSyncPreferences adSyncPreferences;
    private TestingHelper testingHelper;

    public InterstitialAdSyncModelAdapter(MirabexHttpUtils mirabexHttpUtils,
                                          HandlerWrapper handlerWrapper,
                                          AdSyncPreferences adSyncPreferences,
                                          TestingHelper testingHelper) {
        this.mirabexHttpUtils = mirabexHttpUtils;
        this.handlerWrapper = handlerWrapper;
        this.adSyncPreferences = adSyncPreferences;
        this.testingHelper = testingHelper;
    }

    @Override
    public void loadAdditionalContent(AdSyncData data, int reason, Runnable callback) {
        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "ModelAdapter : load additional contrnt, SyncId = " + data);
        }
        // There is nothing extra to fetch, so the callback runs at once on the calling thread.
        callback.run();
    }

    @Override
    public void load(String url, int reason, final DataCallback<AdSyncData> callback) {
        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "ModelAdapter : load url=" + url);
        }
        mirabexHttpUtils.getAdSync(url,handlerWrapper, callback);
    }

    @Override
    public boolean isUpdated(AdSyncData oldValue, AdSyncData newValue) {
        boolean updated;
        // The first non-null value counts as an update. After that, any value not equal to the old
        // one counts, including a null new value, since equals(null) is false by contract.
        if (oldValue == null) {
            updated = (newValue != null);
        } else {
            updated = !oldValue.equals(newValue);
        }
        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "ModelAdapter : isUpdated (" + updated +") old = " +
                    (oldValue == null ? "<null>" : oldValue.toString()) + ", new = " + (newValue == null ? "<null>" : newValue.toString()) );
        }
        return updated;

    }

    @Override
    public String getPollingUrl(AdSyncData value) {
        // The argument is ignored; the URL is always read fresh from preferences.
        return adSyncPreferences.adSyncUrl().get();
    }

    @Override
    public int getPollingTime(AdSyncData value) {
        // Uses the result's pool value when there is a result and the value is at least 0,
        // otherwise the stored preference. Seconds become milliseconds, so 30 gives 30000; the
        // value is cast to int before multiplying.
        long pollingTime = ((value!=null)&&(value.getAdSyncPool()>=0) ?  value.getAdSyncPool() : adSyncPreferences.adSyncPool().get());
        return ((int)pollingTime)*1000;
    }
}
