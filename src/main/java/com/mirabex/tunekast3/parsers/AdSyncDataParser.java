package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdSyncData;

import org.json.JSONObject;

/**
 * Reads the ad sync answer: the id ("ak=...") and how often to ask again (seconds).
 */
public class AdSyncDataParser extends JsonModelParser<AdSyncData> {

	@Override
	protected AdSyncData parseJson(JSONObject json, String text) {
		AdSyncData data = new AdSyncData();
		data.setAdSyncId(json.optString("ad_sync_id"));
		// Note that the key is "ad_sync_poll". It is 0 when missing.
		data.setAdSyncPool(json.optInt("ad_sync_poll"));
		return data;
	}
}
