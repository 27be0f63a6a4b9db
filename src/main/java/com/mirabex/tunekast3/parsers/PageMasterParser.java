/*
 * Builds a PageMaster from parsed JSON: the page name and ad settings at the top level, then one
 * PageMasterItem per object under "items", each holding layout, polling, more-link, title, share
 * and event fields. The raw text is kept as JSON data and the master is marked loaded last.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.EventName;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;

import org.json.JSONObject;

/**
 * Reads the main screen layout: ad settings and the blocks ("items").
 */
public class PageMasterParser extends JsonModelParser<PageMaster> {

	@Override
	protected PageMaster parseJson(JSONObject json, String text) {
		PageMaster master = new PageMaster();
		master.setJsonData(text);
		master.setPageName(json.optString("page_name"));
		master.setAdSiteId(json.optString("ad_site_id"));
		master.setAdPartnerId(json.optString("ad_partner_id"));
		master.setAdParamaters(json.optString("ad_parameters"));
		master.setAdWidth(json.optString("ad_width"));
		master.setAdHeight(json.optString("ad_height"));
		master.setAdPoll(json.optString("ad_poll"));
		master.setAdVideoSiteId(json.optString("ad_video_site_id"));
		master.setAdVideoPartnerId(json.optString("ad_video_partner_id"));
		master.setAdVideoParameters(json.optString("ad_video_parameters"));
		// A missing or non-numeric ad_video_lib_type gives 2; the other absent ad keys give empty
		// strings.
		master.setAdVideoLibType(json.optInt("ad_video_lib_type", 2));
		for (JSONObject o : objects(json, "items")) {
			PageMasterItem item = new PageMasterItem();
			item.setLayoutContent(o.optString("layout_content"));
			item.setLayoutContentType(o.optString("layout_content_type"));
			item.setLayoutStyle(o.optString("layout_style"));
			item.setLayoutAlign(o.optString("layout_align"));
			// layout_poll is read as a number; a missing value gives 0.
			item.setLayoutPoll(o.optInt("layout_poll"));
			item.setLayoutPollUrl(o.optString("layout_poll_url"));
			// Both the single-URL and list forms of the poll and more links are read; list entries
			// are appended to the item's own lists rather than replacing them.
			item.getLayoutPollUrls().addAll(strings(o, "layout_poll_urls"));
			item.setLayoutMoreUrl(o.optString("layout_more_url"));
			item.getLayoutMoreUrls().addAll(strings(o, "layout_more_urls"));
			item.setLayoutNxtScrnTitle(o.optString("layout_nxt_scrn_title"));
			item.setLayoutTitle(o.optString("layout_title"));
			item.setLayoutTitleImageUrl(o.optString("layout_title_image_url"));
			item.setLayoutShare(flag(o, "layout_share"));
			item.setEventName(new EventName(o.optString("event_name")));
			master.getPageItems().add(item);
		}
		master.setLoadComplete(true);
		return master;
	}
}
