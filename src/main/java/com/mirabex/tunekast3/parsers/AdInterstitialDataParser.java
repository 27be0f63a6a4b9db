package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;

import org.json.JSONObject;

/**
 * Reads back AdInterstitialData.getJsonData (keys "parameters", "parthnerId", "siteId",
 * "libType"); a missing key keeps the model's default.
 */
public class AdInterstitialDataParser extends JsonModelParser<AdInterstitialData> {

	@Override
	protected AdInterstitialData parseJson(JSONObject json, String text) {
		AdInterstitialData data = new AdInterstitialData();
		data.setParameters(json.optString("parameters", data.getParameters()));
		// The key is spelled "parthnerId" as written. It must match what
		// AdInterstitialData.getJsonData writes.
		data.setPartnerId(json.optString("parthnerId", data.getPartnerId()));
		data.setSiteId(json.optString("siteId", data.getSiteId()));
		// A missing or non-numeric libType keeps the model's default.
		data.setAdLibType(json.optInt("libType", data.getAdLibType()));
		return data;
	}
}
