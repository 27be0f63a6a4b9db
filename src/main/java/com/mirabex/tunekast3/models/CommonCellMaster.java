/*
 * Holds an ordered list of CommonCellItem entries with a stored JSON string and load-complete and
 * needs-refresh flags. equals compares the lists element by element through CommonCellItem.equals.
 * A set needRefresh flag on either side makes equals return false, so a difference can be forced
 * even when every item matches.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {

    private static final long serialVersionUID = -1617066491057449401L;

    private String jsonData;

    private boolean isLoadComplete;

    private boolean needRefresh;

    public String getJsonData(Context context)
    {
        return jsonData;
    }

    public void setJsonData(String jsonData)
    {
        this.jsonData = jsonData;
    }

    public CommonCellMaster()
    {
        items = new ArrayList<CommonCellItem>();
        needRefresh = false;
    }

    private ArrayList<CommonCellItem> items;

    public ArrayList<CommonCellItem> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<CommonCellItem> items)
    {
        this.items = items;
    }

    public int size()
    {
        if (items != null)
        {
            return items.size();
        }

        return 0;
    }

    /**
     * Negative or too-large indexes, and a null list, yield null rather than an exception.
     */
    public CommonCellItem getItem(int i)
    {
        if (items != null && i >= 0 && i < items.size())
        {
            return items.get(i);
        }

        return null;
    }

    public void addItem(CommonCellItem item)
    {
        // No null guard here: after setItems(null) this throws NullPointerException.
        items.add(item);
    }

    public boolean getLoadComplete()
    {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean value)
    {
        isLoadComplete = value;
    }

    public void setNeedRefresh(boolean needRefresh)
    {
        this.needRefresh = needRefresh;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only items feeds the hash, matching equals; the flags do not, so a flagged instance
        // still hashes like an unflagged one.
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Tested before identity, so a flagged instance is unequal even to itself.
        if(needRefresh)
        {
            return false;
        }
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        final boolean isNeedRefresh = ((CommonCellMaster) obj).isNeedRefresh();

        if(isNeedRefresh)
        {
            return false;
        }

        final CommonCellMaster other = (CommonCellMaster) obj;

        if (items == null)
        {
            if (other.items != null)
                return false;
        }
        else if (!items.equals(other.items))
            return false;

        return true;
    }

    private boolean isNeedRefresh()
    {
        return needRefresh;
    }

    /**
     * Gives the list's element type at runtime, which the generic ArrayList does not keep after
     * type erasure.
     */
    public Class getItemsClass() {
        return CommonCellItem.class;
    }
}
