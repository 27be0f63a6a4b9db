package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

/**
 * A screen that ad requests run on: it queues or runs ad work, asks for an image interstitial
 * and gives the activity the ad SDKs need.
 */
public interface WithInterstitialRequest {

    /**
     * Runs the request now when the screen can show ads, otherwise keeps it until it can.
     */
    void addAdRequest(Runnable adRequest);

    /**
     * Asks for an image interstitial; adSync is the ad-sync id to target (may be null), tag tells
     * who asked.
     */
    void requestAdInterstitial(String adSync, String tag);

    /**
     * The Activity behind this screen, for SDK calls that need an Activity rather than this
     * interface.
     */
    Activity asActivity();
}
