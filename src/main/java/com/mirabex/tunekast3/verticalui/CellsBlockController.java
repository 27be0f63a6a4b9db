/*
 * Lays out and binds card blocks. createBlockData adds a title line in front of the base card
 * lines and a more line after them. Each of these added lines is one cell wide and takes its
 * height from the UI calculations, and the block's first line is marked as its start. createHolder
 * builds a view by line type. updateUi later binds a line to it, and card lines go through
 * updateCells, which turns each card position into a model index with getItemIndex and lets the
 * subclass fill the card. Cards get data only while the block's state is ready.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

/**
 * Base of the blocks that show their model's items as image cards (VerticalViewPlaylistCell),
 * lineStyle cards side by side per line: a title line when the block has a title, the card
 * lines, and a "more" line when the block has a more url. Subclasses load the model and fill a
 * card from one of its items.
 */
public abstract class CellsBlockController extends BlockItemController {

    /**
     * Caption lines allowed under each card image.
     */
    private static final int CELL_TEXT_LINES = 2;

    /**
     * Number of items in the block's model.
     */
    protected abstract int getItemsCount(Object model);

    /**
     * Fills the card from the model's item at index (texts, action, image through loadCellImage).
     */
    protected abstract void setupCell(VerticalViewPlaylistCell cell, Object model, int index, VerticalUiLine line);

    /**
     * Layout of one card; its root is a VerticalViewPlaylistCell.
     */
    protected int getCellLayout() {
        return R.layout.vertical_view_playlist_cell;
    }

    /**
     * The menu name the "more" line opens.
     */
    protected abstract String getMoreDestType();

