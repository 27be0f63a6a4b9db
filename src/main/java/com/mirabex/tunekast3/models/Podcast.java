package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The station's list of podcasts.
 */
public class Podcast implements Serializable {

	private static final long serialVersionUID = -5005880389917232484L;

	/**
	 * Index order is the order of addPodcastItem calls.
	 */
	private final ArrayList<PodcastItem> podcastItems = new ArrayList<PodcastItem>();

	public int getSize() {
		return podcastItems.size();
	}

	/**
	 * The item at index, or null outside the list.
	 */
	public PodcastItem getPodcastItem(int index) {
		// Out-of-range indexes give null instead of throwing, so callers must check.
		return index >= 0 && index < podcastItems.size() ? podcastItems.get(index) : null;
	}

	public void addPodcastItem(PodcastItem item) {
		podcastItems.add(item);
	}
}
