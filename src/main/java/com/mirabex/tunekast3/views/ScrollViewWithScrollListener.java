/*
 * A ScrollView that runs a caller-supplied Runnable whenever a scroll change leaves the bottom
 * edge of its last child exactly at the bottom of the visible area.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithScrollListener extends ScrollView {
    private Runnable onEndReached = null;

    public ScrollViewWithScrollListener(Context context) {
        super(context);
    }

    public ScrollViewWithScrollListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithScrollListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the runnable to be executed when the view is scrolled to the end.
     */
    public void setOnEndReached(Runnable onEndReached) {
        this.onEndReached = onEndReached;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Expects at least one child. The difference is zero only when the child's bottom equals
        // the scroll offset plus the view height, so the callback runs on each scroll change that
        // lands exactly there.
        View view = getChildAt(getChildCount() - 1);
        int diff = (view.getBottom() - (getHeight() + getScrollY()));

        if( diff == 0  &&  onEndReached != null) {
            onEndReached.run();
        }
    }
}
