/*
 * Builds a NavigationControl, adding one MenuItem per object under "items" through the shared
 * MenuItemParser and keeping the raw text.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.NavigationControl;

import org.json.JSONObject;

/**
 * Reads the station's menu: {"element_count": n, "items": [menu entries]}.
 */
public class NavigationControlParser extends JsonModelParser<NavigationControl> {

	private final MenuItemParser itemParser = new MenuItemParser();

	@Override
	protected NavigationControl parseJson(JSONObject json, String text) {
		NavigationControl control = new NavigationControl();
		control.setJsonData(text);
		for (JSONObject o : objects(json, "items")) {
			control.addMenuItem(itemParser.deserialize(o, null));
		}
		// Runs after the loop so that, without element_count, the count falls back to the items
		// added: three items give 3.
		control.setElementCount(json.optInt("element_count", control.getSize()));
		control.setLoadComplete(true);
		return control;
	}
}
