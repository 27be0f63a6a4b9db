/*
 * Builds a MultistationMaster from parsed JSON: page fields, the optional list md5, the tabs, one
 * MultistationItem per object under "stations", and the last played station id. The raw text is
 * kept as the master's JSON data, and the master is marked loaded only after every field is set.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;

import org.json.JSONObject;

import java.util.List;

/**
 * Reads the station list, the md5 probe answer ({"list_md5": ...}) and the app's stored copy
 * (with the last played station).
 */
public class MultistationMasterParser extends JsonModelParser<MultistationMaster> {

	@Override
	protected MultistationMaster parseJson(JSONObject json, String text) {
		MultistationMaster master = new MultistationMaster();
		master.setJsonData(text);
		master.setPageName(json.optString("page_name"));
		master.setPageTitle(json.optString("page_title"));
		master.setListMd5(json.optString("list_md5", null));
		List<String> tabs = strings(json, "tabs");
		// An empty or missing tab list is stored as null, not as a zero-length array.
		master.setTabs(tabs.isEmpty() ? null : tabs.toArray(new String[tabs.size()]));
		for (JSONObject o : objects(json, "stations")) {
			MultistationItem item = new MultistationItem();
			item.setStationId(o.optString("station_id"));
			item.setDisplayStationName(o.optString("station_name"));
			item.setAddress(o.optString("address"));
			item.setCity(o.optString("city"));
			item.setGenre(o.optString("genre"));
			item.setIcon(o.optString("icon_url"));
			item.setIconMd5(o.optString("icon_md5"));
			item.setNxtSrnUrl(o.optString("nxt_scrn_url"));
			item.setPodcast(flag(o, "is_podcast"));
			item.set_podcastLine2(o.optString("podcast_line2"));
			item.set_podcastLine3(o.optString("podcast_line3"));
			item.set_podcastNextScreenUrl(o.optString("podcast_nxt_scrn_url"));
			master.getStations().add(item);
		}
		// isNull is true for both an absent key and a JSON null, so either case stores null
		// instead of a string.
		master.setLastPlayedStationId(json.isNull(MultistationMaster.KEY_LAST_PLAYED_STATION_ID) ? null : json.optString(MultistationMaster.KEY_LAST_PLAYED_STATION_ID));
		master.setLoadComplete(true);
		return master;
	}
}
