/*
 * Holds one breaking-news entry: text lines plus audio, image and time strings, which getJsonData
 * writes out as a JSON object for the JsonStorable contract. Writing is one-way: setJsonData and
 * setLoadComplete do nothing, and getLoadComplete always returns true. Lines are appended with
 * addLine and joined with newlines by getLinesAsString.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsItem implements Serializable, JsonStorable {

	/**
	 * The string fields default to empty strings and the list to an empty list. A fresh item
	 * therefore serializes with every key present except "lines".
	 */
	private ArrayList<String> lines             = new ArrayList<String>();
	private String            audioId           = "";
	private String            audioUrl          = "";
	private String            imageUrl          = "";
	private String            imageMd5          = "";
	private String            time              = "";

	/**
	 * @return the audioId
	 */
	public String getAudioId() {
		return audioId;
	}

	/**
	 * @param audioId
	 *            the audioId to set
	 */
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	/**
	 * @return the audioUrl
	 */
	public String getAudioUrl() {
		return audioUrl;
	}

	/**
	 * @param audioUrl
	 *            the audioUrl to set
	 */
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the imageMd5
	 */
	public String getImageMd5() {
		return imageMd5;
	}

	/**
	 * @param imageMd5
	 *            the imageMd5 to set
	 */
	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @return the lines
	 */
	public ArrayList<String> getLines() {
		return lines;
	}

	public String getLinesAsString() {
		return getLinesAsString(0);
	}

	/**
	 * Joins the lines from startIndex up to the second-to-last with newlines, then always appends
	 * the last line. With lines a, b, c: start 0 gives "a\nb\nc", start 1 gives "b\nc", and start
	 * 5 skips the loop and gives "c". An empty list gives "" and a negative start gives null.
	 */
	public String getLinesAsString(int startIndex) {
		if (startIndex >= 0) {
			StringBuilder str = new StringBuilder();
			for (int i = startIndex; i < (lines.size() - 1); i++) {
				str.append(lines.get(i)).append('\n');
			}
			if (lines.size() > 0) {
				str.append(lines.get(lines.size() - 1));
			}
			return str.toString();
		} else {
			return null;
		}
	}

	/**
	 * @param line
	 *            line to add
	 */
	public void addLine(String line) {
		lines.add(line);
	}

	public void clearLines() {
		lines.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out audioId, imageMd5 and time.
		return "BreakingNewsItem [lines=" + lines + ", audioUrl=" + audioUrl + ", imageUrl=" + imageUrl
				+ "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getJsonData(android.content.Context)
	 */
	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("audio_id", audioId);
			json.put("audio_url", audioUrl);
			json.put("image_url", imageUrl);
			json.put("image_md5", imageMd5);
			json.put("time", time);
			// The "lines" key is written only when there is at least one line, so readers must
			// accept its absence.
			if (lines != null && lines.size() > 0) {
				JSONArray linesJson = new JSONArray();
				for (String line : lines) {
					linesJson.put(line);
				}
				json.put("lines", linesJson);
			}
		} catch (JSONException e) {
			// A JSON failure is logged and reported as an empty string instead of a partial
			// object.
			LogFactory.get().e(BreakingNewsItem.class, "Save data to json error", e);
			return "";
		}
		return json.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getLoadComplete()
	 */
	@Override
	public boolean getLoadComplete() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String jsonString) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setLoadComplete(boolean)
	 */
	@Override
	public void setLoadComplete(boolean loadComplete) {

	}
}
