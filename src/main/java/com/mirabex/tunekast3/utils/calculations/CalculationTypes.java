package com.mirabex.tunekast3.utils.calculations;

/**
 * The layout values a calculation gives: a size or one of the margins.
 */
public enum CalculationTypes {
	/**
	 * A calculation may answer null for a type it doesn't set, as MenuHeaderItemCalculation does
	 * for the margins.
	 */
	Width, Height, LeftMargin, TopMargin, RightMargin, BottomMargin
}
