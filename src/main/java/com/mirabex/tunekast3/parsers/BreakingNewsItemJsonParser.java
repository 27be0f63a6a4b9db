/*
 * Reads one breaking news item from a JSON object; BreakingNewsParser also calls parseItem for
 * each entry of its items array.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.BreakingNewsItem;

import org.json.JSONObject;

/**
 * Reads one breaking news item (BreakingNewsItem.getJsonData: audio_id, audio_url, image_url,
 * image_md5, time, lines).
 */
public class BreakingNewsItemJsonParser extends JsonModelParser<BreakingNewsItem> {

	@Override
	protected BreakingNewsItem parseJson(JSONObject json, String text) {
		return parseItem(json);
	}

	/**
	 * Package-visible, so the list parser can reuse it without turning each item back into a
	 * string.
	 */
	BreakingNewsItem parseItem(JSONObject json) {
		BreakingNewsItem item = new BreakingNewsItem();
		item.setAudioId(json.optString("audio_id"));
		item.setAudioUrl(json.optString("audio_url"));
		item.setImageUrl(json.optString("image_url"));
		item.setImageMd5(json.optString("image_md5"));
		item.setTime(json.optString("time"));
		// Lines are added in array order, and a missing lines key gives an item with no lines.
		for (String line : strings(json, "lines")) {
			item.addLine(line);
		}
		return item;
	}
}
