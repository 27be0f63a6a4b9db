/*
 * Shows the currently playing item in a list row. initialize looks up the artwork, title and
 * description views once, and setDisplayableItem then fills the two texts from the item.
 * clearBlockData empties the texts again. The artwork view is handed out through getImageView, so
 * the image is loaded by whoever holds the cell. When no line has been bound to the cell, getData
 * finds the row's line through the enclosing RecyclerView and its adapter.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

/**
 * The "now playing" cell (layout curent_master_item): the item's artwork with its title and
 * description over it.
 */
public class VerticalViewCurrentPlayingCell extends VerticalItemView {

    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;

    public VerticalViewCurrentPlayingCell(Context context) {
        super(context);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Made clickable so the cell consumes taps itself instead of letting them fall through to
        // views behind it.
        setClickable(true);
        imageView = (ImageView) findViewById(R.id.current_playing_image);
        titleView = (TextView) findViewById(R.id.current_playing_title);
        descriptionView = (TextView) findViewById(R.id.current_playing_description);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setDisplayableItem(CurrentMasterFactory.CurrentPlayingDisplayableItem item) {
        titleView.setText(item.playDisplayableGetTitle());
        descriptionView.setText(item.playDisplayableGetDescription());
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        titleView.setText("");
        descriptionView.setText("");
    }

    /**
     * The line this cell's row is bound to: the cell is not bound itself, so the line is found
     * from the row's holder in the list.
     */
    @Override
    public VerticalUiLine getData() {
        if (data == null) {
            View row = this;
            ViewParent parent = getParent();
            // Walks up from the cell to the list's direct child, because getChildAdapterPosition
            // only accepts a child of the RecyclerView; row ends up as that child.
            while (parent instanceof View && !(parent instanceof RecyclerView)) {
                row = (View) parent;
                parent = parent.getParent();
            }
            if (parent instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) parent;
                int position = recyclerView.getChildAdapterPosition(row);
                // NO_POSITION comes back while the row has no adapter position, and another
                // adapter type has no lines to look up. In both cases data stays null and the walk
                // is tried again on the next call.
                if (position != RecyclerView.NO_POSITION && recyclerView.getAdapter() instanceof MainScreenRecyclerAdapter) {
                    // The line found is kept in data, so later calls return it without walking the
                    // hierarchy.
                    data = ((MainScreenRecyclerAdapter) recyclerView.getAdapter()).getAllLines().get(position);
                }
            }
        }
        return data;
    }
}
