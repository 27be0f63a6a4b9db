/*
 * Holds an ordered list of web view cells along with raw JSON text, a load-complete flag and a
 * needRefresh flag. Equality and hash depend on the item list alone, compared element by element
 * through WebViewCellItem.equals. A needRefresh flag set on either side makes equals return false.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewCellMaster implements Serializable, JsonStorable, MetadataDrivenModel
{
	private static final long serialVersionUID = -6472051976952944433L;

	private ArrayList<WebViewCellItem> items = new ArrayList<WebViewCellItem>();

	private String jsonData;

	private boolean isLoadComplete;

	private boolean needRefresh = false;
	
	@Override
	public String getJsonData(Context context)
	{
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData)
	{
		this.jsonData = jsonData;
	}

	/**
	 * @return the items
	 */
	public ArrayList<WebViewCellItem> getItems()
	{
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ArrayList<WebViewCellItem> items)
	{
		this.items = items;
	}
	
	/**
	 * Get the number of cell items
	 * 
	 * @return the number of cell items
	 */
	public int size()
	{
		// Returns 0 rather than throwing when setItems left the list null.
		int size = 0;
		
		if (items != null)
		{
			size = items.size();
		}
		
		return size;
	}

	/**
	 * Get a cell item given the position
	 * 
	 * @param position
	 *            [in] The given position
	 * @return The cell item
	 */
	public WebViewCellItem getItem(int position)
	{
		WebViewCellItem webViewCellItem = null;

		// Out-of-range positions and a null list yield null instead of an exception.
		if (items != null && position >= 0 && position < items.size())
			webViewCellItem = items.get(position);

		return webViewCellItem;
	}

	public void addItem(WebViewCellItem item)
	{
		items.add(item);
	}

	@Override
	public boolean getLoadComplete()
	{
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete)
	{
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh)
	{
		this.needRefresh = needRefresh;
	}

	/**
	 * Private; equals calls it on the other instance, which code in the same class is allowed to
	 * do.
	 */
	private boolean isNeedRefresh()
	{
		return needRefresh;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Tested before the identity check, so a flagged master is unequal even to itself.
		if (needRefresh)
			return false;
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WebViewCellMaster other = (WebViewCellMaster) obj;
		if (other.isNeedRefresh())
			return false;
		// ArrayList.equals compares sizes and then elements in order, so the same cells in a
		// different order make the masters unequal.
		if (items == null)
		{
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}

}
