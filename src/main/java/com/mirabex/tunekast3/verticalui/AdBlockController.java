/*
 * Builds and drives the recycler rows of an ad block. createBlockData splits a page item's layout
 * style into lines, and each line carries an int array in line.tag holding the status of every
 * cell. createHolder builds a row holding one equally weighted ad cell per slot. updateUi reads
 * the block state and each cell's status to request ads, show placeholders or show loaded ads,
 * then resizes the row to the tallest ad. Ad-load callbacks write back into the status array and
 * refresh the adapter, which calls updateUi again; heightFound is shared by every line of this
 * controller.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.utils.RunnableWithParams;

public class AdBlockController extends BlockItemController {
    /**
     * Only read and cleared in updateUi, where a true value forces one extra adapter refresh.
     */
    private boolean noVisibleAdCells = false;
    private AdLoggerHelper logger;

    @Override
    public void initialize(BlockFactory factory, int id) {
        super.initialize(factory, id);
        // Created here, so getLogger returns null until initialize has run; AdBlockData calls
        // getLogger from its logging lines.
        logger = new AdLoggerHelper(AdBlockController.class);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        AdBlockData data = new AdBlockData(this, pageItem);
        // Each new block data object is registered with the controller before it is handed back.
        registerBlock(data);
        return data;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        AdBlockData dt = (AdBlockData) data;
        // Starts the block's polling, which moves its state from 0 to 1 if it was still 0.
        dt.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData obj = newBlockDataData(pageItem);
        obj.pageItem = pageItem;

        // startIndex is the model index of each line's first cell, a running sum of the line
        // styles; styles {2, 3} give lines starting at items 0 and 2, covering items 0-1 and 2-4.
        int startIndex = 0;
        for (int i = 0; i < pageItem.getParsedLayoutStyle().length; i++) {
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(obj);
            line.setViewHolder(null);
            line.setLineStyle(pageItem.getParsedLayoutStyle()[i]);
            line.setDataIndex(startIndex);
            // The local id packs the line style, the content block type and the ad line type, so
            // the adapter can pick a matching holder.
            line.setType(BlockFactory.getLocalId(true, pageItem.getParsedLayoutStyle()[i], factory.getContentBlockTypeByName(pageItem.getLayoutContent()), getLineType(pageItem)));
            startIndex += line.getLineStyle();
            // The height starts as a square cell: on a 1080 px screen with style 3 it is 1080 / 3
            // = 360 px, and updateUi may later grow or shrink it.
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());

            // One status slot per cell, all AD_NOT_REQUESTED, so the first state-2 bind requests
            // an ad for every cell.
            int cellCount = line.getLineStyle();
            int[] tag = new int[cellCount];
            for (int j = 0; j < cellCount; j++) {
                tag[j] = AdBlockData.AD_NOT_REQUESTED;
            }
            line.tag = tag;

            int maxHeightFromWidth = factory.getUiCalculations().getScreenWidth() / cellCount;
            line.setLineHeight(maxHeightFromWidth);

            obj.lines.add(line);
        }

        // An empty layout style yields no lines, so there is nothing to mark as the block start.
        if (obj.getLines().size() > 0) {
            obj.getLines().get(0).setBlockStart(true);
        }

        return obj;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter parent, ViewGroup viewGroup, int viewType, int lineType, int lineStyle, boolean uiSettled) {
        VerticalUiViewHolder uiHolder;
        VerticalItemView contentView = null;

        // Any other line type gets a holder whose block view is null.
        if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL) {

            UiCalculations uiCalculations = factory.getUiCalculations();
            // Each cell gets an equal share of the screen width, and the row starts as tall as one
            // cell is wide.
            int cellsWidth = uiCalculations.getScreenWidth() / lineStyle;
            VerticalUiCellCalculation c = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);
            int viewPadding = c.getMargin();


            Pair<Integer, Integer> size = new Pair<>(cellsWidth, cellsWidth);

            contentView = new VerticalItemView(getFactory().getContext());
            contentView.setTag(R.id.block_view_size_id_tag, size);
            contentView.setBackgroundColor(Color.WHITE);
            RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
            layoutParams.height = cellsWidth;

            // Full margin on the left, right and bottom, and half the margin on top.
            layoutParams.setMargins(viewPadding, viewPadding / 2, viewPadding, viewPadding);
            contentView.setLayoutParams(layoutParams);

            contentView.initialize();

            LinearLayout linearLayout = new LinearLayout(getFactory().getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            contentView.addView(linearLayout);

            // Each cell has weight 1 in the horizontal layout, so lineStyle cells split the row
            // width equally.
            for (int i = 0; i < lineStyle; i++) {
                View v = factory.getInflater().inflate(R.layout.vertical_view_ad_cell, null);
                VerticalViewAdCell cell = (VerticalViewAdCell) v;
                factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
                // The cell's index in the row; the ad-loaded callback uses it to pick the slot in
                // the line's status array.
                cell.setTag(R.id.block_view_cell_position_id_tag, Integer.valueOf(i));

                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                cp.weight = 1f;
                cell.setLayoutParams(cp);

                cell.setAdRequestController(factory.getRequestController());
                linearLayout.addView(cell);
                cell.initialize();
            }
        }

        uiHolder = new VerticalUiViewHolder(contentView);
        uiHolder.setController(this);
        uiHolder.setAdapter(parent);
        uiHolder.setBlockView(contentView);
        return uiHolder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalUiViewHolder holder = line.getViewHolder();
        VerticalItemView contentView = holder.getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // State 0 means polling has not started, state 1 that it has started without a loaded
        // model, and state 2 that a model is available.
        if (line.getData() != null) {
            if (line.getData().getState() == 0) {
                return;
            } else if (line.getData().getState() == 1) {
                if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL && contentView != null) {
                    LinearLayout lvLink = (LinearLayout) contentView.getChildAt(0);
                    for (int i = 0; i < lvLink.getChildCount(); i++) {
                        VerticalViewAdCell adCell = (VerticalViewAdCell) lvLink.getChildAt(i);
                        adCell.getAdParentView().setVisibility(View.VISIBLE);
                        Boolean hasRequestedAd = (Boolean) adCell.getAdWrapper().getAdView().getTag(R.id.ad_banner_has_ad_to_show);
                        if (hasRequestedAd != null && hasRequestedAd == true) {
                            adCell.getAdLoadingImage().setVisibility(View.GONE);
                        } else {
                            adCell.getAdLoadingImage().setVisibility(View.VISIBLE);
                            factory.verticalUi().refreshImageBackground(adCell.getAdLoadingImage());
                        }
                    }
                }
                return;
            } else if (line.getData().getState() == 2) {

                // Cell i of the line shows model item dataIndex + i and is handled according to
                // its slot in the status array.
                if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL) {
                    AdCellMaster model = (AdCellMaster) line.getData().getModel();
                    if (model != null) {
                        int[] tag = (int[]) line.tag;
                        int viewMaxHeight = -1;
                        LinearLayout lvLink = (LinearLayout) contentView.getChildAt(0);
                        int dataIndex = line.getDataIndex();
                        if (tag != null && tag.length > 0) {
                            for (int i = 0; i < line.getLineStyle(); i++) {
                                VerticalViewAdCell adCell = (VerticalViewAdCell) lvLink.getChildAt(i);
                                adCell.setData(line);
                                AdCellItem adItem = model.getItem(dataIndex + i);
                                switch (tag[i]) {
                                    // Loading and failed cells both keep the placeholder, which is
                                    // hidden only if the ad view reports an ad to show.
                                    case AdBlockData.AD_LOADING:
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    case AdBlockData.AD_LOAD_FAIL:
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    // Only loaded cells count toward viewMaxHeight, so the row is
                                    // resized only once at least one ad in it has loaded.
                                    case AdBlockData.AD_LOAD_SUCCESS:
                                        displayAd(adCell);
                                        int viewHeight = adCell.getViewHeight();
                                        if (viewHeight > viewMaxHeight) {
                                            viewMaxHeight = viewHeight;
                                        }
                                        adCell.centerAdByWidth();
                                        break;
                                    // AD_REFRESH is set by AdBlockData after each model load; the
                                    // ad is requested again and the slot moves to loading without
                                    // redrawing the placeholder.
                                    case AdBlockData.AD_REFRESH:
                                        setupAndRequestAd(adCell, adItem, "setup-view-state:refrash");
                                        tag[i] = AdBlockData.AD_LOADING;
                                        break;
                                    // On the first bind, each cell requests its ad, its slot is
                                    // set to loading, and the placeholder is shown until the
                                    // callback reports back.
                                    case AdBlockData.AD_NOT_REQUESTED:
                                        setupAndRequestAd(adCell, adItem, "setup-view-state:not requested");
                                        tag[i] = AdBlockData.AD_LOADING;
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    default:
                                        displayLoadingRequestAd(adCell);
                                        break;
                                }
                                adCell.setViewJsutCreated(false);
                            }
                        }
                        // Height fitting example: a 360 px line whose tallest ad plus the margin
                        // gives 266 px first keeps 360 px and sets heightFound, and the refresh's
                        // next bind then sets exactly 266 px. If the measured height is 360 px or
                        // more, the row gets that height plus 20 px.
                        if (viewMaxHeight > 0) {
                            int imageBottomPadding = factory.getUiCalculations().dimenInPixels(R.dimen.vertical_ui_cells_margin);
                            int newHeight = viewMaxHeight + imageBottomPadding;

                            if (heightFound) {
                                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                                layoutParams.height = newHeight;
                                contentView.setLayoutParams(layoutParams);
                                line.setLineHeight(newHeight);
                            } else {
                                int oldHeight = line.getLineHeight();
                                if (newHeight < oldHeight) {
                                    heightFound = true;
                                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                                    layoutParams.height = oldHeight;
                                    contentView.setLayoutParams(layoutParams);
                                    line.setLineHeight(oldHeight);
                                    factory.notifyAdapterDataChanged();
                                } else {
                                    newHeight += 20; //add pixels to make invisible cells visible
                                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                                    layoutParams.height = newHeight;
                                    contentView.setLayoutParams(layoutParams);
                                    line.setLineHeight(newHeight);
                                    factory.notifyAdapterDataChanged();
                                }
                            }

                        }
                        // Clearing the flag before the refresh keeps this from re-triggering on
                        // every bind.
                        if (noVisibleAdCells) {
                            noVisibleAdCells = false;
                            factory.notifyAdapterDataChanged();
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Shared by all lines of this controller; reset on every ad request and load callback so that
     * the next bind measures the row again from its current height.
     */
    private boolean heightFound = false;


    /**
     * Shows the ad container and hides the loading image, whether or not an ad was reported.
     */
    private void displayAd(VerticalViewAdCell adCell) {
        adCell.getAdParentView().setVisibility(View.VISIBLE);
        adCell.getAdLoadingImage().setVisibility(View.GONE);
    }

    /**
     * Hides only the loading image and leaves the container's visibility unchanged.
     */
    private void hideAd(VerticalViewAdCell adCell) {
        adCell.getAdLoadingImage().setVisibility(View.GONE);
    }

    /**
     * Like the state-1 branch of updateUi, but the placeholder image is drawn from the current
     * master atlas cache instead of being refreshed.
     */
    private void displayLoadingRequestAd(VerticalViewAdCell adCell) {
        adCell.getAdParentView().setVisibility(View.VISIBLE);
        Boolean hasRequestedAd = (Boolean) adCell.getAdWrapper().getAdView().getTag(R.id.ad_banner_has_ad_to_show);
        if (hasRequestedAd != null && hasRequestedAd == true) {
            adCell.getAdLoadingImage().setVisibility(View.GONE);
        } else {
            adCell.getAdLoadingImage().setVisibility(View.VISIBLE);
            factory.verticalUi().setImageNoCover(factory.verticalUi().getCurrentMasterAtlasCache(), adCell.getAdLoadingImage());
        }
    }

    private void setupAndRequestAd(VerticalViewAdCell adCell, AdCellItem adItem, String requestReason) {
        // Captures the status array of the line the cell is bound to when the request is made, so
        // the callback writes to that line even after the view has been rebound.
        final int[] requestTagInfo = (int[]) adCell.getData().tag;
        adCell.setAdCellItem(adItem);
        adCell.getAdWrapper().notifyAddedToListView();
        // When the load finishes, the callback clears the cell's sync tag and records success or
        // failure at the cell's position. It then resets heightFound and refreshes the adapter, so
        // updateUi remeasures the row.
        adCell.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
            @Override
            public void run() {
                VerticalViewAdCell cell = getParam();
                Boolean tag = (Boolean) cell.getTag(R.id.block_view_cell_ad_sync_tag);
                if (tag != null) {
                    cell.setTag(R.id.block_view_cell_ad_sync_tag, null);
                }
                Integer position = (Integer) cell.getTag(R.id.block_view_cell_position_id_tag);
                int[] tagInfo = requestTagInfo;
                if (position != null && tagInfo != null) {
                    if (cell.isAdLoaded()) {
                        tagInfo[position] = AdBlockData.AD_LOAD_SUCCESS;
                        displayAd(cell);
                    } else {
                        tagInfo[position] = AdBlockData.AD_LOAD_FAIL;
                    }
                }
                heightFound = false;
                factory.notifyAdapterDataChanged();
            }
        });
        // Reset before the request as well, so the height is fitted again after the request even
        // if the callback comes later.
        heightFound = false;
        adCell.requestAd(factory.getMainActivity(), false, requestReason);
    }


    public AdLoggerHelper getLogger() {
        return logger;
    }

    /**
     * Every line of this block is an ad-cell line, whatever the page item holds.
     */
    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_AD_CELL;
    }
}
