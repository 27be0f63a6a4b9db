/*
 * Supplies the cell-block hooks for a block whose model is a CommonCellMaster. It builds polled
 * block data that fetches common cells over HTTP, gives the master's size as the card count, and
 * fills each card from the item at its index. The block data is registered with the controller
 * before it is returned.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Block of the station's playlist ("main_scrn_playlist", "whats_playing"): cards of the common
 * cells at the poll url, reloaded also when the stream's title changes.
 */
public class PlaylistBlockController extends CellsBlockController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // Passing true selects the metadata-driven polling controller in PolledBlockData, unlike
        // the podcast block, which passes false.
        VereticalUiBlockData data = new PolledBlockData<CommonCellMaster>(this, pageItem, true) {
            @Override
            protected void load(String url, DataCallback<CommonCellMaster> callback) {
                factory.getMirabexHttpUtils().getCommonCells(url, factory.getHandler(), callback);
            }
        };
        registerBlock(data);
        return data;
    }

    @Override
    protected int getItemsCount(Object model) {
        return ((CommonCellMaster) model).size();
    }

    @Override
    protected void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line) {
        // The index is expected to stay below getItemsCount for the same model. Each card takes
        // its tap target from the item's action url and destination.
        CommonCellItem item = ((CommonCellMaster) model).getItem(index);
        cell.setTitleText(item.getCellTitle());
        cell.setSubtitleText(item.getCellSubtitle());
        cell.setNextScreenTitle(item.getCellText());
        cell.setUrl(item.getCellAtnUrl());
        cell.setDestType(item.getCellAtnDest());
        // The item's image url goes to the base class's loader together with its md5.
        loadCellImage(cell, line, item.getCellImg(), item.getCellImgMd5());
    }

    @Override
    protected String getMoreDestType() {
        return MenuActions.EVENT_PLAYLIST;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
