/*
 * Immutable holder of two values, either of which may be null; there is no equals or hashCode, so
 * pairs compare by identity.
 */
package com.mirabex.tunekast3.utils;

/**
 * Two values kept together.
 */
public class Pair<L, R> {
	private final L leftValue;
	private final R rightValue;

	public Pair(L leftValue, R rightValue) {
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public L getLeftValue() {
		return leftValue;
	}

	public R getRightValue() {
		return rightValue;
	}

}
