/*
 * Holds one pre-roll audio entry, made of an id, a URL, an MD5, an interval and an ordered list of
 * tracking URLs, and can render it as a JSONObject with pre_roll_audio_* keys. getJsonData builds
 * that JSON text on first use and caches it in jsonData. Later field changes are therefore not
 * reflected until setJsonData replaces the cached text, for example with "" to force a rebuild.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudio implements Serializable, JsonStorable {
	private static final long serialVersionUID = -2934115384522013463L;
	
	private String audioId;
	private String audioUrl;
	private String audioMd5;
	/**
	 * Starts as an empty list from the constructor. If setAudioTrackingUrls sets null,
	 * addTrackingUrl silently drops new URLs.
	 */
	private List<String> audioTrackingUrls;
	private long audioInterval;
	
	private String jsonData;
	private boolean isLoadComplete;
	
	public PrerollAudio() {
		audioTrackingUrls = new ArrayList<String>();
	}
	
	public String getAudioId() {
		return audioId;
	}
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	public String getAudioMd5() {
		return audioMd5;
	}
	public void setAudioMd5(String audioMd5) {
		this.audioMd5 = audioMd5;
	}
	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}
	public void setAudioTrackingUrls(List<String> audioTrackingUrls) {
		this.audioTrackingUrls = audioTrackingUrls;
	}
	public void addTrackingUrl(String trackingUrl) {
		if(audioTrackingUrls != null) {
			audioTrackingUrls.add(trackingUrl);
		}
	}
	
	/**
	 * Out-of-range or negative indexes return "" rather than throwing. For example, index 2 with
	 * two URLs gives "".
	 */
	public String getTrackingUrl(int num) {
		String str = "";
		if(audioTrackingUrls != null && 
				num >= 0 && num < audioTrackingUrls.size()) {
			str = audioTrackingUrls.get(num);
		}		
		return str;
	}
	
	/**
	 * Skips null and "" entries and returns null, not "", when no usable URL exists.
	 */
	public String getFirstNotEmptyTrackingUrl() {
		String str = null;
		if(audioTrackingUrls != null && audioTrackingUrls.size() > 0) {
			for(String trUrl : audioTrackingUrls) {
				if(!TextUtils.isEmpty(trUrl)) {
					str = trUrl;
					break;
				}
			}
		}		
		return str;
	}
	public long getAudioInterval() {
		return audioInterval;
	}
	public void setAudioInterval(long audioInterval) {
		this.audioInterval = audioInterval;
	}	
	
	@Override
	public String getJsonData(Context context) {
		// Only builds the JSON when nothing is cached, so a cached value set through setJsonData
		// is returned as given.
		if(TextUtils.isEmpty(jsonData)) {
			JSONObject jsonObject = getJsonObject();
			jsonData = jsonObject.toString();
		}
		return jsonData;
	}


	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}


	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}


	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	

	@Override
	public String toString() {
		return "PrerollAudio [audioId=" + audioId + ", audioUrl=" + audioUrl
				+ ", audioMd5=" + audioMd5 + ", audioTrackingUrls="
				+ audioTrackingUrls + ", audioInterval=" + audioInterval + "]";
	}
	
	public JSONObject getJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try{			
			jsonObject.put("pre_roll_audio_id", getAudioId());
			jsonObject.put("pre_roll_audio_url", getAudioUrl());
			jsonObject.put("pre_roll_audio_md5", getAudioMd5());			
			jsonObject.put("pre_roll_audio_interval", getAudioInterval());
			
			JSONArray jsonArray = new JSONArray();
			// Tracking URLs are written in list order, and null entries are kept.
			for(String trUrl : audioTrackingUrls) {
				jsonArray.put(trUrl);
			}
			jsonObject.put("pre_roll_audio_tracking", jsonArray);
		} catch(JSONException ex) {
			LogFactory.get().e(PrerollAudio.class, "Fail to generate json data", ex);
		}
		
		return jsonObject;
	}
	
}
