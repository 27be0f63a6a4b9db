/*
 * Keeps search hits in one final list, created empty. getItems returns that live list, so hits are
 * added through it, in order.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The podcasts and episodes a podcast search found.
 */
public class PodcastSearchResult implements Serializable {

	private static final long serialVersionUID = 8087232916405658946L;

	private final ArrayList<PodcastSearchResultItem> items = new ArrayList<PodcastSearchResultItem>();

	public ArrayList<PodcastSearchResultItem> getItems() {
		return items;
	}
}
