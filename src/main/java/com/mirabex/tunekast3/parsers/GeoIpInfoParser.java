package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.GeoIpInfo;

import org.json.JSONObject;

/**
 * Reads a geo-IP service's answer (keys ip, country_code, country; the freegeoip form names the
 * country "country_name").
 */
public class GeoIpInfoParser extends JsonModelParser<GeoIpInfo> {

	@Override
	protected GeoIpInfo parseJson(JSONObject json, String text) {
		GeoIpInfo info = new GeoIpInfo();
		// These fields are null, not "", when missing.
		info.setIp(json.optString("ip", null));
		info.setCountryCode(json.optString("country_code", null));
		// Takes "country_name" first, then "country", and null when neither is present.
		info.setCountryName(json.optString("country_name", json.optString("country", null)));
		return info;
	}
}
