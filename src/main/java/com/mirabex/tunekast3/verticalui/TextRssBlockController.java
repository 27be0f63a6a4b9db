/*
 * Builds and drives the rows of a text RSS block in a vertical RecyclerView page. createBlockData
 * takes the item rows made by the base class and adds an optional share or title row at the top
 * and an optional "more" row at the end, giving each row a packed local view type and a
 * precomputed height. createHolder inflates the matching view for each local type. updateUi fills
 * that view according to the block data's state: cleared placeholders while loading, and items
 * from the polled RssChannel once ready. preloadData starts the block's polling, which supplies
 * the model that updateUi reads.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

/**
 * Controller for Text RSS block. It create views, bind model and view
 *
 */
public class TextRssBlockController extends BlockItemController
{
  @Override
  protected VereticalUiBlockData newBlockDataData(PageMasterItem item)
  {
    // Registers the new data with the base controller before returning it; preloadData later casts
    // this same object back to TextRssBlockData.
    TextRssBlockData data = new TextRssBlockData(this, item);
    registerBlock(data);
    return data;
  }

  @Override
  public void preloadData(VereticalUiBlockData data)
  {
    TextRssBlockData textRssData = (TextRssBlockData) data;
    // Polling is what supplies the model that updateUi later reads as an RssChannel.
    textRssData.startPolling();
  }

  @Override
  public VereticalUiBlockData createBlockData(PageMasterItem item)
  {
    // The lines returned by the base class are the item rows; the rest of this method sizes them
    // and adds a header and a footer row around them.
    VereticalUiBlockData data = super.createBlockData(item);

    String layoutTitle = item.getLayoutTitle();
    String layoutTitleImageUrl = item.getLayoutTitleImageUrl();
    // The content type is packed into each row's local id together with the header flag, style and
    // line type, so updateUi can recover the line type later.
    int blockContentType = factory.getContentBlockTypeByName(item.getLayoutContent());
    VerticalUiLine lineTitle = null;
    // A share row takes precedence: when one is built, the title row below is skipped even if a
    // title or title image is set.
    boolean hasShareLine = false;

    if (item.isLayoutShare())
    {
      // Any value other than 10 or 20 builds no share row, so the title check below decides the
      // header instead.
      int layoutContentType = BlockFactory.LayoutContentTypes.fromString(item.getLayoutContentType());
      //FACEBOOK (10) OR TWITTER (20)
      if (layoutContentType == 10 || layoutContentType == 20)
      {
        hasShareLine = true;
        lineTitle = new VerticalUiLine();
        lineTitle.setController(this);
        lineTitle.setData(data);
        //LINE STYLE - means amount of elements in one line
        lineTitle.setLineStyle(1);

        //TYPE
        int viewType = layoutContentType == 10 ?
                BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;

        // Packs header flag, style, content type and line type into one local id;
        // getLineTypeFromLocalId in updateUi extracts the line type again.
        lineTitle.setType(BlockFactory.getLocalId(true, lineTitle.getLineStyle(),
                blockContentType, viewType));

        UiCalculations calculations = getFactory().getUiCalculations();
        // The height comes from the calculation for share cells, the same id under which
        // createHolder registers share views.
        lineTitle.setLineHeight(calculations.get(R.id.block_id_share_cell, CalculationTypes.Height));
      }
    }
    // A title row needs either a title text or a title image URL; with both empty and no share row
    // there is no header at all.
    if(!hasShareLine && (!TextUtils.isEmpty(layoutTitle) || !TextUtils.isEmpty(layoutTitleImageUrl)))
    {
      lineTitle = new VerticalUiLine();
      lineTitle.setController(this);
      lineTitle.setData(data);
      //LINE STYLE - means amount of elements in one line
      lineTitle.setLineStyle(1);

      //TYPE
      lineTitle.setType(BlockFactory.getLocalId(true, lineTitle.getLineStyle(),
              blockContentType, BlockFactory.LineTypes.TYPE_COMMON_TITLE));

      TypedUiCalculation calculation = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell);
      // Uses the cached title height rather than recomputing it.
      lineTitle.setLineHeight(calculation.getCached(CalculationTypes.Height));
    }

    // Header and more rows are only added when the base class produced at least one item row, so a
    // block with no item rows gets neither.
    boolean needMoreLine = false;
    //LINES
    if (data.getLines().size() > 0)
    {
      needMoreLine = true;
      UiCalculations calculations = factory.getUiCalculations();
      VerticalUiCellCalculation uiCalculation = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);
      // Each item row is sized for cells of three text lines, matching setMaxLines(3) in
      // createHolder, plus one margin above and one below; e.g. an inline height of 120 and a
      // margin of 8 give 136.
      int lineHeight = uiCalculation.getRssInlineHeight(calculations, 3);
      lineHeight += uiCalculation.getMargin() * 2;

