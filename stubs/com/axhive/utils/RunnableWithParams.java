// Small replacement of the maker's utility library: a Runnable carrying one parameter.
package com.axhive.utils;

public abstract class RunnableWithParams<T> implements Runnable {

	private volatile T param;

	public RunnableWithParams() {
	}

	public RunnableWithParams(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}

	public void setParam(T param) {
		this.param = param;
	}

	public void setAndRun(T param) {
		setParam(param);
		run();
	}
}
