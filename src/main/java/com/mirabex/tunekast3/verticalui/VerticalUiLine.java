package com.mirabex.tunekast3.verticalui;

/**
 * One row of the vertical list: which block it belongs to, which model items it shows (from
 * dataIndex, lineStyle of them side by side), its encoded view type, height and current holder.
 */
public class VerticalUiLine {

    /**
     * Index, in the block's data, of the first model item this line shows.
     */
    private int dataIndex;
    private VereticalUiBlockData data;
    /**
     * Number of model items shown side by side on this line, counted from dataIndex; 1 unless set.
     */
    private int lineStyle = 1;
    private boolean blockStart;
    private int type;
    private BlockItemController controller;
    private int lineHeight;
    /**
     * The holder currently bound to this line; null until one is set.
     */
    private VerticalUiViewHolder viewHolder;
    private int id;
    /**
     * Stays -1 until a position is set, so -1 means the line has no place in the list yet.
     */
    private int position = -1;

    /**
     * Free slot for the block controller's per-line state (e.g. the ad cells' load states).
     */
    public Object tag;

    public VerticalUiLine() {
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public VereticalUiBlockData getData() {
        return data;
    }

    public void setData(VereticalUiBlockData data) {
        this.data = data;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public boolean isBlockStart() {
        return blockStart;
    }

    public void setBlockStart(boolean blockStart) {
        this.blockStart = blockStart;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BlockItemController getController() {
        return controller;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public VerticalUiViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(VerticalUiViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
