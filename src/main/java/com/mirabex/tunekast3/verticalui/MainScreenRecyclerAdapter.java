/*
 * RecyclerView adapter over a shared list of vertical UI lines. Each position's view type is its
 * line's packed type, which is decoded to pick a block controller that builds the holder. Binding
 * records the holder and position on the line, then delegates drawing to the controller's
 * updateUi. Item ids are assigned lazily from a counter. The list is held by reference, so any
 * change to it needs a matching notify call.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class MainScreenRecyclerAdapter extends RecyclerView.Adapter<VerticalUiViewHolder> {
    /**
     * 0 marks an unassigned id; because incrementAndGet is used, the first id handed out is 2.
     */
    private AtomicInteger idGenerator = new AtomicInteger(1);

    private ArrayList<VerticalUiLine> allLines;
    private LayoutInflater layoutInflater;

    private BlockFactory factory;

    private Context context;

    public MainScreenRecyclerAdapter(Context context, ArrayList<VerticalUiLine> lines, BlockFactory blockFactory) {
        super();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.factory = blockFactory;
        // The caller's list is kept, not copied, so outside changes are seen directly.
        allLines = lines;

        RoboGuice.injectMembers(context, this);
    }

    public ArrayList<VerticalUiLine> getAllLines() {
        return allLines;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < allLines.size()) {
            return allLines.get(position).getType();
        } else {
            // Positions outside the list report view type -1.
            return -1;
        }
    }

    @Override
    public VerticalUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int itemType = BlockFactory.getItemTypeFromLocalId(viewType);
        int itemsCount = BlockFactory.getItemsCountFromLocalId(viewType);
        boolean showText = BlockFactory.getTextVisibilityFromLocalId(viewType);
        int lineType = BlockFactory.getLineTypeFromLocalId(viewType);
        // The decoded item type selects which controller is created or reused to build the holder.
        BlockItemController controller = factory.getOrCreateBlockControllerForType(itemType);
        return controller.createHolder(this, parent, itemType, lineType, itemsCount, showText);
    }

    @Override
    public void onBindViewHolder(VerticalUiViewHolder holder, int position) {
        VerticalUiLine lineItem = allLines.get(position);
        // Holder and position are stored before updateUi, because controllers read the holder's
        // views and block data uses the position for range refreshes.
        lineItem.setViewHolder(holder);
        lineItem.setPosition(position);
        holder.getController().updateUi(lineItem);
    }


    @Override
    public int getItemCount() {
        return allLines.size();
    }

    @Override
    public long getItemId(int i) {
        VerticalUiLine item = allLines.get(i);
        // An id is assigned on first request and then stays fixed for that line.
        if (item.getId() == 0) {
            item.setId(idGenerator.incrementAndGet());
        }
        return item.getId();
    }

    public void setErrorFakeBlockLine(VerticalUiLine errorFakeBlockLine) {
        this.errorFakeBlockLine = errorFakeBlockLine;
    }

    private VerticalUiLine errorFakeBlockLine;

    /**
     * False for null and for the registered error spacer line, which is compared by identity.
     */
    public boolean isValidItem(VerticalUiLine item) {
        return item != null && item != errorFakeBlockLine;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public Context getContext() {
        return context;
    }
}
