/*
 * Holds one page of a podcast's episode list together with the podcast's id, names, description
 * and image. The image's md5 and its size are kept as text. It also stores pre-roll settings: an
 * audio URL, a video ad's site id, partner id, parameters and library type, a restart period and a
 * state code. The video fields have setters only and are read back only by
 * extractPreRollVideoData, which copies them into a new AdInterstitialData. Paging uses
 * nextListUrl together with the eol flag.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a podcast's episode list with the podcast's own data; further pages are at
 * getNextListUrl() until isEol().
 */
public class PodcastEpisode implements Serializable {

	private static final long serialVersionUID = 2118703406961347217L;

	private String podcastId;
	private String name;
	private String podcastName;
	private String podcastDescription;
	private String imgUrl;
	private String imgUrlMd5;
	private String imgWidth;
	private String imgHeight;
	private String preRollAudioUrl;
	/**
	 * Pre-roll video fields have no getters. extractPreRollVideoData is the only place that reads
	 * them.
	 */
	private String preRollVideoSiteId;
	private String preRollVideoPartnerId;
	private String preRollVideoParameters;
	private int preRollVideoLibType;
	private int preRollVideoRestartTimeout;
	/**
	 * With no value set, stateName gives "NONE(-1)" through its default branch, so -1 reads as
	 * neither BOTH nor ONE.
	 */
	private int preRollVideoPreRollAudio = -1;
	private String nextListUrl;
	/**
	 * Defaults to false, so a page that never sets it counts as having more pages.
	 */
	private boolean eol;
	/**
	 * Created once with no setter. Episodes are added through the list getEpisodes returns, and
	 * that list is live, not copied.
	 */
	private ArrayList<Episode> episodes = new ArrayList<Episode>();

	/**
	 * Name of a pre-roll state: 0 BOTH (video and audio), 1 ONE, any other value NONE.
	 */
	public static String stateName(int state) {
		switch (state) {
			case 0:
				return "BOTH";
			case 1:
				return "ONE";
			// Every value other than 0 or 1 lands here with the number kept. For example,
			// stateName(5) returns "NONE(5)".
			default:
				return "NONE(" + state + ")";
		}
	}

	public int getSize() {
		return episodes.size();
	}

	public ArrayList<Episode> getEpisodes() {
		return episodes;
	}

	public String getNextListUrl() {
		return nextListUrl;
	}

	public void setNextListUrl(String nextListUrl) {
		this.nextListUrl = nextListUrl;
	}

	public boolean isEol() {
		return eol;
	}

	public void setEol(boolean eol) {
		this.eol = eol;
	}

	public String getPodcastId() {
		return podcastId;
	}

	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPodcastName() {
		return podcastName;
	}

	public void setPodcastName(String podcastName) {
		this.podcastName = podcastName;
	}

	public String getPodcastDescription() {
		return podcastDescription;
	}

	public void setPodcastDescription(String podcastDescription) {
		this.podcastDescription = podcastDescription;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrlMd5() {
		return imgUrlMd5;
	}

	public void setImgUrlMd5(String imgUrlMd5) {
		this.imgUrlMd5 = imgUrlMd5;
	}

	public String getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(String imgWidth) {
		this.imgWidth = imgWidth;
	}

	public String getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(String imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	public void setPreRollAudioUrl(String preRollAudioUrl) {
		this.preRollAudioUrl = preRollAudioUrl;
	}

	public void setPreRollVideoSiteId(String preRollVideoSiteId) {
		this.preRollVideoSiteId = preRollVideoSiteId;
	}

	public void setPreRollVideoPartnerId(String preRollVideoPartnerId) {
		this.preRollVideoPartnerId = preRollVideoPartnerId;
	}

	public void setPreRollVideoParameters(String preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	public void setPreRollVideoLibType(int preRollVideoLibType) {
		this.preRollVideoLibType = preRollVideoLibType;
	}

	/**
	 * Seconds between two pre-roll videos.
	 */
	public int getPreRollVideoRestartTimeout() {
		return preRollVideoRestartTimeout;
	}

	public void setPreRollVideoRestartTimeout(int preRollVideoRestartTimeout) {
		this.preRollVideoRestartTimeout = preRollVideoRestartTimeout;
	}

	/**
	 * The pre-roll state (see stateName); -1 when the podcast gives none.
	 */
	public int getPreRollVideoPreRollAudio() {
		return preRollVideoPreRollAudio;
	}

	public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio) {
		this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
	}

	/**
	 * The pre-roll video ad of the podcast; null unless both site id and partner id are given.
	 */
	public AdInterstitialData extractPreRollVideoData() {
		// Starts as null, so a missing or empty site id or partner id leaves the method returning
		// null.
		AdInterstitialData data = null;
		if (!TextUtils.isEmpty(preRollVideoSiteId) && !TextUtils.isEmpty(preRollVideoPartnerId)) {
			data = new AdInterstitialData();
			// The object is marked loaded before it is returned, since every value it needs is
			// filled in right here.
			data.setLoadComplete(true);
			data.setPartnerId(preRollVideoPartnerId);
			data.setSiteId(preRollVideoSiteId);
			// Only site id and partner id are checked. Parameters may be null and the library type
			// may be 0 when copied.
			data.setParameters(preRollVideoParameters);
			data.setAdLibType(preRollVideoLibType);
		}
		return data;
	}
}
