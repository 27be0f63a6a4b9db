/*
 * Holds the settings for one banner request and stores them for JSONSharedPreferencesStorage as a
 * JSON object under fixed snake_case keys. Size and refresh period arrive as text and go through
 * toInt. The targeting string is kept raw and is parsed into a map only on first use. That map is
 * cached until the raw string is replaced, whether by setAdParameters or by fromJson.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * What a banner request needs: size, refresh period (seconds), ids and targeting parameters
 * ("k1=>v1||k2=>v2", or a ready map).
 */
public class AdRequestProperties implements JSONSharedPreferencesStorage.Item {

	private String tagName;
	private int width;
	private int height;
	private int pollTime;
	private String adParameters;
	/**
	 * Cache of adParameters in parsed form. Null means it has not been parsed yet or the raw
	 * string has changed since.
	 */
	private Map<String, Object> parsedAdParameters;
	private String siteId;
	private String partnerId;

	@Override
	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidthFromString(String width) {
		this.width = toInt(width);
	}

	public int getHeight() {
		return height;
	}

	public void setHeightFromString(String height) {
		this.height = toInt(height);
	}

	public int getPollTime() {
		return pollTime;
	}

	public void setPollTime(String pollTime) {
		this.pollTime = toInt(pollTime);
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
		// Dropping the cache makes the next getParsedAdParameters parse the new string; without
		// this step the map for the old string would be returned.
		this.parsedAdParameters = null;
	}

	/** A map the caller may change (ad sync adds its id to it). */
	public Map<String, Object> getParsedAdParameters() {
		if (parsedAdParameters == null) {
			// Parsing happens once per raw string. Later calls return the same map object, so
			// changes a caller makes to it stay until setAdParameters runs.
			parsedAdParameters = MirabexAppUtils.createMapFromAdParameters(adParameters);
		}
		return parsedAdParameters;
	}

	/**
	 * Replaces only the cached map and leaves adParameters untouched, so toJson still writes the
	 * old raw string.
	 */
	public void setParsedAdParameters(Map<String, Object> parsedAdParameters) {
		this.parsedAdParameters = parsedAdParameters;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("tag_name", tagName);
		json.put("width", width);
		json.put("height", height);
		json.put("poll_time", pollTime);
		// Only the raw string is saved. The parsed map, and any changes made to it, are lost when
		// the object is rebuilt from JSON.
		json.put("ad_parameters", adParameters);
		json.put("site_id", siteId);
		json.put("partner_id", partnerId);
		return json;
	}

	@Override
	public void fromJson(JSONObject json) {
		// A missing text key comes back as null because of the null fallback. optInt gives 0 for a
		// missing or non-numeric size or period.
		tagName = json.optString("tag_name", null);
		width = json.optInt("width");
		height = json.optInt("height");
		pollTime = json.optInt("poll_time");
		setAdParameters(json.optString("ad_parameters", null));
		siteId = json.optString("site_id", null);
		partnerId = json.optString("partner_id", null);
	}

	/** "" or text that is not a number gives 0. */
	private static int toInt(String value) {
		if (!TextUtils.isEmpty(value)) {
			try {
				// Trimming lets " 320 " parse to 320, while "32px" throws and falls through to
				// return 0.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return 0;
	}
}
