// Small replacement of the maker's utility library: the app-wide logger (logcat plus the loggers the saved configuration enables).
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LogFactory {

	/** Named loggers; each is on or off in the saved configuration. */
	public enum LogNames {
		/** Plain-text log files. */
		SAVE_TO_FILE_NO_ENCRYPT(false),
		/** The last lines of all logs, in memory. */
		SAVE_LAST(true),
		/** The last lines logged by ad classes (packages with an "ads" segment), in memory. */
		SPECIAL_AD(true);

		private final boolean enabledByDefault;

		LogNames(boolean enabledByDefault) {
			this.enabledByDefault = enabledByDefault;
		}
	}

	/** True until the app marks the process as running; a close at start is then skipped. */
	public static boolean justNowStarted = true;

	private static ContextGetter contextGetter;
	private static final Map<LogNames, Log> named = new EnumMap<>(LogNames.class);
	private static volatile List<Log> enabled = Collections.emptyList();

	private static final Log ROOT = new Log() {
		@Override
		protected void write(int level, Class<?> c, String tag, String msg, Throwable t) {
			android.util.Log.println(level, tag, t == null ? String.valueOf(msg) : msg + "\n" + android.util.Log.getStackTraceString(t));
			for (Log log : enabled) {
				log.write(level, c, tag, msg, t);
			}
		}

		@Override
		public void close() {
			for (Log log : enabled) {
				log.close();
			}
		}
	};

	public static Log get() {
		return ROOT;
	}

	/** The named logger; it gets the lines logged only while the configuration enables it. */
	public static synchronized Log getBy(LogNames name) {
		Log log = named.get(name);
		if (log == null) {
			log = create(name);
			named.put(name, log);
		}
		return log;
	}

	public static void setContextGetter(ContextGetter getter) {
		contextGetter = getter;
	}

	public static Context getContext() {
		return contextGetter == null ? null : contextGetter.getContext();
	}

	/** Sends the lines logged from now on to the loggers the saved configuration enables. */
	public static synchronized void configure() {
		ConfigurationHelper config = new ConfigurationHelper();
		List<Log> next = new ArrayList<>();
		for (LogNames name : LogNames.values()) {
			if (config.isLoggerEnabled(name)) {
				next.add(getBy(name));
			}
		}
		enabled = next;
	}

	private static Log create(LogNames name) {
		switch (name) {
			case SAVE_TO_FILE_NO_ENCRYPT:
				return new ToFileLoggerNoEncrypt();
			case SPECIAL_AD:
				return new SaveLastLogger() {
					@Override
					protected boolean accepts(Class<?> c) {
						return c != null && c.getName().contains(".ads.");
					}
				};
			default:
				return new SaveLastLogger();
		}
	}

	public static void i(String msg) {
		ROOT.i(msg);
	}

	public static void w(String msg, Throwable t) {
		ROOT.write(android.util.Log.WARN, null, Log.tag(null), msg, t);
	}

	public static void e(String msg) {
		ROOT.e(msg);
	}

	/** Reads and saves which named loggers are on (in the app's shared preferences "log_config"). */
	public static class ConfigurationHelper {

		private final Map<LogNames, Boolean> enabled = new EnumMap<>(LogNames.class);

		public ConfigurationHelper() {
			SharedPreferences prefs = prefs();
			for (LogNames name : LogNames.values()) {
				enabled.put(name, prefs == null ? name.enabledByDefault : prefs.getBoolean(name.name(), name.enabledByDefault));
			}
		}

		public boolean isLoggerEnabled(LogNames name) {
			return enabled.get(name);
		}

		public void enableLogger(LogNames name) {
			enabled.put(name, true);
		}

		/** Switches a logger on or off, saves that and applies it at once. */
		public void changeLoggerState(LogNames name, boolean on) {
			enabled.put(name, on);
			saveConfig();
			get().close();
			configure();
		}

		public void saveConfig() {
			SharedPreferences prefs = prefs();
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				for (Map.Entry<LogNames, Boolean> e : enabled.entrySet()) {
					editor.putBoolean(e.getKey().name(), e.getValue());
				}
				editor.commit();
			}
		}

		private static SharedPreferences prefs() {
			Context context = getContext();
			return context == null ? null : context.getSharedPreferences("log_config", Context.MODE_PRIVATE);
		}
	}
}
