package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TextStation;

import org.json.JSONObject;

/**
 * Reads the answer to a text sent to the station: {"status", "message"}.
 */
public class TextStationParser extends JsonModelParser<TextStation> {

	@Override
	protected TextStation parseJson(JSONObject json, String text) {
		TextStation answer = new TextStation();
		// status stays a string; missing keys give empty strings, never null.
		answer.setStatus(json.optString("status"));
		answer.setMessage(json.optString("message"));
		return answer;
	}
}
