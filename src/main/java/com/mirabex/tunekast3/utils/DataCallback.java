package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result of an asynchronous load.
 */
public interface DataCallback<T> {
	void onReady(T data);

	void onError(Exception e);

	/**
	 * A timeout is reported here, separately from the other errors sent to onError.
	 */
	void onTimeout(SocketTimeoutException e);
}
