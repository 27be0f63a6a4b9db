/*
 * Builds a PrerollAudio from parsed JSON: id, URL, md5, interval, and each string of
 * "pre_roll_audio_tracking" as a tracking URL. It keeps the raw text and marks the audio loaded.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PrerollAudio;

import org.json.JSONObject;

/**
 * Reads a pre-roll audio (PrerollAudio.getJsonObject keys).
 */
public class PrerollAudioParser extends JsonModelParser<PrerollAudio> {

	@Override
	protected PrerollAudio parseJson(JSONObject json, String text) {
		PrerollAudio audio = new PrerollAudio();
		audio.setAudioId(json.optString("pre_roll_audio_id"));
		audio.setAudioUrl(json.optString("pre_roll_audio_url"));
		audio.setAudioMd5(json.optString("pre_roll_audio_md5"));
		// The interval is read as a long; a missing value gives 0.
		audio.setAudioInterval(json.optLong("pre_roll_audio_interval"));
		for (String url : strings(json, "pre_roll_audio_tracking")) {
			audio.addTrackingUrl(url);
		}
		audio.setJsonData(text);
		audio.setLoadComplete(true);
		return audio;
	}
}
