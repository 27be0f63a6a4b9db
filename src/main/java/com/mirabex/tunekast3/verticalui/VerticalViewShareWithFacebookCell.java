/*
 * Share cell whose share step hands the message to the share controller's fbPostToWall. The cell
 * itself goes along with the message, so the controller holds the view whose loading indicator and
 * message box it updates while posting.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;

import com.mirabex.tunekast3.ui.VerticalUiShareUiController;

/**
 * Share line of a Facebook block (layout vertical_view_share_fb_cell): posts the message to the
 * station's wall.
 */
public class VerticalViewShareWithFacebookCell extends VerticalViewShareCell {

    public VerticalViewShareWithFacebookCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void share(VerticalUiShareUiController shareController, String message) {
        shareController.fbPostToWall(this, message);
    }
}
