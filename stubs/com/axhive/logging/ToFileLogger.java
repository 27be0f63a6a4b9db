// Small replacement of the maker's utility library: writes log lines as plain text to files under the app's files dir.
package com.axhive.logging;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Each output session (until close()) gets its own file; the newest MAX_FILES files are kept. */
public class ToFileLogger extends Log {

	private static final int MAX_FILES = 5;

	private final String folder;
	private Writer out;

	public ToFileLogger() {
		this("logs");
	}

	protected ToFileLogger(String folder) {
		this.folder = folder;
	}

	@Override
	protected synchronized void write(int level, Class<?> c, String tag, String msg, Throwable t) {
		try {
			if (out == null) {
				File dir = dir();
				if (dir == null) {
					return;
				}
				dir.mkdirs();
				File[] old = files();
				for (int i = 0; i <= old.length - MAX_FILES; i++) {
					old[i].delete();
				}
				String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".log";
				out = new FileWriter(new File(dir, name), true);
			}
			out.write(line(level, tag, msg, t));
			out.flush();
		} catch (IOException e) {
			android.util.Log.w(ToFileLogger.class.getSimpleName(), "Can't write log file", e);
			close();
		}
	}

	@Override
	public synchronized void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				android.util.Log.w(ToFileLogger.class.getSimpleName(), "Can't close log file", e);
			}
			out = null;
		}
	}

	/** This logger's files, oldest first. */
	protected File[] files() {
		File dir = dir();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private File dir() {
		Context context = LogFactory.getContext();
		return context == null ? null : new File(context.getFilesDir(), folder);
	}
}