    /**
     * Index in the model of the card at position i of the line.
     */
    protected int getItemIndex(VerticalUiLine line, int i, int itemsCount) {
        // By default a line shows consecutive items from its data index. For example, dataIndex 4
        // puts item 6 on the third card (i 2).
        return line.getDataIndex() + i;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        VereticalUiBlockData data = super.createBlockData(item);
        int contentType = factory.getContentBlockTypeByName(item.getLayoutContent());
        // A title line is added when there is either a title text or a title image.
        if (!TextUtils.isEmpty(item.getLayoutTitle()) || !TextUtils.isEmpty(item.getLayoutTitleImageUrl())) {
            // Inserted at index 0, so it comes before the card lines built by the base class.
            data.getLines().add(0, newLine(data, contentType, BlockFactory.LineTypes.TYPE_COMMON_TITLE,
                    factory.getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height)));
        }
        // The more line is appended after the last card line when there is a single more url or at
        // least one entry in the more url list.
        if (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0) {
            data.getLines().add(newLine(data, contentType, BlockFactory.LineTypes.TYPE_COMMON_MORE,
                    factory.getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height)));
        }
        // The block-start flag goes to the title line when one was inserted, otherwise to the
        // first card line.
        data.getLines().get(0).setBlockStart(true);
        return data;
    }

    protected VerticalUiLine newLine(VereticalUiBlockData data, int contentType, int lineType, int height) {
        VerticalUiLine line = new VerticalUiLine();
        line.setController(this);
        line.setData(data);
        // Title and more lines always count as one cell wide, and their local id is built with
        // style 1 to match.
        line.setLineStyle(1);
        line.setType(BlockFactory.getLocalId(true, 1, contentType, lineType));
        line.setLineHeight(height);
        return line;
    }

    /**
     * Casts the block data to PolledBlockData, so a subclass must create its blocks as polled
     * data, as CarouselBlockController does. Polling is started from the factory's loader thread.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((PolledBlockData) data).startPolling();
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent,
                                             int itemType, int lineType, int itemsCount, boolean showText) {
        VerticalItemView view;
        // itemsCount matters only for card rows. Title and more lines are inflated from their own
        // layouts.
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell titleCell = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(titleCell);
            titleCell.initialize();
            titleCell.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
            // Registers the inflated title view under the same id that createBlockData reads the
            // title line height from.
            factory.getUiCalculations().setup(R.id.block_id_title_cell, titleCell);
            view = titleCell;
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(moreCell);
            moreCell.initialize();
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            moreCell.setLayoutParams(params);
            // The more line's height in createBlockData is read from this same registered id.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
            view = moreCell;
        } else {
            view = createCellsRow(itemsCount);
        }
        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(view);
        return holder;
    }

    /**
     * A row of itemsCount cards of equal width, each with a square image.
     */
    protected VerticalItemView createCellsRow(int itemsCount) {
        VerticalUiCellCalculation cellCalculation =
                (VerticalUiCellCalculation) factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id);
        int margin = cellCalculation.getMargin();
        // The edges and each gap between cards take one margin, so n cards leave n + 1 margins.
        // Example: screen 1080, margin 20, 3 cards gives (1080 - 80) / 3 = 333 pixels.
        int imageSize = (factory.getUiCalculations().getScreenWidth() - margin * (itemsCount + 1)) / itemsCount;

        VerticalItemView row = new VerticalItemView(factory.getContext());
        row.setBackgroundColor(factory.getContext().getResources().getColor(R.color.vertical_ui_list_background));
        RecyclerView.LayoutParams rowParams = factory.getLayoutManager().generateDefaultLayoutParams();
        rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        row.setLayoutParams(rowParams);
        row.initialize();

        LinearLayout cellsLayout = new LinearLayout(factory.getContext());
        cellsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Half a margin of row padding plus half a margin on each card adds up to one full margin
        // at the edges and between cards, which matches the imageSize formula.
        cellsLayout.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
        row.addView(cellsLayout);
        for (int i = 0; i < itemsCount; i++) {
            VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) factory.getInflater().inflate(getCellLayout(), null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
            // Zero width with weight 1 splits the row's width equally among the cards.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            cellParams.weight = 1;
            cellParams.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
            cell.setLayoutParams(cellParams);
            cellsLayout.addView(cell);
            cell.initialize();
            setupCellSize(cell, imageSize);
            cell.setMaxTextViewLines(CELL_TEXT_LINES);
        }
        return row;
    }

    /**
     * Sizes the card's image; by default a square as wide as the card.
     */
    protected void setupCellSize(VerticalViewPlaylistCell cell, int imageSize) {
        ViewGroup.LayoutParams imageParams = cell.getImageView().getLayoutParams();
        imageParams.width = imageSize;
        imageParams.height = imageSize;
        cell.getImageView().setLayoutParams(imageParams);
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView view = line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        // Nothing is bound until the line has block data past the not-initialized state.
        if (line.getData() == null || line.getData().getState() == VereticalUiBlockData.STATE_NOT_INITIALIZED) {
            return;
        }
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            setupTitle(view, line);
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) view;
            setupMoreForRss(line, moreCell);
            // Applied after setupMoreForRss so the subclass's menu name replaces the RSS
            // destination set there.
            moreCell.setDestType(getMoreDestType());
        } else {
            updateCells(line, view);
        }
    }

    protected void updateCells(VerticalUiLine line, VerticalItemView row) {
        LinearLayout cellsLayout = (LinearLayout) row.getChildAt(0);
        // The model counts only in the ready state. In any other state the line is treated as
        // still loading.
        Object model = line.getData().getState() == VereticalUiBlockData.STATE_READY ? line.getData().getModel() : null;
        int count = model == null ? 0 : getItemsCount(model);
        for (int i = 0; i < cellsLayout.getChildCount(); i++) {
            VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) cellsLayout.getChildAt(i);
            int index = getItemIndex(line, i, count);
            // Holders are reused across lines and scroll steps, so the card's earlier data is
            // cleared first.
            cell.clearBlockData();
            // A card gets data only if its index falls inside the model. Otherwise the card stays
            // visible while loading, or turns invisible but keeps its space when the model has
            // fewer items than the line has cards.
            if (model != null && index < count) {
                cell.setVisibility(View.VISIBLE);
                cell.setContentType(BlockFactory.getItemTypeFromLocalId(line.getType()));
                cell.setAnalyticsEvent(line.getData().getPageItem().getEventName());
                setupCell(cell, model, index, line);
                cell.setData(line);
            } else {
                // loading: the card keeps its place with the loading image
                cell.setVisibility(model == null ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Loads the card's image into its image view, with the station's no-cover image when there is
     * none.
     */
    protected void loadCellImage(VerticalViewPlaylistCell cell, VerticalUiLine line, String url, String md5) {
        cell.setImgUrl(url);
        cell.setImgMd5(md5);
        // The image view's width, set square by setupCellSize, is used as both load dimensions.
        // Images are keyed by "cell_" plus the url.
        int size = cell.getImageView().getLayoutParams().width;
        factory.verticalUi().checkAndLoadImage("cell_" + url, url, md5, cell.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(line.getLineStyle()), size, size, true);
    }
}
