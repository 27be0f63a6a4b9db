/*
 * Holds one queued banner ad request. It carries a tag, an id that the controller assigns, the
 * semaphore the controller waits on until the load ends, and the screen that runs the load.
 * getName and getTag read the same field, and setName and setTag write it.
 */
package com.mirabex.tunekast3.utils.ads;

import java.util.concurrent.Semaphore;

public  class AdBannerRequest {
    private String tag;
    private int id;
    private Semaphore semaphore;
    private WithInterstitialRequest activity;

    public AdBannerRequest(String tag, WithInterstitialRequest activity) {
        this.tag = tag;
        this.activity = activity;
    }

    public String getName() {
        return tag;
    }

    public void setName(String tag) {
        this.tag = tag;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }

    public void setSemaphore(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public void setActivity(WithInterstitialRequest activity) {
        this.activity = activity;
    }

    @Override
    public String toString() {
        String tag = this.tag;
        String act = (activity != null) ? activity.getClass().getSimpleName() : "<no activity>";
        return "#" + id + " tag: " + tag +
                ", activity=" + act;
    }

    /**
     * The controller asks this to find queued entries for the same banner. In this class the
     * answer is always false.
     */
    public boolean isSameAdBanner(AdBannerRequest right) {
        return false;
    }

    public WithInterstitialRequest getActivity() {
        return activity;
    }

}
