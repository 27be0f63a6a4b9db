package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * RSS block of picture-and-headline rows ("rss_text_image", "rss_image_text"): as the RSS block,
 * with each item's picture beside its text.
 */
public class RssTextImageBlockController extends RssBlockController {

    @Override
    protected int getCellLayout() {
        // Picture and text sit side by side in this row layout.
        return R.layout.vertical_view_rss_text_image_cell;
    }

    /**
     * The picture takes a third of the row's width.
     */
    @Override
    protected void setupCellSize(VerticalViewPlaylistCell cell, int imageSize) {
        // Integer division: a size of 300 gives 100.
        super.setupCellSize(cell, imageSize / 3);
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL;
    }
}
