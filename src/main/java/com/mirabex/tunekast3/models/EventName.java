package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The analytics event a menu item or page block sends when used (its "event_name"); an item
 * without one sends none.
 */
public class EventName implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public EventName(String name) {
		this.name = name;
	}

	public boolean supported() {
		return !TextUtils.isEmpty(name);
	}

	public String getAnalyticsEventName() {
		return name;
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
