// Small replacement for OneSignal: keeps the device's notification tags in SharedPreferences as JSON; no push service.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

	public enum LOG_LEVEL {
		NONE, INFO
	}

	public interface GetTagsHandler {
		void tagsAvailable(JSONObject tags);
	}

	public static class Builder {
		private final Context context;

		Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public void init() {
			appContext = context;
		}
	}

	private static final String PREFS = "onesignal";
	private static final String KEY_TAGS = "tags";
	private static volatile Context appContext;

	/**
	 * Does nothing in this stub; the real SDK sets its logcat and on-screen log levels.
	 */
	public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
	}

	public static Builder startInit(Context context) {
		return new Builder(context);
	}

	/** Hands the stored tags (an empty object when none) to the handler on the main thread. */
	public static void getTags(final GetTagsHandler handler) {
		final JSONObject tags = readTags();
		new Handler(Looper.getMainLooper()).post(() -> handler.tagsAvailable(tags));
	}

	/** Merges the given tags into the stored ones. */
	public static synchronized void sendTags(JSONObject tags) {
		JSONObject stored = readTags();
		try {
			for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
				String key = keys.next();
				stored.put(key, tags.get(key));
			}
		} catch (JSONException e) {
			Log.e("OneSignal", "Fail to merge tags", e);
			return;
		}
		prefs().edit().putString(KEY_TAGS, stored.toString()).apply();
	}

	private static synchronized JSONObject readTags() {
		try {
			return new JSONObject(prefs().getString(KEY_TAGS, "{}"));
		} catch (JSONException e) {
			Log.e("OneSignal", "Stored tags are not JSON", e);
			return new JSONObject();
		}
	}

	private static SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
