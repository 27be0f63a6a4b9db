// Small replacement of the maker's utility library: the unencrypted file logger, whose files can be listed.
package com.axhive.logging;

import java.io.File;

public class ToFileLoggerNoEncrypt extends ToFileLogger {

	public ToFileLoggerNoEncrypt() {
		super("plain_logs");
	}

	/** The log files written so far, oldest first. */
	public synchronized File[] listLogFiles() {
		return files();
	}
}
