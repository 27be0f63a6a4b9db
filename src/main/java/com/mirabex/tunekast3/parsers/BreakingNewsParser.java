/*
 * Builds BreakingNews from the interval and one item for each object in items.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.BreakingNews;

import org.json.JSONObject;

/**
 * Reads the breaking news answer: {"interval": seconds, "items": [breaking news items]}.
 */
public class BreakingNewsParser extends JsonModelParser<BreakingNews> {

	/**
	 * One instance serves every item, since parseItem keeps no state between calls.
	 */
	private final BreakingNewsItemJsonParser itemParser = new BreakingNewsItemJsonParser();

	@Override
	protected BreakingNews parseJson(JSONObject json, String text) {
		BreakingNews news = new BreakingNews();
		// A missing interval reads as 0.
		news.setInterval(json.optInt("interval"));
		for (JSONObject o : objects(json, "items")) {
			news.addItem(itemParser.parseItem(o));
		}
		return news;
	}
}
