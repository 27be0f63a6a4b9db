/*
 * Copies one JSON menu entry's keys onto a MenuItem, creating the item when the caller passes
 * none; NavigationControlParser calls it once per entry of its "items" array.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.EventName;
import com.mirabex.tunekast3.models.MenuItem;

import org.json.JSONObject;

/**
 * Reads one menu entry of the navigation control.
 */
public class MenuItemParser {

	/** Fills item (a new one when null) from o. */
	public MenuItem deserialize(JSONObject o, MenuItem item) {
		if (item == null) {
			item = new MenuItem();
		}
		item.setName(o.optString("name"));
		// Unlike the other keys, a missing app_ref_name leaves null rather than an empty string.
		item.setAppRefName(o.optString("app_ref_name", null));
		item.setEventName(new EventName(o.optString("event_name")));
		item.setNextScreenTitle(o.optString("nxt_scrn_title"));
		item.setNextScreenUrl(o.optString("nxt_scrn_url"));
		item.setSrcUrl(o.optString("src_url"));
		item.setViewType(o.optString("view_type"));
		item.setViewScreen(o.optString("view_scrn"));
		item.setEnableUrl(o.optString("enabled_url"));
		item.setEnableMd5(o.optString("enabled_md5"));
		item.setBaseMenuPosition(o.optString("base_menu_position"));
		return item;
	}
}
