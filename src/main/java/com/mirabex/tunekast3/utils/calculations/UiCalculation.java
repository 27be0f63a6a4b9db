package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

/**
 * One sizing rule of {@link UiCalculations}, kept under a key (an R.id) and applied to views.
 */
public abstract class UiCalculation {

	/**
	 * Applies this rule to the view's layout params.
	 */
	public abstract void setupView(View view, UiCalculations calculations);
}
