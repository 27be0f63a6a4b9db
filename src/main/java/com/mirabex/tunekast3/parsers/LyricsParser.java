/*
 * Builds a Lyrics model from parsed JSON, copying title, artist and the "lyrics" text; a missing
 * key yields an empty string.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Lyrics;

import org.json.JSONObject;

public class LyricsParser extends JsonModelParser<Lyrics> {

	@Override
	protected Lyrics parseJson(JSONObject json, String value) {
		Lyrics lyrics = new Lyrics();
		lyrics.setTitle(json.optString("title"));
		lyrics.setArtist(json.optString("artist"));
		lyrics.setText(json.optString("lyrics"));
		return lyrics;
	}
}
