/*
 * Holds one entry of the podcast list as five text values: name, description, an additional
 * description, an image URL and the URL of its episode screen. Values are stored as given with no
 * checks. Each field stays null until its setter runs.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One podcast of the podcast list; its episodes are at getNxtScrnUrl().
 */
public class PodcastItem implements Serializable {

	private static final long serialVersionUID = 6613587604528046186L;

	private String podcastName;
	private String podcastDescription;
	private String podcastAdditionalDescription;
	private String imgUrl;
	/**
	 * Null until set; there is no fallback URL here, so a caller must check it before loading
	 * episodes.
	 */
	private String nxtScrnUrl;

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

	public String getPodcastAdditionalDescription() {
		return podcastAdditionalDescription;
	}

	public void setPodcastAdditionalDescription(String podcastAdditionalDescription) {
		this.podcastAdditionalDescription = podcastAdditionalDescription;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}
}
