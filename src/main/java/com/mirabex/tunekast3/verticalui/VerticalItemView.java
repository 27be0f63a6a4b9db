package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.models.EventName;

import roboguice.RoboGuice;

/**
 * Base of every view of the vertical list: a row container or one cell of a row. It knows the
 * list's controller (after initialize), the line it is bound to and the analytics event its tap
 * sends.
 */
public class VerticalItemView extends RelativeLayout {

    protected VerticalUiController controller;
    protected VerticalUiLine data;
    protected EventName analyticsEvent;

    public VerticalItemView(Context context) {
        super(context);
    }

    public VerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called once after the view is built or inflated and its layout params are set. Cells that
     * follow the activity's pause and resume are registered with the controller here.
     */
    public void initialize() {
        // The controller is looked up in the injector on each call.
        controller = RoboGuice.getInjector(getContext()).getInstance(VerticalUiController.class);
        // addActivityListener skips duplicates, so a second initialize does not register the cell
        // twice.
        if (this instanceof VerticalUiController.ActivityListener) {
            controller.addActivityListener((VerticalUiController.ActivityListener) this);
        }
    }

    /**
     * Forgets what the view showed, before it is bound again or while its block loads.
     */
    public void clearBlockData() {
        data = null;
        analyticsEvent = null;
    }

    /**
     * Height of the view's content: the laid-out height, or the measured one before layout.
     */
    public int getViewHeight() {
        // The height is 0 until the view has been laid out.
        if (getHeight() > 0) {
            return getHeight();
        }
        // A spec of 0 is UNSPECIFIED in both directions, so this is the content's natural size.
        measure(0, 0);
        return getMeasuredHeight();
    }

    public void setData(VerticalUiLine data) {
        this.data = data;
    }

    public VerticalUiLine getData() {
        return data;
    }

    public void setAnalyticsEvent(EventName analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
    }

    public EventName getAnalyticsEvent() {
        return analyticsEvent;
    }
}
