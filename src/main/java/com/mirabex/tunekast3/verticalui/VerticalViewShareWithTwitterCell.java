/*
 * Share cell whose share step hands the message to the share controller's tweet. The cell itself
 * goes along with the message, so the controller holds the view whose loading indicator and
 * message box it updates.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;

import com.mirabex.tunekast3.ui.VerticalUiShareUiController;

/**
 * Share line of a Twitter block (layout vertical_view_share_twitter_cell): tweets the message.
 */
public class VerticalViewShareWithTwitterCell extends VerticalViewShareCell {

    public VerticalViewShareWithTwitterCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void share(VerticalUiShareUiController shareController, String message) {
        shareController.tweet(this, message);
    }
}
