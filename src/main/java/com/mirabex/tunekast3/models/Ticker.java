package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The headlines of the station's ticker, read from an RSS feed.
 */
public class Ticker implements Serializable {

	private static final long serialVersionUID = 2794106934417525526L;

	/**
	 * getItems returns this list itself, so callers fill it in place.
	 */
	private final ArrayList<RssItem> items = new ArrayList<RssItem>();

	public ArrayList<RssItem> getItems() {
		return items;
	}
}
