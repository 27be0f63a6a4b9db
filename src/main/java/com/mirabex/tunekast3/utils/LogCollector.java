/*
 * Saves the text kept by the SAVE_LAST logger as a UTF-8 file in a collected_logs folder, with an
 * optional heap dump under the same base name. Paths handed on for sending are stored as a string
 * set in the default SharedPreferences. Each saveLog deletes those files before writing, then
 * clears the set. saveLog and addToSentLogs are synchronized on the singleton, so a cleanup never
 * runs during a set update.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the last log lines (and, when asked, a heap dump beside them) to a file that can be
 * attached to an e-mail. Files handed on for sending are remembered and deleted at the next save.
 */
@Singleton
public class LogCollector {

	/**
	 * Preference key of the set of absolute paths recorded by addToSentLogs.
	 */
	private static final String SHARED_SENT_LOGS = "SHARED_SENT_LOGS";

	private final Context context;

	@Inject
	public LogCollector(Context context) {
		// The application context is kept because it lives as long as this singleton.
		this.context = context.getApplicationContext();
	}

	private File logsDir() {
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is unavailable, so internal storage
		// is used then.
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "collected_logs");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Returns the file written, or null when it could not be written.
	 */
	public synchronized File saveLog(boolean writeHprof) {
		// Removes the logs recorded as sent before a new one is written.
		deleteSentLogs();
		// Shared base name "log_<millis>", used for both the .txt and the .hprof file.
		String name = "log_" + System.currentTimeMillis();
		File file = new File(logsDir(), name + ".txt");
		// Stays empty when the SAVE_LAST logger is not a SaveLastLogger, so an empty file is still
		// written.
		String logs = "";
		Log saveLast = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
		if (saveLast instanceof SaveLastLogger) {
			logs = ((SaveLastLogger) saveLast).getLastLogs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(logs);
		} catch (IOException e) {
			LogFactory.get().e(LogCollector.class, "Fail to save log to " + file, e);
			// A null return tells the caller nothing usable was written; the heap dump below is
			// still attempted.
			file = null;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LogFactory.get().e(LogCollector.class, "Fail to close log file", e);
				}
			}
		}
		if (writeHprof) {
			try {
				Debug.dumpHprofData(new File(logsDir(), name + ".hprof").getAbsolutePath());
			} catch (Throwable e) {
				LogFactory.get().e(LogCollector.class, "Fail to write heap dump", e);
			}
		}
		return file;
	}

	public synchronized void addToSentLogs(File file) {
		if (file == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Copied, because the set returned by getStringSet must not be modified in place.
		Set<String> sent = new HashSet<>(prefs.getStringSet(SHARED_SENT_LOGS, new HashSet<String>()));
		sent.add(file.getAbsolutePath());
		prefs.edit().putStringSet(SHARED_SENT_LOGS, sent).commit();
	}

	private void deleteSentLogs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (String path : prefs.getStringSet(SHARED_SENT_LOGS, new HashSet<String>())) {
			new File(path).delete();
		}
		// Removed after the loop, so the next save starts from an empty set.
		prefs.edit().remove(SHARED_SENT_LOGS).commit();
	}
}
