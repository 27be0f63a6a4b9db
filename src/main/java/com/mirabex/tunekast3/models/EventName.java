package com.mirabex.tunekast3.models;

import android.text.TextUtils;

/**
 * The analytics event a menu item or page block sends when used (its "event_name"); an item
 * without one sends none.
 */
public class EventName {

	private final String name;

	public EventName(String name) {
		this.name = name;
	}

	/**
	 * Both null and "" count as no event.
	 */
	public boolean supported() {
		return !TextUtils.isEmpty(name);
	}

	public String getAnalyticsEventName() {
		return name;
	}
}
