/*
 * Builds a SongInfo from parsed JSON: URL, page name, cover art, seven numbered text lines, the
 * audio, video and merc_song_url links, and each string under "songs", then marks it loaded.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.SongInfo;

import org.json.JSONObject;

/**
 * Reads the server's answer and SongInfo.getJsonData's stored form (same keys, "url" only in the
 * latter).
 */
public class SongInfoParser extends JsonModelParser<SongInfo> {

	@Override
	protected SongInfo parseJson(JSONObject json, String value) {
		SongInfo info = new SongInfo();
		info.setUrl(json.optString("url"));
		info.setPageName(json.optString("page_name"));
		info.setCoverArt(json.optString("cover_art"));
		// Reads keys line1 through line7 into positions 1 to 7; a missing key sets that line to an
		// empty string.
		for (int i = 1; i <= 7; i++) {
			info.setLine(i, json.optString("line" + i));
		}
		info.setAudioUrl(json.optString("audio_url"));
		info.setVideoUrl(json.optString("video_url"));
		info.setMercSongUrl(json.optString("merc_song_url"));
		for (String song : strings(json, "songs")) {
			info.addSong(song);
		}
		info.setLoadComplete(true);
		return info;
	}
}
