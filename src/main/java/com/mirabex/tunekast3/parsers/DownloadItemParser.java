/*
 * Writes a DownloadItem as a flat JSON object with a nested episode object and a nested ad object,
 * and reads one back through JsonModelParser.parse. Strings the item holds as null are removed by
 * JSONObject.put, so after a round trip they come back as "".
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DownloadItem as JSON, for intents, preferences and the downloads list: serialize and parse are
 * each other's inverse. The episode is {"id","title","description","audio_url"} as in a
 * podcast's episode list; the ad data has AdInterstitialData's own keys.
 */
public class DownloadItemParser extends JsonModelParser<DownloadItem> {

	/**
	 * Writes item into object (a new one when null); null on a JSON error.
	 */
	public JSONObject serialize(DownloadItem item, JSONObject object) {
		// When a caller passes its own object, the keys are added to it, and any existing key with
		// the same name is overwritten.
		JSONObject json = object != null ? object : new JSONObject();
		try {
			Episode episode = item.getEpisode();
			// Without an episode no episode key is written, and parseJson then leaves the episode
			// unset.
			if (episode != null) {
				// Each put returns the same JSONObject, so the four keys are chained onto the
				// nested object.
				json.put("episode", new JSONObject()
						.put("id", episode.getId())
						.put("title", episode.getEpisodeTitle())
						.put("description", episode.getEpisodeDescription())
						.put("audio_url", episode.getAudioUrl()));
			}
			json.put("podcast_id", item.getPodcastId());
			json.put("podcast_name", item.getPodcastName());
			json.put("podcast_description", item.getPodcastDescription());
			json.put("podcast_img_url", item.getPodcastImgUrl());
			json.put("podcast_img_md5", item.getPodcastImgMd5());
			json.put("podcast_img_width", item.getPodcastImgWidth());
			json.put("podcast_img_height", item.getPodcastImgHeight());
			json.put("track_name", item.getTrackName());
			json.put("pre_roll_audio_url", item.getPodcastPreRollAudioUrl());
			json.put("pre_roll_video_period", item.getPodcastPreRollVideoPeriod());
			json.put("pre_roll_audio_video_state", item.getPodcastPreRollAudioVideoState());
			if (item.getAdInterstitialData() != null) {
				// The ad data's JSON text is parsed again so that it nests as an object instead of
				// a quoted string; a null context is passed to its getJsonData.
				json.put("ad_interstitial_data", new JSONObject(item.getAdInterstitialData().getJsonData(null)));
			}
			json.put("file_path", item.getFilePath());
			json.put("download_complete", item.isDownloadComplete());
			json.put("download_errors", item.hasDownloadErrors());
		} catch (JSONException e) {
			LogFactory.get().e(DownloadItemParser.class, "Serialize error", e);
			// A caller's object may already hold the keys that were written before the failure.
			return null;
		}
		return json;
	}

	@Override
	protected DownloadItem parseJson(JSONObject object, String value) {
		DownloadItem result = new DownloadItem();
		// optJSONObject gives null when the key is missing or its value is not an object, so the
		// episode is skipped.
		JSONObject episode = object.optJSONObject("episode");
		if (episode != null) {
			result.setEpisode(PodcastEpisodeParser.readEpisode(episode));
		}
		result.setPodcastId(object.optString("podcast_id"));
		result.setPodcastName(object.optString("podcast_name"));
		result.setPodcastDescription(object.optString("podcast_description"));
		result.setPodcastImgUrl(object.optString("podcast_img_url"));
		result.setPodcastImgMd5(object.optString("podcast_img_md5"));
		result.setPodcastImgWidth(object.optString("podcast_img_width"));
		result.setPodcastImgHeight(object.optString("podcast_img_height"));
		result.setTrackName(object.optString("track_name"));
		result.setPodcastPreRollAudioUrl(object.optString("pre_roll_audio_url"));
		result.setPodcastPreRollVideoPeriod(object.optInt("pre_roll_video_period"));
		// A missing key gives -1 here rather than 0; serialize always writes the item's value, so
		// a round trip keeps it.
		result.setPodcastPreRollAudioVideoState(object.optInt("pre_roll_audio_video_state", -1));
		JSONObject ad = object.optJSONObject("ad_interstitial_data");
		if (ad != null) {
			// The nested object is turned back into text because AdInterstitialDataParser.parse
			// takes a string; keys missing from it keep the model's defaults.
			result.setAdInterstitialData(new AdInterstitialDataParser().parse(ad.toString()));
		}
		result.setFilePath(object.optString("file_path"));
		result.setDownloadComplete(object.optBoolean("download_complete"));
		result.setDownloadErrors(object.optBoolean("download_errors"));
		return result;
	}
}
