package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the listener's contact data, with the keys of the upload form (fname, lname,
 * email, phone, tag_type, tag_time, tag).
 */
public class UserInfoParser extends JsonModelParser<UserInfo> {

	@Override
	protected UserInfo parseJson(JSONObject json, String text) {
		UserInfo info = new UserInfo();
		info.setFirstName(json.optString("fname"));
		info.setLastName(json.optString("lname"));
		info.setEmail(json.optString("email"));
		info.setTelephone(json.optString("phone"));
		// Tag fields read as null when absent, unlike the contact fields, which read as "".
		info.setTagType(json.optString("tag_type", null));
		info.setTagTime(json.optString("tag_time", null));
		info.setTag(json.optString("tag", null));
		// Marked loaded even when no key was present.
		info.setLoadComplete(true);
		return info;
	}

	/** Writes info into json (a new one when null). */
	public JSONObject serialize(UserInfo info, JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		// A null getter value removes the key, so an absent tag field stays absent and parses back
		// as null. On an exception the keys already written stay.
		try {
			json.put("fname", info.getFirstName());
			json.put("lname", info.getLastName());
			json.put("email", info.getEmail());
			json.put("phone", info.getTelephone());
			json.put("tag_type", info.getTagType());
			json.put("tag_time", info.getTagTime());
			json.put("tag", info.getTag());
		} catch (JSONException e) {
			LogFactory.get().e(UserInfoParser.class, "Fail to serialize", e);
		}
		return json;
	}
}
