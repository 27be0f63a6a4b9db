package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for the views of the vertical list.
 */
public class VerticalViewAdapter {

    /**
     * Turns off the drawing cache of the view and of every view inside it: the list's rows change
     * often, so cached bitmaps would only cost memory.
     */
    public static void disableDrawingCaches(View view) {
        view.setDrawingCacheEnabled(false);
        // Only view groups have children and an animation cache. The recursion covers the whole
        // subtree below the given view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setAnimationCacheEnabled(false);
            for (int i = 0; i < group.getChildCount(); i++) {
                disableDrawingCaches(group.getChildAt(i));
            }
        }
    }
}
