// Small replacement of the maker's utility library: a log sink taking lines tagged by class or by name.
package com.axhive.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Log {

	private static final String NO_TAG = "(no class)";

	public void i(Class<?> c, String msg) {
		write(android.util.Log.INFO, c, tag(c), msg, null);
	}

	public void w(Class<?> c, String msg) {
		write(android.util.Log.WARN, c, tag(c), msg, null);
	}

	public void w(Class<?> c, String msg, Throwable t) {
		write(android.util.Log.WARN, c, tag(c), msg, t);
	}

	public void e(Class<?> c, String msg) {
		write(android.util.Log.ERROR, c, tag(c), msg, null);
	}

	public void e(Class<?> c, String msg, Throwable t) {
		write(android.util.Log.ERROR, c, tag(c), msg, t);
	}

	public void i(String tag, String msg) {
		write(android.util.Log.INFO, null, tag, msg, null);
	}

	public void e(String tag, String msg) {
		write(android.util.Log.ERROR, null, tag, msg, null);
	}

	public void i(String msg) {
		write(android.util.Log.INFO, null, NO_TAG, msg, null);
	}

	public void w(String msg) {
		write(android.util.Log.WARN, null, NO_TAG, msg, null);
	}

	public void e(String msg) {
		write(android.util.Log.ERROR, null, NO_TAG, msg, null);
	}

	public void e(String msg, Throwable t) {
		write(android.util.Log.ERROR, null, NO_TAG, msg, t);
	}

	/** Ends the current output (a file logger starts a new file on its next line). */
	public void close() {
	}

	/** c is the logging class, null when the line came with a tag or none. */
	protected abstract void write(int level, Class<?> c, String tag, String msg, Throwable t);

	static String tag(Class<?> c) {
		return c == null ? NO_TAG : c.getSimpleName();
	}

	/** One text line: time, level letter, tag, message and the stack trace if any. */
	static String line(int level, String tag, String msg, Throwable t) {
		String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		String text = time + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + ": " + msg + "\n";
		return t == null ? text : text + android.util.Log.getStackTraceString(t) + "\n";
	}
}
