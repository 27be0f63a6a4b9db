package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The breaking news items to play, and how often (in seconds) to ask for them again.
 */
public class BreakingNews {

	private int interval;
	/**
	 * Items keep the order they were added in. itemAt throws for an index outside 0 to
	 * itemsCount() - 1.
	 */
	private final List<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void addItem(BreakingNewsItem item) {
		items.add(item);
	}

	public int itemsCount() {
		return items.size();
	}

	public BreakingNewsItem itemAt(int index) {
		return items.get(index);
	}

	@Override
	public String toString() {
		// Shows each item through its own toString.
		return "BreakingNews [interval=" + interval + ", items=" + items + "]";
	}
}
