package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * An ordered list of download items, looked up by episode id.
 */
public class DownloadMaster {

	private final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

	/**
	 * The list itself, not a copy. Changes made through it change this master.
	 */
	public ArrayList<DownloadItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	/**
	 * The index of the first item with the given id, or -1.
	 */
	public int getItemIndexById(String id) {
		for (int i = 0; i < items.size(); i++) {
			// A null id matches nothing, not even items without an id.
			if (id != null && id.equals(items.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes only the first match. Later items with the same id stay.
	 */
	public void removeItemWithId(String id) {
		int index = getItemIndexById(id);
		if (index >= 0) {
			items.remove(index);
		}
	}
}
