// Stand-in for Twitter Kit: why a call failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
	public TwitterException(String message) {
		super(message);
	}
}
