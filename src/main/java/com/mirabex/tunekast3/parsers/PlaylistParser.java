/*
 * Builds a Playlist by turning each object under "cells" into a cell with
 * CommonCellMasterParser.readItem, in array order; it stores no raw text and sets no load flag.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Playlist;

import org.json.JSONObject;

/**
 * {"cells":[cell as in CommonCellMasterParser]}
 */
public class PlaylistParser extends JsonModelParser<Playlist> {

	@Override
	protected Playlist parseJson(JSONObject json, String value) {
		Playlist playlist = new Playlist();
		for (JSONObject cell : objects(json, "cells")) {
			playlist.getPlaylistCells().add(CommonCellMasterParser.readItem(cell));
		}
		return playlist;
	}
}
