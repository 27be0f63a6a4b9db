/*
 * Fills a plain View with a single colour, opaque white by default, which useBackgroundColor can
 * replace at any time.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws a solid color background for notifications
 */

public class NotificationBackgroundView extends View {

    /**
     * ARGB with full alpha, so the default background is opaque white.
     */
    public static final int DEFAULT_COLOR = 0xFFFFFFFF;

    public NotificationBackgroundView(Context context) {
        super(context);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public NotificationBackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public NotificationBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useBackgroundColor(DEFAULT_COLOR);
    }

    public void useBackgroundColor(@ColorInt int color) {
        ColorDrawable colorDrawable = new ColorDrawable(color);

        // setBackground exists from API 16; older releases use setBackgroundDrawable with the same
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(colorDrawable);
        else
            setBackgroundDrawable(colorDrawable);
    }
}
