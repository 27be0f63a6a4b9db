package com.mirabex.tunekast3.parsers;

/**
 * Turns a server answer or a stored string into a model; null and "" must be accepted.
 */
public interface Parser<T> {
	/**
	 * Instances from ParserFactory are shared, so implementations keep no per-call state.
	 */
	T parse(String value);
}
