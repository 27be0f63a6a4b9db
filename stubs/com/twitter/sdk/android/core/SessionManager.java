// Stand-in for Twitter Kit: the store of signed-in sessions; with no sign-in service here it stays empty.
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's SessionManager is an interface; this stub is a class with only getActiveSession.
 */
public class SessionManager<T> {
	public T getActiveSession() {
		return null;
	}
}
