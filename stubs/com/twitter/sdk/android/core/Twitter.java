// Stand-in for Twitter Kit: start-up, which has nothing to set up here.
package com.twitter.sdk.android.core;

public class Twitter {
	public static void initialize(TwitterConfig config) {
	}
}
