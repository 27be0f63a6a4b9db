package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.ui.MenuActions;

import java.util.ArrayList;

/**
 * Base of the controllers BlockFactory creates (by reflection, one per block content type): it
 * turns a page item into block data and lines, loads the block's content, builds the view holders
 * of its line types and binds lines to them. It pauses and resumes its blocks' polling with the
 * activity.
 */
public abstract class BlockItemController implements VerticalUiController.ActivityListener {

    protected BlockFactory factory;
    protected int type;
    /**
     * Every access holds the lock on this list, because blocks are registered, paused, resumed and
     * cleared from more than one place.
     */
    protected final ArrayList<VereticalUiBlockData> blocks = new ArrayList<>();
    /**
     * Keeps the controller from being added as an activity listener twice. It is reset by clear.
     */
    private boolean activityListenerRegistered = false;

    public void initialize(BlockFactory factory, int type) {
        this.factory = factory;
        this.type = type;
    }

    public BlockFactory getFactory() {
        return factory;
    }

    public int getType() {
        return type;
    }

    /**
     * Creates the block data of one page item; subclasses return their own data class.
     */
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        VereticalUiBlockData data = new VereticalUiBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    /**
     * Gives the block an id and keeps it, so it follows the activity's pause and resume and is
     * cleared with the controller.
     */
    public void registerBlock(VereticalUiBlockData data) {
        // The factory hands out the ids, so they stay distinct across all controllers.
        data.setId(factory.getNextBlockDataId());
        synchronized (blocks) {
            blocks.add(data);
        }
    }

    /**
     * Builds one line per entry of the page item's layout style; each entry is the number of
     * cells side by side, and each line shows the model items from the sum of the earlier
     * entries on.
     */
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData data = newBlockDataData(pageItem);
        int contentType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
        int lineType = getLineType(pageItem);
        // Example: layout style [1, 2, 2] gives three lines with data indexes 0, 1 and 3. They
        // show item 0, items 1-2 and items 3-4.
        int startIndex = 0;
        for (int style : pageItem.getParsedLayoutStyle()) {
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(data);
            line.setLineStyle(style);
            line.setDataIndex(startIndex);
            // The line's view type combines line style, content type and line type. The line type
            // and item type can be read back from it.
            line.setType(BlockFactory.getLocalId(true, style, contentType, lineType));
            // Each entry must be above zero. With a screen width of 1080, a style of 2 gives a
            // line height of 540.
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / style);
            startIndex += style;
            data.getLines().add(line);
        }
        return data;
    }

    /**
     * Loads the block's content; runs on one of BlockFactory's loader threads.
     */
    public void preloadData(VereticalUiBlockData data) {
    }

    public abstract VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent,
                                                      int itemType, int lineType, int itemsCount, boolean showText);

    /**
     * Binds the line to the views of its holder, after the adapter set the line's holder and
     * position.
     */
    public abstract void updateUi(VerticalUiLine line);

    protected abstract int getLineType(PageMasterItem pageItem);

    /**
     * Lets the controller follow the activity's pause and resume; registered once whatever the
     * number of its blocks.
     */
    public void registerActivityListener(VerticalUiController verticalUiController) {
        if (!activityListenerRegistered) {
            activityListenerRegistered = true;
            verticalUiController.addActivityListener(this);
        }
    }

    @Override
    public void onPause(Activity activity) {
        synchronized (blocks) {
            for (VereticalUiBlockData block : blocks) {
                block.pause();
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        synchronized (blocks) {
            for (VereticalUiBlockData block : blocks) {
                block.resume();
            }
        }
    }

    /**
     * Stops and forgets every block of the controller (the page is rebuilt or closed).
     */
    public void clear() {
        ArrayList<VereticalUiBlockData> toClear;
        synchronized (blocks) {
            // The list is copied and emptied under the lock. The blocks are then cleared outside
            // it, so block.clear never runs while the list is locked.
            toClear = new ArrayList<>(blocks);
            blocks.clear();
        }
        for (VereticalUiBlockData block : toClear) {
            block.clear();
        }
        // Removed here so that a later registerActivityListener call adds the controller again.
        if (activityListenerRegistered) {
            activityListenerRegistered = false;
            factory.verticalUi().removeActivityListener(this);
        }
    }

    /**
     * Points a "more" cell at the block's full list: the RSS list screen with the block's more
     * url (or its first more url) and next screen title.
     */
    public void setupMoreForRss(VerticalUiLine line, VerticalViewMoreCell moreCell) {
        PageMasterItem pageItem = line.getData().getPageItem();
        String url = pageItem.getLayoutMoreUrl();
        // Falls back to the first of the more urls only when the single more url is empty.
        if (TextUtils.isEmpty(url) && pageItem.getLayoutMoreUrls().size() > 0) {
            url = pageItem.getLayoutMoreUrls().get(0);
        }
        moreCell.setData(line);
        moreCell.setUrl(url);
        moreCell.setSrcUrl(pageItem.getLayoutPollUrl());
        moreCell.setDestType(MenuActions.RSS_ITEMS);
        // The same next screen title serves as the cell's first line and as the title of the
        // screen it opens.
        moreCell.setLine1(pageItem.getLayoutNxtScrnTitle());
        moreCell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
        moreCell.setAnalyticsEvent(pageItem.getEventName());
        moreCell.setReady(true);
    }

    /**
     * Shows the block's title (and title image) in a title cell.
     */
    public void setupTitle(VerticalItemView view, VerticalUiLine line) {
        PageMasterItem pageItem = line.getData().getPageItem();
        VerticalViewTitleCell titleCell = (VerticalViewTitleCell) view;
        titleCell.setData(line);
        titleCell.setTitle(pageItem.getLayoutTitle());
        titleCell.setTitleImage(pageItem.getLayoutTitleImageUrl());
    }
}
