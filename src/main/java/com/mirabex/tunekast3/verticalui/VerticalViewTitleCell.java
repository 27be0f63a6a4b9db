/*
 * Shows a block's heading as either text or a remotely loaded image, never both at once. setTitle
 * fills the text. setTitleImage switches visibility between the two views and starts the image
 * load through the block controller. clearBlockData returns to the text-only state with an empty
 * title.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * The title line of a block (layout vertical_view_title): the block's title text, or its title
 * image when it has one.
 */
public class VerticalViewTitleCell extends VerticalItemView {

    private TextView titleView;
    private ImageView titleImageView;

    public VerticalViewTitleCell(Context context) {
        super(context);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        titleView = (TextView) findViewById(R.id.vertical_view_title_text);
        titleImageView = (ImageView) findViewById(R.id.vertical_view_title_image);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleImage(String url) {
        // A null or empty url hides the image view and shows the text title instead.
        if (TextUtils.isEmpty(url)) {
            titleImageView.setVisibility(GONE);
            titleView.setVisibility(VISIBLE);
        } else {
            titleImageView.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
            // The cache key is the url prefixed with title_, so it differs from a key built from
            // the bare url. The requested size is the cell's current width and height, which are 0
            // before its first layout.
            controller.checkAndLoadImage("title_" + url, url, null, titleImageView,
                    controller.getAtlasForViewStyle(1), getWidth(), getHeight(), false);
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        titleView.setText("");
        titleView.setVisibility(VISIBLE);
        titleImageView.setVisibility(GONE);
    }
}
