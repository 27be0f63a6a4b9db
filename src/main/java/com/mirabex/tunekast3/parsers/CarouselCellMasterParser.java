/*
 * Builds a CarouselCellMaster with one CarouselCellItem for each object in cells, then stores the
 * raw text and marks the master loaded.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CarouselCellItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;

import org.json.JSONObject;

/**
 * {"cells":[{"cell_id","cell_img","cell_img_width","cell_img_height","cell_img_md5","cell_txt",
 * "cell_atn_url","cell_atn_dest"}]}; the master keeps the raw answer as its JSON data.
 */
public class CarouselCellMasterParser extends JsonModelParser<CarouselCellMaster> {

	@Override
	protected CarouselCellMaster parseJson(JSONObject json, String value) {
		CarouselCellMaster master = new CarouselCellMaster();
		for (JSONObject cell : objects(json, "cells")) {
			CarouselCellItem item = new CarouselCellItem();
			item.setCellId(cell.optString("cell_id"));
			item.setCellImg(cell.optString("cell_img"));
			// Width and height stay the strings they were received as, and become "" when missing;
			// nothing here converts them to numbers.
			item.setCellImageWidth(cell.optString("cell_img_width"));
			item.setCellImageHeight(cell.optString("cell_img_height"));
			item.setCellImgMd5(cell.optString("cell_img_md5"));
			item.setCellText(cell.optString("cell_txt"));
			item.setCellAtnUrl(cell.optString("cell_atn_url"));
			item.setCellAtnDest(cell.optString("cell_atn_dest"));
			master.addItem(item);
		}
		master.setJsonData(value);
		// Set last, once every cell has been added; a missing cells key still gives a loaded
		// master with no items.
		master.setLoadComplete(true);
		return master;
	}
}
