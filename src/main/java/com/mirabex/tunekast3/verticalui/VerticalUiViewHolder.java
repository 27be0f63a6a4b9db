/*
 * Wraps one block row's view for the RecyclerView, turning off drawing caches on it and keeping
 * the adapter, the owning block controller and the block view, which createHolder sets right after
 * construction.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder for vertical ui
 */
public class VerticalUiViewHolder extends RecyclerView.ViewHolder
{
  private MainScreenRecyclerAdapter adapter;
  private BlockItemController controller;
  private VerticalItemView blockView;

  public VerticalUiViewHolder(View itemView)
  {
    super(itemView);
    VerticalViewAdapter.disableDrawingCaches(itemView);
    setIsRecyclable(true);
  }

  public void setAdapter(MainScreenRecyclerAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void setController(BlockItemController controller)
  {
    this.controller = controller;
  }

  public BlockItemController getController()
  {
    return controller;
  }

  public VerticalItemView getBlockView()
  {
    return blockView;
  }

  public void setBlockView(VerticalItemView blockView)
  {
    this.blockView = blockView;
  }
}
