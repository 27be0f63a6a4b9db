/*
 * Builds a PodcastSearchResult by mapping each object under "items" through readItem. readItem is
 * shared: PodcastCellMasterParser calls it for each of its "cells", so both answers produce the
 * same item type from the same keys.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;

import org.json.JSONObject;

/**
 * {"items":[item]}; "type" 1 is a podcast (opens its episode list), 2 an episode.
 */
public class PodcastSearchResultParser extends JsonModelParser<PodcastSearchResult> {

	@Override
	protected PodcastSearchResult parseJson(JSONObject json, String value) {
		PodcastSearchResult result = new PodcastSearchResult();
		// Items are added in array order to the result's own list.
		for (JSONObject item : objects(json, "items")) {
			result.getItems().add(readItem(item));
		}
		return result;
	}

	/**
	 * One search result or podcast cell; the item keeps its own JSON.
	 */
	static PodcastSearchResultItem readItem(JSONObject json) {
		PodcastSearchResultItem item = new PodcastSearchResultItem();
		// type is numeric; a missing or non-numeric value gives 0, which matches neither
		// documented type.
		item.setType(json.optInt("type"));
		item.setPodcastId(json.optString("podcast_id"));
		item.setPodcastEpisodeId(json.optString("podcast_episode_id"));
		item.setLineName(json.optString("line_name"));
		item.setLineDescription(json.optString("line_description"));
		item.setLineAdditionalDescription(json.optString("line_additional_description"));
		item.setImageUrl(json.optString("img_url"));
		item.setImageUrlMd5(json.optString("img_md5"));
		item.setImageSquareUrl(json.optString("img_square_url"));
		item.setImageSquareMd5(json.optString("img_square_md5"));
		item.setImageWidth(json.optString("img_width"));
		item.setImageHeight(json.optString("img_height"));
		item.setImageTagId(json.optString("img_tag_id"));
		item.setCategoryName(json.optString("category_name"));
		item.setCellImageUrl(json.optString("cell_img"));
		item.setCellImageMd5(json.optString("cell_img_md5"));
		item.setCellText(json.optString("cell_txt"));
		item.setCellAtn(json.optString("cell_atn"));
		item.setCellDest(json.optString("cell_dest"));
		item.setAudioUrl(json.optString("audio_url"));
		item.setPodcastHost(json.optString("podcast_host"));
		item.setPodcastShow(json.optString("podcast_show"));
		item.setPodcastEpisodeDescription(json.optString("podcast_episode_description"));
		item.setPreRollVideoSiteId(json.optString("pre_roll_video_site_id"));
		item.setPreRollVideoPartnerId(json.optString("pre_roll_video_partner_id"));
		item.setPreRollVideoParameters(json.optString("pre_roll_video_parameters"));
		// Defaults match PodcastEpisodeParser: lib type 2 when absent, restart timeout 0, and
		// pre-roll audio -1 so that an absent key differs from 0.
		item.setPreRollVideoLibType(json.optInt("pre_roll_video_lib_type", 2));
		item.setPreRollVideoRestartTimeout(json.optInt("pre_roll_video_restart_timeout"));
		item.setPreRollVideoPreRollAudio(json.optInt("pre_roll_video_pre_roll_audio", -1));
		item.setPreRollAudioUrl(json.optString("pre_roll_audio_url"));
		item.setViewType(json.optString("view_type"));
		item.setNxtScrnUrl(json.optString("nxt_scrn_url"));
		// Stores toString's compact text of this one object, not of the whole answer, so each item
		// carries only its own keys.
		item.setJsonData(json.toString());
		// Marked loaded only after every field is set.
		item.setLoadComplete(true);
		return item;
	}
}
