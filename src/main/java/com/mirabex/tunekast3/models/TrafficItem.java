/*
 * Plain data holder for one traffic report, filled through setters and read through getters with
 * no checks or derived values.
 */
package com.mirabex.tunekast3.models;

/**
 * One traffic report: its text lines, image, audio and road condition
 * (TrafficMaster.RoadCondition) with the condition's image.
 */
public class TrafficItem {

	/**
	 * Stored as given; nothing here checks its format or uniqueness.
	 */
	private String id;
	private String line1;
	private String line2;
	private String imageUrl;
	/**
	 * Kept apart from imageUrl and never compared with it here, so each of the two must be set on
	 * its own.
	 */
	private String imageMd5;
	private String audioUrl;
	/**
	 * An int code stored as set; it reads 0 when never set, which can't be told apart from an
	 * explicit 0.
	 */
	private int roadCondition;
	private String roadConditionImageUrl;
	/**
	 * Pairs with roadConditionImageUrl the way imageMd5 pairs with imageUrl, and the two pairs are
	 * independent of each other.
	 */
	private String roadConditionImageMd5;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public int getRoadCondition() {
		return roadCondition;
	}

	public void setRoadCondition(int roadCondition) {
		this.roadCondition = roadCondition;
	}

	public String getRoadConditionImageUrl() {
		return roadConditionImageUrl;
	}

	public void setRoadConditionImageUrl(String roadConditionImageUrl) {
		this.roadConditionImageUrl = roadConditionImageUrl;
	}

	public String getRoadConditionImageMd5() {
		return roadConditionImageMd5;
	}

	public void setRoadConditionImageMd5(String roadConditionImageMd5) {
		this.roadConditionImageMd5 = roadConditionImageMd5;
	}
}
