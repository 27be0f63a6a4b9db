package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Playlist;

import org.json.JSONObject;

/**
 * {"eol":"1"|"0","nxt_list_url","cells":[cell as in CommonCellMasterParser]}
 */
public class PlaylistParser extends JsonModelParser<Playlist> {

	@Override
	protected Playlist parseJson(JSONObject json, String value) {
		Playlist playlist = new Playlist();
		playlist.getCells().setEol(json.optString("eol"));
		playlist.getCells().setNextListUrl(json.optString("nxt_list_url"));
		for (JSONObject cell : objects(json, "cells")) {
			playlist.getPlaylistCells().add(CommonCellMasterParser.readItem(cell));
		}
		return playlist;
	}
}
