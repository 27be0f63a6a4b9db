package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps small objects as JSON text in SharedPreferences, each under its own tag name.
 */
public class JSONSharedPreferencesStorage {

	/** An object that can be kept here: it names its key and converts itself to and from JSON. */
	public interface Item {
		String getTagName();

		JSONObject toJson() throws JSONException;

		void fromJson(JSONObject json) throws JSONException;
	}

	public static void save(Item item, SharedPreferences preferences) {
		try {
			// commit() writes synchronously on the calling thread. If toJson throws, the
			// previously stored value stays.
			preferences.edit().putString(item.getTagName(), item.toJson().toString()).commit();
		} catch (JSONException e) {
			LogFactory.get().e(JSONSharedPreferencesStorage.class, "Fail to save " + item.getTagName(), e);
		}
	}

	/** The object stored under tag, or null when there is none or it can't be read. */
	public static <T extends Item> T get(String tag, Class<T> clazz, SharedPreferences preferences) {
		String json = preferences.getString(tag, null);
		if (json == null) {
			return null;
		}
		try {
			// clazz needs an accessible no-arg constructor. Failing here, like a parse error,
			// gives null.
			T item = clazz.newInstance();
			item.fromJson(new JSONObject(json));
			return item;
		} catch (Exception e) {
			LogFactory.get().e(JSONSharedPreferencesStorage.class, "Fail to restore " + tag, e);
			return null;
		}
	}
}
