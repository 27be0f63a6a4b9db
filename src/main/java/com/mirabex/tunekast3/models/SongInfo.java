/*
 * Collects one song info answer through setters and turns it back into a JSON string in
 * getJsonData, where the seven text lines become keys line1 to line7 and the songs become an
 * array. setJsonData ignores its input, so the JSON always comes from the current field values.
 * The load-complete flag is stored and returned as set.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The song info screen's data: cover, seven text lines, the album's songs and sample/buy links.
 * getJsonData writes the keys SongInfoParser reads, the request URL included.
 */
public class SongInfo implements Serializable, JsonStorable {

	private static final long serialVersionUID = -3193010346934776434L;

	private String url;
	private String pageName;
	private String coverArt;
	/**
	 * Fixed at seven slots: setLine(n) writes index n - 1, and getLine1 to getLine7 read indexes 0
	 * to 6, so a line that was never set reads as null.
	 */
	private final String[] lines = new String[7];
	private String audioUrl;
	private String videoUrl;
	private String mercSongUrl;
	/**
	 * Songs stay in the order addSong was called, and getSong and getSize read this list directly.
	 */
	private final ArrayList<String> songs = new ArrayList<String>();
	private boolean isLoadComplete;

	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so fields that were never set are
			// left out of the output rather than written as null.
			json.put("url", url);
			json.put("page_name", pageName);
			json.put("cover_art", coverArt);
			// Index i is written under the key "line" + (i + 1), so lines[0] becomes "line1" and
			// lines[6] becomes "line7".
			for (int i = 0; i < lines.length; i++) {
				json.put("line" + (i + 1), lines[i]);
			}
			json.put("audio_url", audioUrl);
			json.put("video_url", videoUrl);
			json.put("merc_song_url", mercSongUrl);
			json.put("songs", new JSONArray(songs));
		} catch (JSONException e) {
			LogFactory.get().e(SongInfo.class, "Save song info to json error", e);
			// On a JSON error the caller gets an empty string rather than partial JSON.
			return "";
		}
		return json.toString();
	}

	/**
	 * The JSON is written from the fields, so there is nothing to keep.
	 */
	@Override
	public void setJsonData(String value) {
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean value) {
		isLoadComplete = value;
	}

	/**
	 * The URL the data was requested from (not part of the server's answer).
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public void setCoverArt(String coverArt) {
		this.coverArt = coverArt;
	}

	/**
	 * Text line 1..7 (n outside that range throws).
	 */
	public void setLine(int n, String value) {
		lines[n - 1] = value;
	}

	public String getLine1() {
		return lines[0];
	}

	public String getLine2() {
		return lines[1];
	}

	public String getLine3() {
		return lines[2];
	}

	public String getLine4() {
		return lines[3];
	}

	public String getLine5() {
		return lines[4];
	}

	public String getLine6() {
		return lines[5];
	}

	public String getLine7() {
		return lines[6];
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getMercSongUrl() {
		return mercSongUrl;
	}

	public void setMercSongUrl(String mercSongUrl) {
		this.mercSongUrl = mercSongUrl;
	}

	public int getSize() {
		return songs.size();
	}

	public String getSong(int index) {
		// An index outside 0 to getSize() - 1 throws IndexOutOfBoundsException.
		return songs.get(index);
	}

	public void addSong(String song) {
		songs.add(song);
	}
}
