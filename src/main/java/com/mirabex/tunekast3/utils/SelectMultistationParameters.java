package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stations a genre or city row of the station list opens, handed to SelectStationActivity in
 * its intent under this class's simple name.
 */
public class SelectMultistationParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so a new instance never hands out a null list; setItems keeps the given list
	 * itself, not a copy.
	 */
	private ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();

	public ArrayList<MultistationItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<MultistationItem> items) {
		this.items = items;
	}
}
