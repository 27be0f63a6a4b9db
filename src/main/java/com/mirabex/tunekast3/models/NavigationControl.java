package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.util.ArrayList;

/**
 * The station's menu: all entries, and the same entries without the ad slot (named "ad").
 */
public class NavigationControl implements JsonStorable {

	private String jsonData;
	private boolean isLoadComplete;
	private int elementCount;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * Shares the item objects of menuItems and keeps their order, minus the ad slot.
	 */
	private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
		this.isLoadComplete = loadComplete;
	}

	/** Adds an entry to both lists, or only to the full list when it is the ad slot. */
	public void addMenuItem(MenuItem item) {
		menuItems.add(item);
		// The ad name matches in any case. A null name counts as not ad, so that entry goes into
		// both lists.
		if (!"ad".equalsIgnoreCase(item.getName())) {
			menuItemsWithoutAd.add(item);
		}
	}

	public ArrayList<MenuItem> getMenuItems() {
		return menuItems;
	}

	public ArrayList<MenuItem> getMenuItemsWithoutAd() {
		return menuItemsWithoutAd;
	}

	/**
	 * Counts the ad slot too, and can differ from the announced getElementCount().
	 */
	public int getSize() {
		return menuItems.size();
	}

	public int getSizeWithoutAd() {
		return menuItemsWithoutAd.size();
	}

	/** Number of menu elements the server announced ("element_count"). */
	public int getElementCount() {
		return elementCount;
	}

	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
	}

	/** The first entry whose name or app reference name equals value (any case), or null. */
	public MenuItem findByNameOrAppRefName(String value) {
		for (MenuItem item : menuItems) {
			// value must not be null, or this throws. Null entries are skipped. The full list is
			// searched, so the ad slot can be found.
			if (item != null && (value.equalsIgnoreCase(item.getName()) || value.equalsIgnoreCase(item.getAppRefName()))) {
				return item;
			}
		}
		return null;
	}
}