      for (VerticalUiLine line : data.getLines())
      {
        line.setLineHeight(lineHeight);
      }

      if (lineTitle != null)
      {
        // The header is inserted at index 0 only after the loop, so its own height is not
        // overwritten with the item row height.
        data.getLines().add(0, lineTitle);
        //TODO: add title image load
      }
    }

    if (data.getLines().size() > 0)
    {
      // Marks whichever row is now first, header or first item row, as the start of the block.
      data.getLines().get(0).setBlockStart(true);
    }

    if(needMoreLine)
    {
      // A more row needs either a single more URL or a non-empty list of them.
      if (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0)
      {
        //MORE LINE LINE
        VerticalUiLine lineMore = new VerticalUiLine();
        lineMore.setController(this);
        lineMore.setData(data);
        //LINE STYLE - means amount of elements in one line
        lineMore.setLineStyle(1);

        //TYPE
        lineMore.setType(BlockFactory.getLocalId(true, lineMore.getLineStyle(),
                blockContentType, BlockFactory.LineTypes.TYPE_COMMON_MORE));

        lineMore.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
        // Appended last, so the more row closes the block.
        data.getLines().add(lineMore);
      }
    }

    return data;
  }

  @Override
  public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup viewGroup, int viewType,
                                           int localViewType, int lineStyle, boolean userFontSize)
  {
    VerticalItemView view = null;
    if (localViewType == BlockFactory.LineTypes.TYPE_COMMON_MORE)
    {
      // More, title and share views are inflated from layouts and registered with the UI
      // calculations under the same ids whose heights createBlockData reads.
      VerticalViewMoreCell moreView = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
      factory.getMainActivity().getUiManager().setDefaultFontForView(moreView);
      moreView.initialize();
      RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      moreView.setLayoutParams(layoutParams);
      moreView.setNextScreenTitle("");
      factory.getUiCalculations().setup(R.id.block_id_more_cell, moreView);
      view = moreView;
    }
    else if(localViewType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL)
    {
      UiCalculations calculations = factory.getUiCalculations();
      VerticalUiCellCalculation uiCalculation = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);

      // RSS rows are built in code: an outer item view holding one horizontal LinearLayout, with
      // one inflated text cell for each element of lineStyle.
      view = new VerticalItemView(getFactory().getContext());

      //SETUP MAIN PARAMS FOR INLINE RSS
      RecyclerView.LayoutParams initialLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
      // The calculation may return a different params object, so its return value is the one
      // applied.
      initialLayoutParams = uiCalculation.setupRssInlineItem(calculations, lineStyle, initialLayoutParams);
      view.setLayoutParams(initialLayoutParams);
      view.initialize();
      LinearLayout childesLayout = new LinearLayout(factory.getContext());
      childesLayout.setOrientation(LinearLayout.HORIZONTAL);
      view.addView(childesLayout);

      // lineStyle is the number of cells side by side; updateUi relies on child i of the inner
      // layout being cell i.
      for(int i = 0;i < lineStyle;i ++)
      {
        VerticalViewTextRssCell textRssInlineCell = (VerticalViewTextRssCell) factory.getInflater().inflate(R.layout.vertical_view_text_rss_cell, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(textRssInlineCell);
        LinearLayout.LayoutParams paramsThisView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsThisView = uiCalculation.setupRssInlineCellView(paramsThisView, calculations, 3);
        textRssInlineCell.setLayoutParams(paramsThisView);
        childesLayout.addView(textRssInlineCell);
        textRssInlineCell.initialize();
        // Three lines here matches the row height derived in createBlockData.
        textRssInlineCell.setMaxLines(3);
      }
    }
    else if (localViewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE)
    {
      VerticalViewTitleCell titleLayout = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
      factory.getMainActivity().getUiManager().setDefaultFontForView(titleLayout);
      titleLayout.initialize();
      titleLayout.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
      factory.getUiCalculations().setup(R.id.block_id_title_cell, titleLayout);
      view = titleLayout;
    }
    else if(localViewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || localViewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)
    {
      if(localViewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER)
      {
        VerticalViewShareWithTwitterCell shareView = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(shareView);
        view = shareView;
      }
      else if(localViewType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)
      {
        VerticalViewShareWithFacebookCell shareView = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(shareView);
        view = shareView;
      }

      if(view != null)
      {
        view.initialize();
        RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);
        factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
      }
    }

    // One holder type serves all local types; the controller and adapter are stored so the holder
    // can be routed back to this controller.
    VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
    holder.setController(this);
    holder.setAdapter(adapter);
    holder.setBlockView(view);
    return holder;
  }

  @Override
  public void updateUi(VerticalUiLine viewLine)
  {
    VerticalItemView view = (VerticalItemView)viewLine.getViewHolder().itemView;
    // Recovers the plain line type from the packed local id set in createBlockData.
    int viewType = BlockFactory.getLineTypeFromLocalId(viewLine.getType());

    // Rows without data, or whose data is not initialized, are left as they are.
    if(viewLine.getData() == null || viewLine.getData().getState() == VereticalUiBlockData.STATE_NOT_INITIALIZED)
      return;

    if(viewLine.getData().getState() == VereticalUiBlockData.STATE_LOAD_DATA)
    {
      if(viewType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL)
      {
        if(view != null)
        {
          // While loading, every cell becomes a cleared placeholder and the row height is the sum
          // of the cells' last measured heights.
          int blockHeight = 0;
          LinearLayout layout = (LinearLayout)view.getChildAt(0);

          for(int i = 0;i < layout.getChildCount();i ++)
          {
            VerticalViewTextRssCell textRssInlineCell = (VerticalViewTextRssCell)layout.getChildAt(i);
            textRssInlineCell.setIsLoading(true);
            textRssInlineCell.clearBlockData();
            int measuredHeight = textRssInlineCell.getMeasuredHeight();
            blockHeight += measuredHeight;
          }
          viewLine.setLineHeight(blockHeight);
        }
      }
      else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE)
      {
        view.clearBlockData();
      }
      else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_MORE)
      {
        view.clearBlockData();
        setupMoreForRss(viewLine, (VerticalViewMoreCell) view);
      }
    }
    else if(viewLine.getData().getState() == VereticalUiBlockData.STATE_READY)
    {
      if(viewType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL)
      {
        // The ready model is read as the polled RssChannel; a negative data index or no channel
        // yet leaves the row untouched.
        RssChannel rssChannel = (RssChannel)viewLine.getData().getModel();

        if(viewLine.getDataIndex() < 0 || rssChannel == null)
          return;

        int blockHeight = 0;
        LinearLayout layout = (LinearLayout)view.getChildAt(0);

        // Measuring with a zero spec, which is UNSPECIFIED, gives the row's natural height; the
        // RecyclerView top and bottom margins are then added.
        view.measure(0, 0);
        blockHeight = view.getMeasuredHeight();
        blockHeight += ((RecyclerView.LayoutParams)view.getLayoutParams()).topMargin;
        blockHeight += ((RecyclerView.LayoutParams)view.getLayoutParams()).bottomMargin;

        for(int i = 0;i < viewLine.getLineStyle();i ++)
        {
          // Cell i shows item dataIndex + i; e.g. with dataIndex 4, two cells and five items, cell
          // 0 gets item 4 and cell 1 stays a loading placeholder.
          int index = viewLine.getDataIndex() + i;
          RssItem rssItem = null;

          if(index < rssChannel.getItems().size())
          {
            rssItem = rssChannel.getItem(index);
            VerticalViewTextRssCell textRssInlineCell = (VerticalViewTextRssCell)layout.getChildAt(i);
            textRssInlineCell.setIsLoading(false);
            setupCell(textRssInlineCell, rssItem, viewLine.getLineStyle(), viewLine.getData().getPageItem());
            textRssInlineCell.setData(viewLine);
          }
          else
          {
            VerticalViewTextRssCell textRssInlineCell = (VerticalViewTextRssCell)layout.getChildAt(i);
            textRssInlineCell.setIsLoading(true);
            textRssInlineCell.clearBlockData();
            int measuredHeight = textRssInlineCell.getMeasuredHeight();
            // The row keeps at least its measured height, margins included.
            blockHeight = Math.max(blockHeight, measuredHeight);
          }
        }
        viewLine.setLineHeight(blockHeight);
      }
      else if (viewType == BlockFactory.LineTypes.TYPE_COMMON_MORE)
      {
        setupMoreForRss(viewLine, (VerticalViewMoreCell) view);
      }
      else if(viewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE)
      {
        setupTitle(view, viewLine);
      }
    }
  }

  private void setupCell(VerticalViewTextRssCell cell, RssItem item, int columnsCount, PageMasterItem pageItem)
  {
    // Title, source, guid and link come from the RSS item, while next screen title, alignment and
    // analytics event come from the page item shared by the whole block; the title is passed both
    // as content text and as plain text.
    cell.setContentText(item.getTitle());
    cell.setSource(item.getSource());
    cell.setGuid(item.getGuid());
    cell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
    cell.setTextAlign(pageItem.getParsedLayoutAlign());
    cell.setText(item.getTitle());
    cell.setUrl(item.getLink());
    cell.setAnalyticsEvent(pageItem.getEventName());
  }

  @Override
  protected int getLineType(PageMasterItem item)
  {
    // Every row the base class creates for this block gets the text RSS line type.
    return BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL;
  }
}
