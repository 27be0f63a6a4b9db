/*
 * Builds one PodcastEpisode page from parsed JSON: podcast details, image and pre-roll settings,
 * the next-page URL with an end-of-list flag, and one Episode per object under "episodes".
 * readEpisode maps a single episode object and is applied to every element of that array.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;

import org.json.JSONObject;

/**
 * One page of a podcast's episodes: the podcast's keys, "nxt_list_url", "eol" and
 * "episodes":[{"id","title","description","audio_url"}]. A page without a next URL is
 * the last one whatever "eol" says.
 */
public class PodcastEpisodeParser extends JsonModelParser<PodcastEpisode> {

	@Override
	protected PodcastEpisode parseJson(JSONObject json, String value) {
		PodcastEpisode page = new PodcastEpisode();
		page.setPodcastId(json.optString("podcast_id"));
		page.setName(json.optString("name"));
		page.setPodcastName(json.optString("podcast_name"));
		page.setPodcastDescription(json.optString("podcast_description"));
		page.setImgUrl(json.optString("img_url"));
		page.setImgUrlMd5(json.optString("img_md5"));
		page.setImgWidth(json.optString("img_width"));
		page.setImgHeight(json.optString("img_height"));
		page.setPreRollAudioUrl(json.optString("pre_roll_audio_url"));
		page.setPreRollVideoSiteId(json.optString("pre_roll_video_site_id"));
		page.setPreRollVideoPartnerId(json.optString("pre_roll_video_partner_id"));
		page.setPreRollVideoParameters(json.optString("pre_roll_video_parameters"));
		// A missing or non-numeric lib type gives 2, and a missing restart timeout gives 0.
		page.setPreRollVideoLibType(json.optInt("pre_roll_video_lib_type", 2));
		page.setPreRollVideoRestartTimeout(json.optInt("pre_roll_video_restart_timeout"));
		// -1 is the default here, so an absent key stays distinguishable from an explicit 0.
		page.setPreRollVideoPreRollAudio(json.optInt("pre_roll_video_pre_roll_audio", -1));
		String nextListUrl = json.optString("nxt_list_url");
		page.setNextListUrl(nextListUrl);
		// The page ends when eol is exactly "1" or when there is no next URL: eol "0" with
		// nxt_list_url "" still gives true.
		page.setEol("1".equals(json.optString("eol")) || TextUtils.isEmpty(nextListUrl));
		for (JSONObject episode : objects(json, "episodes")) {
			page.getEpisodes().add(readEpisode(episode));
		}
		return page;
	}

	static Episode readEpisode(JSONObject json) {
		Episode episode = new Episode();
		episode.setId(json.optString("id"));
		episode.setEpisodeTitle(json.optString("title"));
		episode.setEpisodeDescription(json.optString("description"));
		episode.setAudioUrl(json.optString("audio_url"));
		return episode;
	}
}
