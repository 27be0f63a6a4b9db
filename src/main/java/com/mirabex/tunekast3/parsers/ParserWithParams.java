package com.mirabex.tunekast3.parsers;

/**
 * A parser that needs one more value besides its input (ParserFactory.getParserWithParams).
 */
public interface ParserWithParams<T> {
	/**
	 * What param must be is up to each implementation; TickerParser needs an Integer.
	 */
	T parseWithParams(String value, Object param);
}
