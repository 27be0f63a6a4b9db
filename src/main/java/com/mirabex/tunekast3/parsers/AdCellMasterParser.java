/*
 * Builds an AdCellMaster from the ad-cell answer: first the three layout strings, then one
 * AdCellItem for each object in cells, in array order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;

import org.json.JSONObject;

/**
 * {"title_layout","layout_more_url","layout_more_dest","cells":[{"ad_display_site_id",
 * "ad_display_partner_id","ad_display_parameters","ad_display_poll","ad_type"}]}; the master keeps
 * the raw answer as its JSON data.
 */
public class AdCellMasterParser extends JsonModelParser<AdCellMaster> {

	@Override
	protected AdCellMaster parseJson(JSONObject json, String value) {
		AdCellMaster master = new AdCellMaster();
		master.setTitleLayout(json.optString("title_layout"));
		master.setLayoutMoreUrl(json.optString("layout_more_url"));
		master.setLayoutMoreDest(json.optString("layout_more_dest"));
		// Entries of cells that are not objects are skipped, and a missing cells key gives a
		// master with no items.
		for (JSONObject cell : objects(json, "cells")) {
			AdCellItem item = new AdCellItem();
			item.setAdDisplaySiteId(cell.optString("ad_display_site_id"));
			item.setAdDisplayPartnerId(cell.optString("ad_display_partner_id"));
			item.setAdDisplayParameters(cell.optString("ad_display_parameters"));
			item.setAdDisplayPoll(cell.optString("ad_display_poll"));
			item.setAdType(cell.optString("ad_type"));
			master.addItem(item);
		}
		master.setJsonData(value);
		// Set only after every cell has been read; bad JSON never gets this far, because the base
		// parse returns null.
		master.setLoadComplete(true);
		return master;
	}
}
