// Stand-in for Twitter Kit: a successful call's value.
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's Result also carries the Retrofit response; this one has data only.
 */
public class Result<T> {
	public T data;
}
