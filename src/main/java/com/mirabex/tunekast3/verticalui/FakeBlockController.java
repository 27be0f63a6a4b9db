/*
 * Supplies a spacer line with no content whose height equals the main player ad area, or zero in
 * TV mode. createBlockData builds one such line, createHolder builds an empty container of height
 * 0, and updateUi applies the line's stored height on every bind. setPageMaster should be called
 * before createBlockData, because the page master is handed to the ad calculation's cache there.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class FakeBlockController extends BlockItemController
{

    private PageMaster pageMaster;

    public void setPageMaster(PageMaster pageMaster) {
        this.pageMaster = pageMaster;
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageMasterItem)
    {
        // fake data
        VereticalUiBlockData data = new VereticalUiBlockData(this, null);

        VerticalUiLine line = new VerticalUiLine();
        line.setBlockStart(true);
        line.setController(this);
        line.setData(data);
        line.setLineStyle(1);
        UiCalculations.MainPlayerAdsCalculation mainPlayerCalc = (UiCalculations.MainPlayerAdsCalculation) factory.getUiCalculations()
            .getCalculation(R.id.admarvel_view_layout_background);
        // The calculation is cached against the current page master before its values are read.
        mainPlayerCalc.cache(factory.getUiCalculations(), pageMaster);
        // Height plus bottom margin, so a cached height of 120 and a bottom margin of 16 give a
        // 136 px line; the float is truncated when cast to int.
        float height = mainPlayerCalc.getCached(CalculationTypes.Height) +
            mainPlayerCalc.getCached(CalculationTypes.BottomMargin);

        if (factory.getMainActivity().getUiManager().isTvMode()) {
            // In TV mode the spacer collapses to zero height.
            line.setLineHeight(0);
        } else {
            line.setLineHeight((int) height);
        }


        // The packed local id becomes the line's view type; the adapter decodes it in
        // onCreateViewHolder to find the controller and build the holder.
        line.setType(
            BlockFactory.getLocalId(true, line.getLineStyle(), 18,
                                    BlockFactory.LineTypes.TYPE_FAKE));
        data.getLines().add(line);


        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent,
                                             int itemType, int lineType, int itemsCount, boolean showText)
    {

        VerticalItemView itemTypeContainer = new VerticalItemView(factory.getContext());
        itemTypeContainer.setBackgroundDrawable(new ColorDrawable(
            factory.getContext().getResources().getColor(R.color.vertical_ui_list_background)));

        RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
        // The container starts at zero height; the real height is applied by updateUi when the
        // line is bound.
        layoutParams.height = 0;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        itemTypeContainer.setLayoutParams(layoutParams);
        itemTypeContainer.initialize();

        VerticalUiViewHolder itemHolder = new VerticalUiViewHolder(itemTypeContainer);
        itemHolder.setController(this);
        itemHolder.setAdapter(adapter);
        itemHolder.setBlockView(itemTypeContainer);
        return itemHolder;
    }


    @Override
    public void updateUi(VerticalUiLine lineItem)
    {
        VerticalItemView itemView = lineItem.getViewHolder().getBlockView();
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // The height is reapplied from the line on each bind, so a recycled container always takes
        // its current line's height.
        params.height = lineItem.getLineHeight();
        itemView.setLayoutParams(params);
    }


    @Override
    protected int getLineType(PageMasterItem pageItem)
    {
        return BlockFactory.LineTypes.TYPE_FAKE;
    }

}
