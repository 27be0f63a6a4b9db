// Stand-in for Twitter Kit: a signed-in user's session; none is ever made here, as there is no sign-in service.
package com.twitter.sdk.android.core;

public class TwitterSession {
	private TwitterSession() {
	}
}
