/*
 * Converts the weather answer to a WeatherMaster and back. parseJson copies the four top-level
 * values and appends one Item per "items" entry, and serialize writes the same keys into a given
 * or new JSONObject.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.WeatherMaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the weather answer: {"data_type", "error", "lead_audio_url",
 * "forecast_audio_url", "items": [{"audio_url"}]}.
 */
public class WeatherMasterParser extends JsonModelParser<WeatherMaster> {

	@Override
	protected WeatherMaster parseJson(JSONObject json, String text) {
		WeatherMaster weather = new WeatherMaster();
		// The fallback is the value a fresh WeatherMaster already holds, so a missing data_type
		// keeps the model's default instead of becoming 0.
		weather.setDataType(json.optInt("data_type", weather.getDataType()));
		weather.setError(json.optString("error"));
		weather.setLeadAudioUrl(json.optString("lead_audio_url"));
		weather.setForecastAudioUrl(json.optString("forecast_audio_url"));
		for (JSONObject o : objects(json, "items")) {
			WeatherMaster.Item item = new WeatherMaster.Item();
			item.setAudioUrl(o.optString("audio_url"));
			// Items are appended to the model's own list in answer order.
			weather.getWeatherItems().add(item);
		}
		return weather;
	}

	/** Writes weather into json (a new one when null). */
	public JSONObject serialize(WeatherMaster weather, JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			json.put("data_type", weather.getDataType());
			json.put("error", weather.getError());
			json.put("lead_audio_url", weather.getLeadAudioUrl());
			json.put("forecast_audio_url", weather.getForecastAudioUrl());
			JSONArray items = new JSONArray();
			for (WeatherMaster.Item item : weather.getWeatherItems()) {
				items.put(new JSONObject().put("audio_url", item.getAudioUrl()));
			}
			json.put("items", items);
		} catch (JSONException e) {
			LogFactory.get().e(WeatherMasterParser.class, "Fail to serialize", e);
		}
		return json;
	}
}
