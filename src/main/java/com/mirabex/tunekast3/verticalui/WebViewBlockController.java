/*
 * Fills a cells block with web view entries fetched from a polled url. newBlockDataData builds
 * polled data whose load step calls the HTTP utilities on the factory's handler and registers it
 * with this controller. getItemsCount and setupCell then read the fetched WebViewCellMaster by
 * index. Each cell gets the entry's text as both title and next screen title, plus its action url,
 * destination type and image.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Block of web pages ("webview", "external", "media"): cards of the web view cells at the poll
 * url; a card opens its page.
 */
public class WebViewBlockController extends CellsBlockController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        VereticalUiBlockData data = new PolledBlockData<WebViewCellMaster>(this, pageItem, false) {
            @Override
            protected void load(String url, DataCallback<WebViewCellMaster> callback) {
                factory.getMirabexHttpUtils().getWebViewCells(url, factory.getHandler(), callback);
            }
        };
        registerBlock(data);
        return data;
    }

    @Override
    protected int getItemsCount(Object model) {
        return ((WebViewCellMaster) model).size();
    }

    @Override
    protected void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line) {
        WebViewCellItem item = ((WebViewCellMaster) model).getItem(index);
        cell.setTitleText(item.getCellText());
        // The subtitle is set to empty explicitly, so a cell set up earlier keeps no leftover
        // subtitle text.
        cell.setSubtitleText("");
        cell.setNextScreenTitle(item.getCellText());
        cell.setUrl(item.getCellAtnUrl());
        cell.setDestType(item.getCellAtnDest());
        loadCellImage(cell, line, item.getCellImg(), item.getCellImgMd5());
    }

    @Override
    protected String getMoreDestType() {
        return "";
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        // Every line of this block gets the one web view cell type, whatever the page item holds.
        return BlockFactory.LineTypes.TYPE_WEBVIEW_CELL;
    }
}
