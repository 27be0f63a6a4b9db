/*
 * Builds the podcast block as a polled cell block with one extra line. createBlockData inserts a
 * search line into the base block's lines. createHolder and updateUi handle that line's own view,
 * and every other line goes on to the base class. The cards read podcast search results and open a
 * podcast destination at each result's next-screen url. Polling here is not metadata-driven, so
 * the cards change only on the timed poll.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

/**
 * Podcast block ("podcast"): a podcast search box under the title, then cards of the podcasts at
 * the poll url; a card opens its podcast.
 */
public class PodcastBlockController extends CellsBlockController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // Passing false gives a plain PollingController, so this block reloads only on its poll
        // period.
        VereticalUiBlockData data = new PolledBlockData<PodcastCellMaster>(this, pageItem, false) {
            @Override
            protected void load(String url, DataCallback<PodcastCellMaster> callback) {
                factory.getMirabexHttpUtils().getPodcastCells(url, factory.getHandler(), callback);
            }
        };
        registerBlock(data);
        return data;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        VereticalUiBlockData data = super.createBlockData(item);
        // The block's content type comes from its layout name and is given to the new search line.
        int contentType = factory.getContentBlockTypeByName(item.getLayoutContent());
        // the search line follows the title line, when there is one
        int position = BlockFactory.getLineTypeFromLocalId(data.getLines().get(0).getType())
                == BlockFactory.LineTypes.TYPE_COMMON_TITLE ? 1 : 0;
        // The search line borrows the height calculated for the "more" cell.
        VerticalUiLine searchLine = newLine(data, contentType, BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL,
                factory.getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
        // Example: lines [title, card] give position 1 and become [title, search, card]. Lines
        // [card] give position 0 and become [search, card].
        data.getLines().add(position, searchLine);
        // Whichever line is now first is marked as the start of the block. When there is no title,
        // that line is the search line, which did not carry the mark before.
        data.getLines().get(0).setBlockStart(true);
        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent,
                                             int itemType, int lineType, int itemsCount, boolean showText) {
        // Only the search line needs its own holder; every other line type uses the base holder.
        if (lineType != BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
            return super.createHolder(adapter, parent, itemType, lineType, itemsCount, showText);
        }
        VerticalViewPodcastSearchCell searchCell =
                (VerticalViewPodcastSearchCell) factory.getInflater().inflate(R.layout.vertical_view_podcast_search_cell, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(searchCell);
        RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        searchCell.setLayoutParams(params);
        // initialize runs only after the layout params are set, which is the order
        // VerticalItemView expects.
        searchCell.initialize();
        VerticalUiViewHolder holder = new VerticalUiViewHolder(searchCell);
        holder.setController(this);
        holder.setAdapter(adapter);
        // The holder keeps the search cell as its block view, and updateUi casts it back from
        // there.
        holder.setBlockView(searchCell);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        if (BlockFactory.getLineTypeFromLocalId(line.getType()) == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
            // A search line without data or a page item is left unbound. It still returns below
            // and never reaches the base class.
            if (line.getData() != null && line.getData().getPageItem() != null) {
                VerticalViewPodcastSearchCell searchCell = (VerticalViewPodcastSearchCell) line.getViewHolder().getBlockView();
                searchCell.setData(line);
                // The page item's "more" url and next-screen title set where a search leads.
                searchCell.setNextScreenUrl(line.getData().getPageItem().getLayoutMoreUrl());
                searchCell.setNextScreeTitle(line.getData().getPageItem().getLayoutNxtScrnTitle());
            }
            return;
        }
        super.updateUi(line);
    }

    @Override
    protected int getItemsCount(Object model) {
        return ((PodcastCellMaster) model).size();
    }

    @Override
    protected void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line) {
        PodcastSearchResultItem item = ((PodcastCellMaster) model).getItem(index);
        cell.setTitleText(item.getLineName());
        cell.setSubtitleText(item.getLineDescription());
        cell.setNextScreenTitle(item.getLineName());
        cell.setUrl(item.getNxtScrnUrl());
        // Every podcast card uses the fixed "podcast" destination, whatever the result holds.
        cell.setDestType("podcast");
        loadCellImage(cell, line, item.getImageUrl(), item.getImageUrlMd5());
    }

    @Override
    protected String getMoreDestType() {
        return MenuActions.EVENT_PODCASTS;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        // Podcast cards reuse the playlist cell line type.
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
