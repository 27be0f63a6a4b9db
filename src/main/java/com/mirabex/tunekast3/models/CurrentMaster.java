/*
 * Holds one set of settings: pollingURL and pollingTime, pre-roll audio fields, ad and
 * interstitial ad fields, itemsMd5, and an ordered list of CurrentMasterItem entries. It also
 * keeps a stored JSON string and load-complete and needs-refresh flags. The list starts empty and
 * is read through accessors that return 0 or null rather than throw on a null list or a bad index.
 * equals(CurrentMaster) compares the scalar settings, the list length and each item's toString
 * text in order. A set needRefresh on either side turns any match into a mismatch.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CurrentMaster implements Serializable, JsonStorable, MetadataDrivenModel {
    private static final long serialVersionUID = -8654501855389730699L;

    private boolean isLoadComplete;

    private String jsonData;

    /**
     * pollingTime is an int and adInterstitialPoll a long; the other settings, including sizes and
     * intervals, are kept and compared as strings.
     */
    private String pollingURL;
    private int pollingTime;
    private String preRollAudioUrl;
    private String preRollAudioInterval;
    private String adSiteId;
    private String adPartherId;
    private String adParameters;
    private String adWidth;
    private String adHeight;
    private String adPoll;
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    private String itemsMd5;
    private long adInterstitialPoll;

    private boolean needRefresh;

    private int adInterstitialImageLibType;

    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean value) {
        isLoadComplete = value;
    }

    public String getJsonData(Context context) {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Starts as an empty ArrayList. setCurrentMasterItems may replace it with null, which the
     * accessors below tolerate but equals does not.
     */
    private List<CurrentMasterItem> currentMasterItems;

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioInterval() {
        return preRollAudioInterval;
    }

    public void setPreRollAudioInterval(String preRollAudioInterval) {
        this.preRollAudioInterval = preRollAudioInterval;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartherId() {
        return adPartherId;
    }

    public void setAdPartherId(String adPartherId) {
        this.adPartherId = adPartherId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdPoll() {
        return adPoll;
    }

    public void setAdPoll(String adPoll) {
        this.adPoll = adPoll;
    }

    public long getAdInterstitialPoll() {
        return adInterstitialPoll;
    }

    public void setAdInterstitialPoll(long adInterstitialPoll) {
        this.adInterstitialPoll = adInterstitialPoll;
    }

    public int getAdInterstitialImageLibType() {
        return adInterstitialImageLibType;
    }

    public void setAdInterstitialImageLibType(int value) {
        adInterstitialImageLibType = value;

    }

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getItemsMd5() {
        return itemsMd5;
    }

    public void setItemsMd5(String itemsMd5) {
        this.itemsMd5 = itemsMd5;
    }

    public List<CurrentMasterItem> getCurrentMasterItems() {
        return currentMasterItems;
    }

    public void setCurrentMasterItems(List<CurrentMasterItem> currentMasterItems) {
        this.currentMasterItems = currentMasterItems;
    }

    public void addCurrentMasterItem(CurrentMasterItem item) {
        // When the list has been set to null, the item is dropped without any error.
        if (currentMasterItems != null) {
            currentMasterItems.add(item);
        }
    }

    public CurrentMaster() {
        this.currentMasterItems = new ArrayList<CurrentMasterItem>();
        needRefresh = false;
    }

    public int getSize() {
        if (currentMasterItems != null) {
            return currentMasterItems.size();
        } else {
            return 0;
        }
    }

    public CurrentMasterItem getCurrentMasterItem(int position) {
        // Bounds are checked before get, so position -1, or position 3 on a three-item list,
        // returns null.
        if (currentMasterItems != null && position < currentMasterItems.size() && position >= 0) {
            return currentMasterItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Omits pollingURL, pollingTime, adInterstitialPoll, needRefresh, isLoadComplete and
        // jsonData; the item list prints through its elements' toString.
        return "CurrentMaster [preRollAudioUrl=" + preRollAudioUrl + ", preRollAudioInterval="
                + preRollAudioInterval + ", adInterstitialImageLibType=" + adInterstitialImageLibType
                + ", adSiteId=" + adSiteId + ", adPartherId=" + adPartherId + ", adParameters=" + adParameters
                + ", adWidth=" + adWidth + ", adHeight=" + adHeight + ", adPoll=" + adPoll
                + ", adInterstitialImageSiteId=" + adInterstitialImageSiteId + ", adInterstitialImagePartnerId="
                + adInterstitialImagePartnerId + ", adInterstitialImageParameters="
                + adInterstitialImageParameters + ", adInterstitialImageWidth=" + adInterstitialImageWidth
                + ", adInterstitialImageHeight=" + adInterstitialImageHeight + ", itemsMd5=" + itemsMd5
                + ", currentMasterItems=" + currentMasterItems + "]";
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public String getPollingURL() {
        return pollingURL;
    }

    public void setPollingURL(String pollingURL) {
        this.pollingURL = pollingURL;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only when the argument's static
     * type is CurrentMaster. Collections and Object-typed calls use identity instead, and no
     * hashCode is defined. cm, both item lists and every compared String field of this must be
     * non-null, since each is dereferenced; a null throws NullPointerException.
     * adInterstitialPoll, jsonData and isLoadComplete are not compared.
     */
    public boolean equals(CurrentMaster cm) {
        // Compares the settings field by field and the list sizes last; && stops at the first
        // mismatch, so a later null field is reached only when the earlier fields match.
        boolean isEquals = this.preRollAudioUrl.equals(cm.getPreRollAudioUrl())
                && this.preRollAudioInterval.equals(cm.getPreRollAudioInterval())
                && this.adSiteId.equals(cm.getAdSiteId()) && this.adPartherId.equals(cm.getAdPartherId())
                && this.adHeight.equals(cm.getAdHeight())
                && this.adInterstitialImageHeight.equals(cm.getAdInterstitialImageHeight())
                && this.adInterstitialImageParameters.equals(cm.getAdInterstitialImageParameters())
                && this.adInterstitialImagePartnerId.equals(cm.getAdInterstitialImagePartnerId())
                && this.adInterstitialImageSiteId.equals(cm.getAdInterstitialImageSiteId())
                && this.adInterstitialImageLibType == cm.getAdInterstitialImageLibType()
                && this.adInterstitialImageWidth.equals(cm.getAdInterstitialImageWidth())
                && this.adParameters.equals(cm.getAdParameters()) && this.adPoll.equals(cm.getAdPoll())
                && this.adWidth.equals(cm.getAdWidth()) && this.itemsMd5.equals(cm.getItemsMd5())
                && this.pollingTime == (cm.getPollingTime()) && this.pollingURL.equals(cm.getPollingURL())
                && this.currentMasterItems.size() == cm.getCurrentMasterItems().size();
        if (isEquals) {
            // Items are matched by position through their toString text, so the same items in a
            // different order count as different. The loop keeps going after a mismatch, but the
            // result stays false.
            for (int i = 0; i < currentMasterItems.size(); i++) {
                if (!currentMasterItems.get(i).toString()
                        .equals(cm.getCurrentMasterItems().get(i).toString())) {
                    isEquals = false;
                }
            }
        }
        // The refresh flags are read only after all the comparisons, so a flagged pair still runs
        // them, and can still throw on the null cases above, before returning false. For example,
        // two masters alike in every compared field return false if either has needRefresh set.
        return isEquals && !needRefresh && !cm.isNeedRefresh();
    }
}
