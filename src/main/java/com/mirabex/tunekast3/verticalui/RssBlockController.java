package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.ui.MenuActions;

/**
 * RSS block with pictures ("rss", "weather_rss", "traffic_rss"): cards of the feed's items with
 * their first image; a card opens the item's link, "more" the whole feed (weather and traffic
 * blocks: their screens).
 */
public class RssBlockController extends CellsBlockController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // Every RSS block polls through TextRssBlockData, which is never metadata-driven.
        TextRssBlockData data = new TextRssBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    @Override
    protected int getItemsCount(Object model) {
        return ((RssChannel) model).getItems().size();
    }

    @Override
    protected void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line) {
        RssItem item = ((RssChannel) model).getItem(index);
        cell.setTitleText(item.getTitle());
        // A null source shows as an empty subtitle.
        cell.setSubtitleText(item.getSource() == null ? "" : item.getSource());
        // Every card opens under the block's next-screen title, not its item's.
        cell.setNextScreenTitle(line.getData().getPageItem().getLayoutNxtScrnTitle());
        cell.setUrl(item.getLink());
        cell.setDestType("web");
        // Only the first image is used. An item with no images passes a null url and md5.
        RssItem.ImageInfo image = item.getImages().size() > 0 ? item.getImages().get(0) : null;
        loadCellImage(cell, line, image == null ? null : image.url, image == null ? null : image.md5);
    }

    @Override
    protected String getMoreDestType() {
        return MenuActions.RSS_ITEMS;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_RSS_CELL;
    }
}
