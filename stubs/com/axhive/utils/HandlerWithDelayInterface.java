// Small replacement of the maker's utility library: a HandlerInterface that can also run Runnables later.
package com.axhive.utils;

public interface HandlerWithDelayInterface extends HandlerInterface {
	void postDelayed(Runnable r, long delayMillis);
}
