package com.mirabex.tunekast3.utils.ads;

/**
 * Told by AdSyncController when new ad-sync metadata has arrived, so ads can be requested again.
 */
public interface AdMetadataReceiver {

    /**
     * Carries no data; it only signals that new metadata has arrived.
     */
    void onAdMetadata();
}
