/*
 * Maps the traffic JSON answer onto a TrafficMaster in parseJson, and generate writes the same
 * keys back, so generate's output parses into an equal model. Top-level strings and ad sizes are
 * copied one to one, and the "items" and "legend" arrays become TrafficItem and TrafficLegendItem
 * lists. Absent keys come through as empty strings or 0. The exception is road_condition, which
 * falls back to TrafficMaster.RoadCondition.UNKNOWN.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficLegendItem;
import com.mirabex.tunekast3.models.TrafficMaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the traffic answer and writes a TrafficMaster in the same form (generate), which
 * TrafficMaster.getJsonData stores.
 */
public class TrafficMasterParser extends JsonModelParser<TrafficMaster> {

	@Override
	protected TrafficMaster parseJson(JSONObject json, String text) {
		TrafficMaster master = new TrafficMaster();
		// optString without a fallback yields "" for a missing key, so after parsing the model's
		// strings are empty rather than null.
		master.setPageTitle(json.optString("page_title"));
		master.setPageName(json.optString("page_name"));
		master.setCity(json.optString("city"));
		master.setPlayAllUrl(json.optString("play_all_url"));
		master.setAdListSiteId(json.optString("ad_list_site_id"));
		master.setAdListPartnerId(json.optString("ad_list_partner_id"));
		master.setAdListParameters(json.optString("ad_list_parameters"));
		// optInt yields 0 when the key is missing or not numeric. It coerces a numeric string such
		// as "300" to 300.
		master.setAdListWidth(json.optInt("ad_list_width"));
		master.setAdListHeight(json.optInt("ad_list_height"));
		ArrayList<TrafficItem> items = new ArrayList<TrafficItem>();
		for (JSONObject o : objects(json, "items")) {
			TrafficItem item = new TrafficItem();
			item.setId(o.optString("id"));
			item.setLine1(o.optString("line1"));
			item.setLine2(o.optString("line2"));
			item.setImageUrl(o.optString("image_url"));
			item.setImageMd5(o.optString("image_md5"));
			item.setAudioUrl(o.optString("audio_url"));
			// A missing or non-numeric road_condition falls back to UNKNOWN rather than optInt's
			// usual 0.
			item.setRoadCondition(o.optInt("road_condition", TrafficMaster.RoadCondition.UNKNOWN));
			item.setRoadConditionImageUrl(o.optString("road_condition_image_url"));
			item.setRoadConditionImageMd5(o.optString("road_condition_image_md5"));
			items.add(item);
		}
		// The model gets a non-null list even when the answer has no items.
		master.setItems(items);
		ArrayList<TrafficLegendItem> legend = new ArrayList<TrafficLegendItem>();
		for (JSONObject o : objects(json, "legend")) {
			TrafficLegendItem item = new TrafficLegendItem();
			item.setTitle(o.optString("title"));
			item.setImgUrl(o.optString("img_url"));
			item.setImgMd5(o.optString("img_md5"));
			item.setRoadCondition(o.optInt("road_condition", TrafficMaster.RoadCondition.UNKNOWN));
			legend.add(item);
		}
		master.setLegendItems(legend);
		return master;
	}

	/** The JSON form of master (null lists are written as empty), or null on a JSON error. */
	public JSONObject generate(TrafficMaster master) {
		try {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so a null field is left out and
			// reads back as "" in parseJson.
			json.put("page_title", master.getPageTitle());
			json.put("page_name", master.getPageName());
			json.put("city", master.getCity());
			json.put("play_all_url", master.getPlayAllUrl());
			json.put("ad_list_site_id", master.getAdListSiteId());
			json.put("ad_list_partner_id", master.getAdListPartnerId());
			json.put("ad_list_parameters", master.getAdListParameters());
			json.put("ad_list_width", master.getAdListWidth());
			json.put("ad_list_height", master.getAdListHeight());
			JSONArray items = new JSONArray();
			// A null list is written as an empty array, so "items" is present in every generated
			// object.
			if (master.getItems() != null) {
				for (TrafficItem item : master.getItems()) {
					JSONObject o = new JSONObject();
					o.put("id", item.getId());
					o.put("line1", item.getLine1());
					o.put("line2", item.getLine2());
					o.put("image_url", item.getImageUrl());
					o.put("image_md5", item.getImageMd5());
					o.put("audio_url", item.getAudioUrl());
					// The item's int is written as is, the same form parseJson reads with optInt.
					o.put("road_condition", item.getRoadCondition());
					o.put("road_condition_image_url", item.getRoadConditionImageUrl());
					o.put("road_condition_image_md5", item.getRoadConditionImageMd5());
					items.put(o);
				}
			}
			json.put("items", items);
			JSONArray legend = new JSONArray();
			if (master.getLegendItems() != null) {
				for (TrafficLegendItem item : master.getLegendItems()) {
					JSONObject o = new JSONObject();
					o.put("title", item.getTitle());
					o.put("img_url", item.getImgUrl());
					o.put("img_md5", item.getImgMd5());
					o.put("road_condition", item.getRoadCondition());
					legend.put(o);
				}
			}
			json.put("legend", legend);
			return json;
		} catch (JSONException e) {
			LogFactory.get().e(TrafficMasterParser.class, "Fail to generate json", e);
			return null;
		}
	}
}
