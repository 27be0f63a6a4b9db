/*
 * Bundles one episode with a copy of its podcast's details, its pre-roll ad settings and the local
 * download state. getId reads through to the episode, so an item without an episode has a null id
 * and is never found by DownloadMaster's id lookup. The download state is held in filePath,
 * downloadComplete and downloadErrors. Callers set these three separately, and nothing here keeps
 * them in step. checkFileExist looks at the disk instead of relying on the flags.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * An episode together with its podcast's data, as it is played, downloaded and handed between
 * screens (JSON via parsers.DownloadItemParser).
 */
public class DownloadItem implements Serializable {

	private static final long serialVersionUID = -2906318225871434622L;

	/**
	 * May be null. Any episode-level value, the id included, is reached through this field.
	 */
	private Episode episode;
	private String podcastId;
	private String podcastName;
	private String podcastDescription;
	private String podcastImgUrl;
	private String podcastImgMd5;
	/**
	 * The image size is held as strings, not numbers, in both fields.
	 */
	private String podcastImgWidth;
	private String podcastImgHeight;
	private String trackName;
	private String podcastPreRollAudioUrl;
	/**
	 * Stays 0 until it is set.
	 */
	private int podcastPreRollVideoPeriod;
	/**
	 * Starts at -1, which falls into the "anything else" case described on
	 * getPodcastPreRollAudioVideoState.
	 */
	private int podcastPreRollAudioVideoState = -1;
	private AdInterstitialData adInterstitialData;
	private String filePath;
	/**
	 * Both flags start false and are set independently; a true downloadComplete does not prove
	 * that filePath points to a file.
	 */
	private boolean downloadComplete;
	private boolean downloadErrors;

	/**
	 * The id of the episode, or null without one.
	 */
	public String getId() {
		// Reads through rather than keeping a copy, so the item and its episode always agree on
		// the id, even after setEpisode.
		return episode != null ? episode.getId() : null;
	}

	public Episode getEpisode() {
		return episode;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public String getPodcastId() {
		return podcastId;
	}

	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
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

	public String getPodcastImgUrl() {
		return podcastImgUrl;
	}

	public void setPodcastImgUrl(String podcastImgUrl) {
		this.podcastImgUrl = podcastImgUrl;
	}

	public String getPodcastImgMd5() {
		return podcastImgMd5;
	}

	public void setPodcastImgMd5(String podcastImgMd5) {
		this.podcastImgMd5 = podcastImgMd5;
	}

	public String getPodcastImgWidth() {
		return podcastImgWidth;
	}

	public void setPodcastImgWidth(String podcastImgWidth) {
		this.podcastImgWidth = podcastImgWidth;
	}

	public String getPodcastImgHeight() {
		return podcastImgHeight;
	}

	public void setPodcastImgHeight(String podcastImgHeight) {
		this.podcastImgHeight = podcastImgHeight;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getPodcastPreRollAudioUrl() {
		return podcastPreRollAudioUrl;
	}

	public void setPodcastPreRollAudioUrl(String podcastPreRollAudioUrl) {
		this.podcastPreRollAudioUrl = podcastPreRollAudioUrl;
	}

	/**
	 * Seconds between two pre-roll videos.
	 */
	public int getPodcastPreRollVideoPeriod() {
		return podcastPreRollVideoPeriod;
	}

	public void setPodcastPreRollVideoPeriod(int podcastPreRollVideoPeriod) {
		this.podcastPreRollVideoPeriod = podcastPreRollVideoPeriod;
	}

	/**
	 * 0 both pre-rolls, 1 one of them, anything else none (see PodcastEpisode.stateName).
	 */
	public int getPodcastPreRollAudioVideoState() {
		return podcastPreRollAudioVideoState;
	}

	public void setPodcastPreRollAudioVideoState(int podcastPreRollAudioVideoState) {
		this.podcastPreRollAudioVideoState = podcastPreRollAudioVideoState;
	}

	public AdInterstitialData getAdInterstitialData() {
		return adInterstitialData;
	}

	public void setAdInterstitialData(AdInterstitialData adInterstitialData) {
		this.adInterstitialData = adInterstitialData;
	}

	/**
	 * Where the downloaded copy of the episode is kept.
	 */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public boolean hasDownloadErrors() {
		return downloadErrors;
	}

	public void setDownloadErrors(boolean downloadErrors) {
		this.downloadErrors = downloadErrors;
	}

	public boolean checkFileExist() {
		// A null or empty path gives false without touching the disk. Otherwise the file must
		// exist now, so a finished download whose file was later deleted also gives false.
		return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
	}
}
