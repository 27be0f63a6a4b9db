package com.mirabex.tunekast3.parsers;

import org.json.JSONObject;

/**
 * Hands back the answer as a JSONObject (null for an empty answer or text that is not JSON).
 */
public class JSONObjectParser extends JsonModelParser<JSONObject> {

	@Override
	protected JSONObject parseJson(JSONObject json, String text) {
		// Returned as parsed, with no copy.
		return json;
	}
}
