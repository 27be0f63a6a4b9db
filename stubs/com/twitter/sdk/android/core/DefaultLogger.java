// Stand-in for Twitter Kit: its logger, set to a minimum android.util.Log level; the stand-in logs nothing.
package com.twitter.sdk.android.core;

public class DefaultLogger {
	public DefaultLogger(int logLevel) {
	}
}
