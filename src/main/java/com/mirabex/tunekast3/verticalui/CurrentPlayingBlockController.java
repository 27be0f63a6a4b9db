/*
 * Builds and refreshes a single full-width row in the vertical list that shows what is currently
 * playing. newBlockDataData creates and registers a CurrentPlayingBlockData, and preloadData calls
 * its prepare, which sets the data's state and station type. createHolder builds a container
 * holding one horizontal row with one cell. updateUi reads the data state (1 shows the loading
 * placeholder, 2 fills the cell) and the station type (0 takes the first current-master item, 3
 * takes a podcast slider item) to pick what to show. A click resolves the item the same way and
 * sends it out as a local broadcast. The podcast player is looked up lazily in preloadData or
 * updateUi and is dropped by clear.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class CurrentPlayingBlockController extends BlockItemController {
    /**
     * Cached podcast player; null until a station type 3 block is preloaded or drawn, and reset to
     * null by clear.
     */
    private NewRadioPlayer podcastAppPlayer;
    /**
     * When non-null, getCurrentSliderMasterItem returns this directly instead of resolving the
     * current episode; clear resets it.
     */
    private SliderMasterItem lastSelectedSlider = null;
    private boolean topSliderReady = false;

    @Override
    public void initialize(BlockFactory factory, int lineType) {
        super.initialize(factory, lineType);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        CurrentPlayingBlockData data = new CurrentPlayingBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }


    @Override
    public void preloadData(VereticalUiBlockData data) {
        CurrentPlayingBlockData dataCurrent = (CurrentPlayingBlockData) data;
        // prepare must run before getStationType below, because it is what reads the station type;
        // it only acts while the data's state is 0, so preloading the same data twice does not
        // subscribe twice.
        dataCurrent.prepare();
        // station type 3 uses the podcast player (player id 25)
        if (podcastAppPlayer == null && dataCurrent.getStationType() == 3) {
            podcastAppPlayer =
                (NewRadioPlayer) factory.getMainActivity().getUiManager().playerOfClass(
                    UiController.Category.PODCAST_APP_PLAYER, NewRadioPlayer.class);
        }
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData data = super.createBlockData(pageItem);
        // The guard covers a block that produced no lines; otherwise the first line is flagged as
        // the start of the block.
        if (data.getLines().size() > 0) {
            data.getLines().get(0).setBlockStart(true);
        }
        return data;
    }

    public int getNearlyWidth(UiCalculations calculations) {
        return calculations.getScreenWidth();
    }

    public int getNearlyHeight(UiCalculations calculations, int itemsCount) {
        // Integer division, so a 1080 px screen with itemsCount 3 gives 360 px rows and 1000 / 3
        // gives 333; an itemsCount of 0 throws ArithmeticException.
        int height = calculations.getScreenWidth() / itemsCount;
        return height;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent,
                                             int itemType, int lineType, int itemsCount, boolean showText) {
        int viewWidth = getNearlyWidth(factory.getUiCalculations());
        int viewHeight = getNearlyHeight(factory.getUiCalculations(), itemsCount);
        // The size pair is stored on the container's tag so updateUi can read it back and request
        // an image of the same size.
        Pair<Integer, Integer> data = new Pair<Integer, Integer>(viewWidth, viewHeight);
        VerticalItemView itemTypeContainer = new VerticalItemView(getFactory().getContext());
        itemTypeContainer.setTag(R.id.block_view_size_id_tag, data);
        itemTypeContainer.setBackgroundDrawable(new ColorDrawable(factory.getContext().getResources()
                                                                      .getColor(R.color.vertical_ui_cell_background)));
        VerticalUiCellCalculation cellCalculations =
            (VerticalUiCellCalculation) factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id);
        int margin = cellCalculations.getMargin();

        RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        // Only half the cell margin goes below the row.
        layoutParams.bottomMargin = margin / 2;

        itemTypeContainer.setLayoutParams(layoutParams);

        factory.getUiCalculations().setup(R.id.block_id_cell, itemTypeContainer);

        itemTypeContainer.initialize();

        // The horizontal row must stay child 0 of the container, and the cell child 0 of the row,
        // because updateUi finds them by those indexes.
        LinearLayout itemsLayout = new LinearLayout(getFactory().getContext());
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);

        itemTypeContainer.addView(itemsLayout);

        VerticalViewCurrentPlayingCell blockView =
            (VerticalViewCurrentPlayingCell) factory.getInflater().inflate(R.layout.curent_master_item, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);

        LinearLayout.LayoutParams layoutParams2 =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT lets the single cell fill the whole row.
        layoutParams2.weight = 1;
        blockView.setLayoutParams(layoutParams2);
        itemsLayout.addView(blockView);
        blockView.initialize();

        // The cell starts on the loading placeholder, with its image height forced to the computed
        // row height.
        blockView.getImageView().setImageResource(R.drawable.loading);
        RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams) blockView.getImageView().getLayoutParams();
        layoutParamsImg.height = viewHeight;
        blockView.getImageView().setLayoutParams(layoutParamsImg);

        // The item is resolved again at click time rather than taken from the cell. Station type 0
        // uses item 0 of the last loaded current master, but only if it is non-null and non-empty.
        // Type 3 uses the slider item. Any other type leaves the item null, so the handler sends
        // nothing.
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerticalViewCurrentPlayingCell blockView = (VerticalViewCurrentPlayingCell) v;
                if (blockView.getData() != null) {
                    CurrentMasterFactory.CurrentPlayingDisplayableItem item = null;
                    int stationType = ((CurrentPlayingBlockData) blockView.getData().getData()).getStationType();
                    if (stationType == 0) {
                        CurrentMaster currentMaster = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        if (currentMaster != null && currentMaster.getSize() > 0) {
                            item = currentMaster.getCurrentMasterItem(0);
                        }
                    } else if (stationType == 3) {
                        item = getCurrentSliderMasterItem();
                    }
                    handlerCurrentPlayingClick(getFactory().getContext(), item);
                }
            }
        });

        VerticalUiViewHolder itemHolder = new VerticalUiViewHolder(itemTypeContainer);
        itemHolder.setController(this);
        itemHolder.setAdapter(adapter);
        itemHolder.setBlockView(itemTypeContainer);
        return itemHolder;
    }

    /**
     * Does nothing for a null item. Otherwise it packs the item's action type, action URL, title,
     * description, image URL and image MD5 into extras and sends them through
     * LocalBroadcastManager, so only receivers registered in this app process get the intent.
     */
    public static void handlerCurrentPlayingClick(Context context, CurrentMasterFactory.CurrentPlayingDisplayableItem currentItem) {
        if (currentItem != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.tunekast1717_139.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", currentItem.playDisplayableGetCellAtmType());
            intent.putExtra("action_url", currentItem.playDisplayableGetCellAtmUrl());
            intent.putExtra("line1", currentItem.playDisplayableGetTitle());
            intent.putExtra("line2", currentItem.playDisplayableGetDescription());
            intent.putExtra("img_url", currentItem.playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", currentItem.playDisplayableGetCellImageMd5());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void updateUi(VerticalUiLine lineItem) {
        // The cast and getStationType() run only when the line has data; a line with no data
        // returns at the null-data check below.
        if (podcastAppPlayer == null && lineItem.getData() != null
            && ((CurrentPlayingBlockData) lineItem.getData()).getStationType() == 3) {
            podcastAppPlayer =
                (NewRadioPlayer) factory.getMainActivity().getUiManager().playerOfClass(
                    UiController.Category.PODCAST_APP_PLAYER, NewRadioPlayer.class);
        }
        // The view holder is set on the line by the adapter's onBindViewHolder before it calls
        // this method.
        VerticalItemView itemView = lineItem.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(lineItem.getType());
        // State 0 means the data was never prepared or has been cleared, so the row is left as it
        // is.
        if (lineItem.getData() == null || lineItem.getData().getState() == 0) {
            return;
        }
        switch (lineItem.getData().getState()) {
            // loading: reset the cells to the placeholder image
            case 1:
                if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER && itemView != null) {
                    // Every cell in the row is reset: its bound data is cleared and it goes back
                    // to the placeholder image.
                    LinearLayout rowLayout = (LinearLayout) itemView.getChildAt(0);
                    for (int i = 0; i < rowLayout.getChildCount(); i++) {
                        VerticalViewCurrentPlayingCell block = (VerticalViewCurrentPlayingCell) rowLayout.getChildAt(i);
                        block.clearBlockData();
                        block.getImageView().setImageResource(R.drawable.loading);
                    }
                }

                break;
            // ready: show the currently playing item
            case 2:
                if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    CurrentMasterFactory.CurrentPlayingDisplayableItem currentItem = null;
                    int stationType = ((CurrentPlayingBlockData) lineItem.getData()).getStationType();
                    if (stationType == 0) {
                        CurrentMaster cmaster = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        // For station type 0 the first item of the last-loaded current master is
                        // shown.
                        if (cmaster != null) {
                            currentItem = cmaster.getCurrentMasterItem(0);
                        }
                    } else if (stationType == 3) {
                        currentItem = getCurrentSliderMasterItem();
                    }

                    // If no item resolves, the cell keeps whatever it was showing before.
                    if (currentItem != null) {
                        // The row and the cell are found by child index, and the size comes from
                        // the tag set in createHolder.
                        LinearLayout rowLayout = (LinearLayout) itemView.getChildAt(0);
                        Pair<Integer, Integer> size = (Pair<Integer, Integer>) itemView.getTag(R.id.block_view_size_id_tag);

                        VerticalViewCurrentPlayingCell currentPlayingCell =
                            (VerticalViewCurrentPlayingCell) rowLayout.getChildAt(0);
                        // The image MD5 is added to the cache key, so a new item with a different
                        // image gets a separate cache entry.
                        setupCell("current_playig_" + currentItem.playDisplayableGetCellImageMd5(),
                                  currentPlayingCell, currentItem, size.first, size.second,
                                  lineItem.getLineStyle(), lineItem.getData().getPageItem(),
                                  BlockFactory.getItemTypeFromLocalId(lineItem.getType()));
                    }
                }
                break;
        }
    }

    /**
     * Binds the item and the page item's analytics event name to the cell, then asks the vertical
     * UI to load the item's image into the cell's ImageView. The load uses the atlas for the line
     * style and the given width and height.
     */
    protected void setupCell(String cacheKey, VerticalViewCurrentPlayingCell cellView,
                             CurrentMasterFactory.CurrentPlayingDisplayableItem item, int viewWidth, int viewHeight,
                             int lineStyle, PageMasterItem pageItem, int itemType) {
        cellView.setDisplayableItem(item);
        cellView.setAnalyticsEvent(pageItem.getEventName());
        getFactory().verticalUi().checkAndLoadImage(cacheKey, item.playDisplayableGetCellImageUrl(),
                                                    item.playDisplayableGetCellImageMd5(),
                                                    cellView.getImageView(),
                                                    factory.verticalUi().getAtlasForViewStyle(lineStyle),
                                                    viewWidth, viewHeight,
                                                    true);
    }


    /**
     * Returns null when there is no podcast player. If a slider item was stored, that item is
     * returned. Otherwise the audio service's current episode is matched by id against the
     * player's slider through getSliderItemByIdOrFirst, and the result is null if no episode is
     * playing.
     */
    private SliderMasterItem getCurrentSliderMasterItem() {
        if (podcastAppPlayer != null) {
            if (lastSelectedSlider == null) {
                DownloadItem item = factory.getMainActivity().getAudioServiceController().getCurrentEpisode();
                if (item != null) {
                    return NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(), item.getId());
                }
                return null;
            } else {
                return lastSelectedSlider;
            }
        }
        return null;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        // Every page item handled here maps to the current-master line type, the value updateUi
        // checks for.
        return BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
    }


    @Override
    public void clear() {
        super.clear();
        // Dropping the cached player makes the next preload or draw look it up again.
        podcastAppPlayer = null;
        lastSelectedSlider = null;
    }


}
