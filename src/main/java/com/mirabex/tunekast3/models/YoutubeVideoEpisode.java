/*
 * Plain serializable data holder for one video's id, title, description and image URL.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One video of a YouTube channel.
 */
public class YoutubeVideoEpisode implements Serializable {

	/**
	 * A fixed serial version lets Java serialization read back copies that were written before
	 * compatible field changes; changing this value makes those copies fail to deserialize.
	 */
	private static final long serialVersionUID = -1849567307365853640L;

	private String videoId;
	private String title;
	private String description;
	private String imageUrl;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
