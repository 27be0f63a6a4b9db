// Stand-in for Twitter Kit: the app's consumer key and secret, unused as there is no sign-in service here.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	/**
	 * This stub accepts a null key or secret; Twitter Kit's throws IllegalArgumentException.
	 */
	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
	}
}
