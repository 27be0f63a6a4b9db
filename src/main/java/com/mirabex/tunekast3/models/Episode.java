/*
 * Holds one episode's id, title, description, audio URL and duration as plain fields, plus a load
 * flag. DownloadItem takes its id from here.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One episode of a podcast.
 */
public class Episode implements Serializable {

	private static final long serialVersionUID = 4316850823342260741L;

	/**
	 * This is the key DownloadMaster matches on, through DownloadItem.getId. A null id never
	 * matches.
	 */
	private String id;
	private String episodeTitle;
	private String episodeDescription;
	private String audioUrl;
	/**
	 * Duration is stored as text, and like the load flag it has a setter but no getter. Both are
	 * still kept when the object is serialized.
	 */
	private String duration;
	private boolean isLoadComplete;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	public String getEpisodeDescription() {
		return episodeDescription;
	}

	public void setEpisodeDescription(String episodeDescription) {
		this.episodeDescription = episodeDescription;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}
}
