/*
 * Groups a list of AdCellItem objects with three layout strings, a load-complete flag, a refresh
 * flag and a raw JSON string kept for the JsonStorable contract. The JSON string is stored and
 * returned as given; nothing here builds it from the items or parses it back. Equality looks only
 * at the item list and the refresh flag, so layout strings and load state never make two masters
 * differ.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class AdCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {

	/**
	 * For serialization
	 */
	private static final long    serialVersionUID = 6459188614514132984L;

	private String               layoutMoreDest;
	private String               layoutMoreUrl;
	private String               titleLayout;

	/**
	 * Starts as an empty list, so addItem works on a fresh instance. setItems can replace it with
	 * any list, including null, which size and getItem check for.
	 */
	private ArrayList<AdCellItem> items            = new ArrayList<AdCellItem>();
	private boolean              isLoadComplete;
	private boolean              needRefresh      = false;

	/**
	 * This field contains json data for json storable interface
	 */
	private String               jsonData;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getJsonData(android.content.Context)
	 */
	@Override
	public String getJsonData(Context context) {
		// Returns whatever setJsonData last stored, ignoring the context; it is null before the
		// first call.
		return jsonData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String jsonString) {
		jsonData = jsonString;
	}

	/**
	 * @return the items
	 */
	public ArrayList<AdCellItem> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ArrayList<AdCellItem> items) {
		this.items = items;
	}

	/**
	 * Reports 0 when the list is null.
	 */
	public int size() {
		return items != null ? items.size() : 0;
	}

	public AdCellItem getItem(int index) {
		// Any index outside 0..size-1, or a null list, yields null rather than an exception. With
		// three items, getItem(3) and getItem(-1) both return null.
		if (items != null && index >= 0 && index < items.size()) {
			return items.get(index);
		}

		return null;
	}

	public void addItem(AdCellItem item) {
		items.add(item);
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean complete) {
		this.isLoadComplete = complete;
	}

	/**
	 * @return the layoutMoreDest
	 */
	public String getLayoutMoreDest() {
		return layoutMoreDest;
	}

	/**
	 * @param layoutMoreDest
	 *            the layoutMoreDest to set
	 */
	public void setLayoutMoreDest(String layoutMoreDest) {
		this.layoutMoreDest = layoutMoreDest;
	}

	/**
	 * @return the layoutMoreUrl
	 */
	public String getLayoutMoreUrl() {
		return layoutMoreUrl;
	}

	/**
	 * @param layoutMoreUrl
	 *            the layoutMoreUrl to set
	 */
	public void setLayoutMoreUrl(String layoutMoreUrl) {
		this.layoutMoreUrl = layoutMoreUrl;
	}

	/**
	 * @return the titleLayout
	 */
	public String getTitleLayout() {
		return titleLayout;
	}

	/**
	 * @param titleLayout
	 *            the titleLayout to set
	 */
	public void setTitleLayout(String titleLayout) {
		this.titleLayout = titleLayout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.polling.MetadataDrivenModel#setNeedRefresh(boolean)
	 */
	@Override
	public void setNeedRefresh(boolean refresh) {
		needRefresh = refresh;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the item list feeds the hash, matching equals; an empty list hashes to 31 + 1 = 32.
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Checked before the identity test, so while a refresh is pending this object compares
		// unequal to everything, itself included.
		if (needRefresh) {
			return false;
		}

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AdCellMaster other = (AdCellMaster) obj;
		// A pending refresh on the other object has the same effect.
		if (other.isNeedRefresh()) {
			return false;
		}

		// Lists are equal when they hold equal AdCellItem objects in the same order.
		if (items == null) {
			if (other.items != null) {
				return false;
			}
		} else if (!items.equals(other.items)) {
			return false;
		}
		return true;
	}

}
