package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers of JSON objects: null, "" and text that is not a JSON object give null;
 * missing keys give "" (or 0 / false) in the model.
 */
public abstract class JsonModelParser<T> implements Parser<T> {

	@Override
	public T parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			// A JSONException thrown inside parseJson is also caught below and gives null.
			return parseJson(new JSONObject(value), value);
		} catch (JSONException e) {
			// The whole answer text goes into the log.
			LogFactory.get().e(getClass(), "Fail to parse: " + value, e);
			return null;
		}
	}

	/** Builds the model from json; text is the JSON as received. */
	protected abstract T parseJson(JSONObject json, String text) throws JSONException;

	/** The strings of array key, empty when missing. */
	protected static List<String> strings(JSONObject json, String key) {
		List<String> result = new ArrayList<String>();
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// A non-string element is converted to its text.
				result.add(array.optString(i));
			}
		}
		return result;
	}

	/** The objects of array key, empty when missing. */
	protected static List<JSONObject> objects(JSONObject json, String key) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// Elements that are not objects are dropped, so result positions can differ from
				// array positions.
				if (o != null) {
					result.add(o);
				}
			}
		}
		return result;
	}

	/** "1", "true" (any case) or a JSON true. */
	protected static boolean flag(JSONObject json, String key) {
		String value = json.optString(key);
		// "yes", "0", "" or a missing key all give false. A JSON true reads as "true".
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
