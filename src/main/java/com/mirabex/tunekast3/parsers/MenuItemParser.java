package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.EventName;
import com.mirabex.tunekast3.models.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes one menu entry of the navigation control.
 */
public class MenuItemParser extends JsonModelParser<MenuItem> implements Serializer<MenuItem, JSONObject> {

	@Override
	protected MenuItem parseJson(JSONObject json, String text) {
		return deserialize(json, null);
	}

	@Override
	public MenuItem deserialize(JSONObject o, MenuItem item) {
		if (item == null) {
			item = new MenuItem();
		}
		item.setName(o.optString("name"));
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

	@Override
	public JSONObject serialize(MenuItem item, JSONObject o) {
		if (o == null) {
			o = new JSONObject();
		}
		try {
			o.put("name", item.getName());
			o.put("app_ref_name", item.getAppRefName());
			o.put("event_name", item.getEventName().getAnalyticsEventName());
			o.put("nxt_scrn_title", item.getNextScreenTitle());
			o.put("nxt_scrn_url", item.getNextScreenUrl());
			o.put("src_url", item.getSrcUrl());
			o.put("view_type", item.getViewType());
			o.put("view_scrn", item.getViewScreen());
			o.put("enabled_url", item.getEnableUrl());
			o.put("enabled_md5", item.getEnableMd5());
			o.put("base_menu_position", item.getBaseMenuPosition());
		} catch (JSONException e) {
			// keys are never null
		}
		return o;
	}
}
