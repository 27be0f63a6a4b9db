/*
 * Builds a Podcast listing by creating one PodcastItem per object under "podcasts", copying its
 * name, descriptions, image URL and next-screen URL, and adding the items in array order. Missing
 * keys give empty strings; no raw text or load flag is kept.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;

import org.json.JSONObject;

/**
 * {"podcasts":[{"podcast_name","podcast_description","podcast_additional_description","img_url",
 * "nxt_scrn_url"}]}
 */
public class PodcastParser extends JsonModelParser<Podcast> {

	@Override
	protected Podcast parseJson(JSONObject json, String value) {
		Podcast podcast = new Podcast();
		for (JSONObject itemJson : objects(json, "podcasts")) {
			PodcastItem item = new PodcastItem();
			item.setPodcastName(itemJson.optString("podcast_name"));
			item.setPodcastDescription(itemJson.optString("podcast_description"));
			item.setPodcastAdditionalDescription(itemJson.optString("podcast_additional_description"));
			item.setImgUrl(itemJson.optString("img_url"));
			item.setNxtScrnUrl(itemJson.optString("nxt_scrn_url"));
			podcast.addPodcastItem(item);
		}
		return podcast;
	}
}
