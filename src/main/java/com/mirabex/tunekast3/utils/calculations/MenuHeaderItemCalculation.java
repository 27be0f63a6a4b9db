package com.mirabex.tunekast3.utils.calculations;

import android.view.ViewGroup;

import com.mirabex.tunekast3.R;

/**
 * The station logo in the menu header: as wide as the header and as tall as the logo height
 * scaled by the station's logo scale.
 */
public class MenuHeaderItemCalculation extends TypedUiCalculation {

	private float scale = 1f;

	public MenuHeaderItemCalculation(UiCalculations calculations) {
		super(calculations);
	}

	public void setScale(float scale, UiCalculations calculations) {
		this.scale = scale;
		// clear() is called so that values worked out with the old scale are not kept.
		clear();
	}

	@Override
	protected Integer calculate(CalculationTypes type) {
		switch (type) {
		case Width:
			// MATCH_PARENT is a layout flag, not a pixel width.
			return ViewGroup.LayoutParams.MATCH_PARENT;
		case Height:
			// With a scaled height of 60 and scale 1.5 this gives 90. The cast truncates, so 90.9
			// also becomes 90.
			return (int) (calculations.scaledHeightDimen(R.dimen.uikit_menu_header_logo_height) * scale);
		default:
			return null;
		}
	}
}
