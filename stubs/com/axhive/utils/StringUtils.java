// Small replacement of the maker's utility library: null-safe string checks.
package com.axhive.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String nullAsEmpty(String s) {
		return s == null ? "" : s;
	}
}
