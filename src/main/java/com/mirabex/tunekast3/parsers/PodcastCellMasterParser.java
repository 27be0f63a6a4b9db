package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastCellMaster;

import org.json.JSONObject;

/**
 * {"cells":[item as in PodcastSearchResultParser]}; the master keeps the raw answer as its JSON
 * data.
 */
public class PodcastCellMasterParser extends JsonModelParser<PodcastCellMaster> {

	@Override
	protected PodcastCellMaster parseJson(JSONObject json, String value) {
		PodcastCellMaster master = new PodcastCellMaster();
		for (JSONObject cell : objects(json, "cells")) {
			// Each item also keeps its own re-serialized JSON.
			master.addItem(PodcastSearchResultParser.readItem(cell));
		}
		// The master stores the whole answer as received.
		master.setJsonData(value);
		master.setLoadComplete(true);
		return master;
	}
}
