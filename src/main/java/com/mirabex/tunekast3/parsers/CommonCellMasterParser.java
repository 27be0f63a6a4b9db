/*
 * Builds a CommonCellMaster with one item for each object in cells, made by readItem, then stores
 * the raw text and marks the master loaded.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;

import org.json.JSONObject;

/**
 * {"cells":[cell]}; the master keeps the raw answer as its JSON data.
 */
public class CommonCellMasterParser extends JsonModelParser<CommonCellMaster> {

	@Override
	protected CommonCellMaster parseJson(JSONObject json, String value) {
		CommonCellMaster master = new CommonCellMaster();
		// Entries that are not objects are skipped; with no cells key the master is empty but
		// still marked loaded.
		for (JSONObject cell : objects(json, "cells")) {
			master.addItem(readItem(cell));
		}
		master.setJsonData(value);
		master.setLoadComplete(true);
		return master;
	}

	/**
	 * Every field is set ("" when missing), as CommonCellItem.equals needs.
	 */
	static CommonCellItem readItem(JSONObject cell) {
		CommonCellItem item = new CommonCellItem();
		item.setCellId(cell.optString("cell_id"));
		item.setCellImg(cell.optString("cell_img"));
		item.setCellImgMd5(cell.optString("cell_img_md5"));
		item.setCellText(cell.optString("cell_txt"));
		item.setCellTitle(cell.optString("cell_title"));
		item.setCellSubtitle(cell.optString("cell_subtitle"));
		item.setCellAtnUrl(cell.optString("cell_atn_url"));
		item.setCellAtnDest(cell.optString("cell_atn_dest"));
		// This key is audio_url, without the cell_ prefix that the other keys have.
		item.setAudioUrl(cell.optString("audio_url"));
		return item;
	}
}
