/*
 * Turns carousel blocks into a rotation with one step counter. Each scrollToNextItems call raises
 * the counter by one, and getItemIndex shifts every line's cards by step times the line's card
 * count, wrapping at the model's item count. Only blocks that are ready and whose first line has a
 * view holder are redrawn. Cards come from a polled CarouselCellMaster fetched through the HTTP
 * utils on the factory's handler.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CarouselCellItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Carousel block ("carousel"): its lines show the carousel cells in turn; on each tick of the
 * vertical UI's auto-scroll timer every line moves on by its number of cards.
 */
public class CarouselBlockController extends CellsBlockController {

    /**
     * Shared by every carousel block of this controller, so all of them advance together. clear
     * resets it to zero.
     */
    private int step = 0;

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        VereticalUiBlockData data = new PolledBlockData<CarouselCellMaster>(this, pageItem, false) {
            @Override
            protected void load(String url, DataCallback<CarouselCellMaster> callback) {
                factory.getMirabexHttpUtils().getCarouselCells(url, factory.getHandler(), callback);
            }
        };
        registerBlock(data);
        return data;
    }

    /**
     * Moves every carousel on to its next cards and redraws their lines.
     */
    public void scrollToNextItems() {
        // Raised before the notify, so the lines bound again by the adapter already read the new
        // offset.
        step++;
        synchronized (blocks) {
            for (VereticalUiBlockData block : blocks) {
                // Skips blocks that are still loading or have no bound view. The range notified
                // starts at the first line's position and counts all the block's lines, so it
                // relies on those lines being adjacent in the adapter.
                if (block.getState() == VereticalUiBlockData.STATE_READY && block.getLines().size() > 0
                        && block.getLines().get(0).getViewHolder() != null) {
                    factory.notifyItemRangeChanged(block.getLines().get(0).getPosition(), block.getLines().size());
                }
            }
        }
    }

    @Override
    protected int getItemIndex(VerticalUiLine line, int i, int itemsCount) {
        // An empty or unloaded model gives a count of zero. Returning zero here avoids a modulo by
        // zero, and updateCells then leaves every card without data.
        if (itemsCount == 0) {
            return 0;
        }
        // Example: dataIndex 3, card i 1, step 2 and lineStyle 3 with 7 items give (3 + 1 + 6) % 7
        // = 3.
        return (line.getDataIndex() + i + step * line.getLineStyle()) % itemsCount;
    }

    @Override
    protected int getItemsCount(Object model) {
        return ((CarouselCellMaster) model).size();
    }

    @Override
    protected void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line) {
        CarouselCellItem item = ((CarouselCellMaster) model).getItem(index);
        cell.setTitleText(item.getCellText());
        cell.setSubtitleText("");
        cell.setNextScreenTitle(item.getCellText());
        cell.setUrl(item.getCellAtnUrl());
        cell.setDestType(item.getCellAtnDest());
        loadCellImage(cell, line, item.getCellImg(), item.getCellImgMd5());
    }

    @Override
    protected String getMoreDestType() {
        // No menu name for the carousel's more line. updateUi sets this after setupMoreForRss,
        // replacing its RSS destination.
        return "";
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_CAROUSEL_CELL;
    }

    @Override
    public void clear() {
        super.clear();
        step = 0;
    }
}
