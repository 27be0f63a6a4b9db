package com.mirabex.tunekast3.utils;

/**
 * An owner (activity, controller) that can tell whether it was closed.
 */
public interface ClosableEntity {
	/**
	 * True once the owner is closed; false while it is open.
	 */
	boolean isClosed();
}
