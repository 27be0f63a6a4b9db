package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The podcast cells of a main-screen block, with the raw JSON they came from; equality depends on
 * the items and the refresh flag only, as for the other cell masters.
 */
public class PodcastCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {

	private static final long serialVersionUID = 1190264633524417792L;

	private ArrayList<PodcastSearchResultItem> items = new ArrayList<PodcastSearchResultItem>();

	/**
	 * Kept as set. The items are not rebuilt from it here.
	 */
	private String jsonData;

	private boolean isLoadComplete;

	/**
	 * While true, equals returns false for every object, so any comparison reports a change.
	 */
	private boolean needRefresh = false;

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public ArrayList<PodcastSearchResultItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public PodcastSearchResultItem getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public void addItem(PodcastSearchResultItem item) {
		items.add(item);
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	@Override
	public int hashCode() {
		// Ignores needRefresh. Equal objects still hash alike, because a flagged master equals
		// nothing.
		return items.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// a master flagged for refresh equals nothing, itself included
		if (needRefresh)
			return false;
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PodcastCellMaster other = (PodcastCellMaster) obj;
		// Both sides must be unflagged for the items to count.
		return !other.needRefresh && items.equals(other.items);
	}
}
