/*
 * Builds a SliderMaster from parsed JSON: location, timing, interaction and polling settings plus
 * the items md5 at the top level, then one SliderMasterItem per object under "items" with its text
 * lines, cell image and action fields. The raw text is kept as JSON data, and the master is marked
 * loaded after all items are added.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;

import org.json.JSONObject;

/**
 * Reads the slider: its settings and cells.
 */
public class SliderMasterParser extends JsonModelParser<SliderMaster> {

	@Override
	protected SliderMaster parseJson(JSONObject json, String text) {
		SliderMaster master = new SliderMaster();
		master.setJsonData(text);
		master.setSliderId(json.optString("slider_id"));
		master.setCity(json.optString("city"));
		master.setState(json.optString("state"));
		master.setDateTime(json.optString("date_time"));
		master.setSliderType(json.optString("slider_type"));
		master.setSecondContent(json.optString("s_content"));
		master.setViewType(json.optString("view_type"));
		// Pause and interaction settings are kept as the strings sent; only polling_time is read
		// as a number, 0 when missing.
		master.setPauseDuration(json.optString("pause_duration"));
		master.setContOnInteract(json.optString("cont_on_interact"));
		master.setPauseOnInteract(json.optString("pause_on_interact"));
		master.setPollingTime(json.optInt("polling_time"));
		master.setPollingUrl(json.optString("polling_url"));
		master.setItemsMD5(json.optString("items_md5"));
		for (JSONObject o : objects(json, "items")) {
			SliderMasterItem item = new SliderMasterItem();
			item.setSliderCellId(o.optString("slider_cell_id"));
			item.setLine1(o.optString("line1"));
			item.setLine2(o.optString("line2"));
			item.setCellImg(o.optString("cell_img"));
			item.setCellImgMd5(o.optString("cell_img_md5"));
			item.setCellImgWidth(o.optString("cell_img_width"));
			item.setCellImgHeight(o.optString("cell_img_height"));
			item.setCellAtnType(o.optString("cell_atn_type"));
			item.setCellAtnUrl(o.optString("cell_atn_url"));
			item.setCellAtnImg(o.optString("cell_atn_img"));
			item.setCellAtnImgWidth(o.optString("cell_atn_img_width"));
			// Image widths and heights stay strings, empty for a missing key.
			item.setCellAtnImgHeigh(o.optString("cell_atn_img_height"));
			master.addSliderMenuItem(item);
		}
		master.setLoadComplete(true);
		return master;
	}
}
