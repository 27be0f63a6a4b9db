// Small replacement of the maker's utility library: keeps the last 20 KB of log lines in memory.
package com.axhive.logging;

public class SaveLastLogger extends Log {

	private static final int MAX_CHARS = 20 * 1024;

	private final StringBuilder last = new StringBuilder();

	@Override
	protected synchronized void write(int level, Class<?> c, String tag, String msg, Throwable t) {
		if (accepts(c)) {
			last.append(line(level, tag, msg, t));
			if (last.length() > MAX_CHARS) {
				last.delete(0, last.length() - MAX_CHARS);
			}
		}
	}

	/** Whether lines from this class are kept; all are by default. */
	protected boolean accepts(Class<?> c) {
		return true;
	}

	public synchronized String getLastLogs() {
		return last.toString();
	}
}
