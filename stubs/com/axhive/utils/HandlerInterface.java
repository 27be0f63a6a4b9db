// Small replacement of the maker's utility library: something that runs Runnables on its thread.
package com.axhive.utils;

public interface HandlerInterface {
	void post(Runnable r);
}
