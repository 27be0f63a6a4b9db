package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds backgrounds in a station's colour.
 */
public class ColorChanger {


	/**
	 * A filled rectangle in the colour with the given corners rounded by the radius (px). Corners
	 * in the order top-left, top-right, bottom-right, bottom-left.
	 */
	public static Drawable buildRoundedDrawable(Context context, float radius, int color, boolean topLeft,
			boolean topRight, boolean bottomRight, boolean bottomLeft) {
		// Unselected corners get radius 0 and stay square.
		float tl = topLeft ? radius : 0;
		float tr = topRight ? radius : 0;
		float br = bottomRight ? radius : 0;
		float bl = bottomLeft ? radius : 0;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(color);
		// GradientDrawable takes an x and a y radius per corner, so each value appears twice for
		// round corners.
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
		return drawable;
	}

	/**
	 * The drawable resource painted in the colour where it is not transparent.
	 */
	public static Drawable buildColoredDrawable(Context context, int drawableId, int color) {
		// mutate() keeps the colour filter off other drawables loaded from the same resource.
		Drawable drawable = context.getResources().getDrawable(drawableId).mutate();
		// SRC_IN keeps the drawable's alpha and replaces its colour.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	/**
	 * A background for a checkable button: the checked drawable painted in the colour while
	 * checked, the other one in the colour darkened by half otherwise.
	 */
	public static Drawable buildButtonSelectorDrawable(Context context, int checkedDrawableId,
			int uncheckedDrawableId, int color) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_checked },
				buildColoredDrawable(context, checkedDrawableId, color));
		// The empty state set matches any state, so it must be added after the checked one.
		// StateListDrawable uses the first match. Example: 0xFF8040 becomes 0x7F4020. Color.rgb
		// drops the alpha and gives an opaque colour.
		selector.addState(new int[] {}, buildColoredDrawable(context, uncheckedDrawableId,
				Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2)));
		return selector;
	}
}
