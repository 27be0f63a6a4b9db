package com.mirabex.tunekast3.utils.calculations;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;

/**
 * Sizes of the vertical UI's cells: the margin between cells and the inline RSS rows, whose text
 * is R.dimen.small_text_size.
 */
public class VerticalUiCellCalculation extends UiCalculation {

	/** Text lines of an inline RSS cell; the rows are made this tall. */
	private static final int RSS_INLINE_LINES = 3;

	private final UiCalculations calculations;

	public VerticalUiCellCalculation(UiCalculations calculations) {
		this.calculations = calculations;
	}

	public int getMargin() {
		return calculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);
	}

	/**
	 * Height of an inline RSS cell showing the given number of text lines, with half a margin
	 * above and below the text.
	 */
	public int getRssInlineHeight(UiCalculations calculations, int lines) {
		Paint paint = new Paint();
		paint.setTextSize(calculations.dimen(R.dimen.small_text_size));
		// Rounding up keeps lines from overlapping. For example, a font spacing of 18.6 becomes
		// 19, so three lines take 57px before the margin.
		int lineHeight = (int) Math.ceil(paint.getFontSpacing());
		// One margin in total: half above the text and half below.
		return lineHeight * lines + getMargin();
	}

	/**
	 * A row of inline RSS cells spans the screen and is as tall as its cells plus a margin above
	 * and below; its cells share its width equally whatever their count.
	 */
	public RecyclerView.LayoutParams setupRssInlineItem(UiCalculations calculations, int columns,
			RecyclerView.LayoutParams params) {
		int margin = getMargin();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// A margin is added above and below the cells' own height.
		params.height = getRssInlineHeight(calculations, RSS_INLINE_LINES) + margin * 2;
		// the cells keep a left margin each, so the row keeps one on its right
		params.rightMargin = margin;
		return params;
	}

	public LinearLayout.LayoutParams setupRssInlineCellView(LinearLayout.LayoutParams params,
			UiCalculations calculations, int lines) {
		int margin = getMargin();
		// A width of 0 with weight 1 makes the cells share the row width equally.
		params.width = 0;
		params.weight = 1;
		params.height = getRssInlineHeight(calculations, lines);
		params.leftMargin = margin;
		params.topMargin = margin;
		params.bottomMargin = margin;
		return params;
	}

	/**
	 * Gives the view the cell margin on every side.
	 */
	@Override
	public void setupView(View view, UiCalculations calculations) {
		int margin = getMargin();
		// Each call sets the params again. A view whose params lack margins takes none of these.
		UiCalculations.forRelativeLayoutSet(view, margin, CalculationTypes.LeftMargin);
		UiCalculations.forRelativeLayoutSet(view, margin, CalculationTypes.TopMargin);
		UiCalculations.forRelativeLayoutSet(view, margin, CalculationTypes.RightMargin);
		UiCalculations.forRelativeLayoutSet(view, margin, CalculationTypes.BottomMargin);
	}
}
