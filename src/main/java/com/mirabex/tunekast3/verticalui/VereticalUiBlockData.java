/*
 * Holds the per-block state shared by a controller and its rows: the page item, the list of row
 * lines, a lifecycle state and the polling controller that supplies the model. Rows read getState
 * and getModel to decide what to show. resume and pause start and stop polling only while the
 * block is ready, and clear drops every reference and finishes polling.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;

import java.util.ArrayList;

/**
 * Holder for block polling and data
 *
 */
public class VereticalUiBlockData
{
  /**
   * Lifecycle values returned by getState; updateUi shows nothing for 0, placeholders for 1 and
   * model content for 2.
   */
  public static final int STATE_NOT_INITIALIZED= 0;
  public static final int STATE_LOAD_DATA = 1;
  public static final int STATE_READY = 2;
  public static final int STATE_CLEARED = 3;
  protected int state = STATE_NOT_INITIALIZED;
  protected PageMasterItem pageItem;
  protected ArrayList<VerticalUiLine> lines;
  protected BlockItemController controller;
  protected UIAdapter uiAdapter;
  protected ModelAdapter modelAdapter;
  protected PollingController pollingController;
  private int id;

  public VereticalUiBlockData(BlockItemController controller, PageMasterItem pageItem)
  {
    this.controller = controller;
    this.pageItem = pageItem;
    this.lines = new ArrayList<>();
  }

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public ArrayList<VerticalUiLine> getLines()
  {
    return lines;
  }

  /**
   * Null until a polling controller has been set; otherwise whatever model that controller
   * currently holds.
   */
  public Object getModel()
  {
    if(pollingController != null)
    {
      return pollingController.getModel();
    }

    return null;
  }

  public ModelAdapter getModelAdapter()
  {
    return modelAdapter;
  }

  public PageMasterItem getPageItem()
  {
    return pageItem;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  /**
   * After clear the state is back to not initialized, so resume and pause do nothing until the
   * state is set to ready again.
   */
  public void resume()
  {
    if (state == STATE_READY)
    {
      pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
    }
  }

  public void pause()
  {
    if (state == STATE_READY)
    {
      pollingController.finish();
    }
  }

  public void clear()
  {
    pageItem = null;
    state = STATE_NOT_INITIALIZED;
    lines.clear();
    controller = null;
    modelAdapter = null;
    uiAdapter = null;
    // pollingController is null-checked here, as in getModel. The other references are
    // dropped before polling is finished.
    if (pollingController != null)
    {
      pollingController.finish();
    }
    id = 0;
  }
}
