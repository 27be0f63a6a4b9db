/*
 * Holds an ordered list of CarouselCellItem entries, a stored JSON string, and load-complete and
 * needs-refresh flags. Equality and hashing depend only on the item list. A set needRefresh flag
 * on either side makes equals return false, so setting it forces any comparison with this instance
 * to report a difference.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class CarouselCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {

    private String jsonData;

    private boolean isLoadComplete;

    private boolean needRefresh;

    /**
     * Returns the stored string as is; the Context argument is not used.
     */
    public String getJsonData(Context context)
    {
        return jsonData;
    }

    public void setJsonData(String jsonData)
    {
        this.jsonData = jsonData;
    }

    public CarouselCellMaster()
    {
        items = new ArrayList<CarouselCellItem>();
        needRefresh = false;
    }

    private ArrayList<CarouselCellItem> items;

    public ArrayList<CarouselCellItem> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<CarouselCellItem> items)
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
     * Returns null for a null list or for an index outside 0..size-1, such as i = 3 on a
     * three-item list.
     */
    public CarouselCellItem getItem(int i)
    {
        if (items != null && i >= 0 && i < items.size())
        {
            return items.get(i);
        }

        return null;
    }

    public void addItem(CarouselCellItem item)
    {
        // Has no null guard, unlike size and getItem, so after setItems(null) this throws
        // NullPointerException.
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
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Checked before the identity test, so an instance with needRefresh set is not equal even
        // to itself. isLoadComplete and jsonData play no part in equality.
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

        final boolean isNeedRefresh = ((CarouselCellMaster) obj).isNeedRefresh();

        if(isNeedRefresh)
        {
            return false;
        }

        final CarouselCellMaster other = (CarouselCellMaster) obj;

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
}
