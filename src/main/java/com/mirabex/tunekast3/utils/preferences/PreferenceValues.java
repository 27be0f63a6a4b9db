package com.mirabex.tunekast3.utils.preferences;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

/**
 * Base of the typed settings groups: each setting is a small object over one key of the app's
 * default shared preferences, read and written at once (commit), so every screen and timer
 * thread sees the same value.
 */
public abstract class PreferenceValues {

	@Inject
	private Application context;

	protected SharedPreferences preferences() {
		// This is the same default preferences file that MediaPreferences reads, so keys must
		// differ across all groups.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * These are inner classes so that they reach preferences(). They are built in field
	 * initializers, before the context is injected, which works because the preferences are looked
	 * up only at get or set.
	 */
	public class LongValue {
		private final String key;

		LongValue(String key) {
			this.key = key;
		}

		public long get() {
			// An unset key reads 0.
			return preferences().getLong(key, 0);
		}

		public void set(long value) {
			// commit writes synchronously and blocks the calling thread until the write is done.
			preferences().edit().putLong(key, value).commit();
		}
	}

	public class IntValue {
		private final String key;

		IntValue(String key) {
			this.key = key;
		}

		public int get() {
			return preferences().getInt(key, 0);
		}

		public void set(int value) {
			preferences().edit().putInt(key, value).commit();
		}
	}

	public class StringValue {
		private final String key;

		StringValue(String key) {
			this.key = key;
		}

		public String get() {
			// This is null when unset.
			return preferences().getString(key, null);
		}

		public void set(String value) {
			preferences().edit().putString(key, value).commit();
		}
	}

	/**
	 * A yes/no setting, false until set.
	 */
	public class BooleanValue {
		private final String key;

		BooleanValue(String key) {
			this.key = key;
		}

		public boolean get() {
			return preferences().getBoolean(key, false);
		}

		public boolean isIt() {
			return get();
		}

		public void set(boolean value) {
			preferences().edit().putBoolean(key, value).commit();
		}

		public void set() {
			set(true);
		}

		public void clear() {
			// After removal, get reads false again.
			preferences().edit().remove(key).commit();
		}
	}
}
