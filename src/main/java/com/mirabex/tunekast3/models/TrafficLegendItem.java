/*
 * Plain data holder for one legend row, filled through setters with no checks.
 */
package com.mirabex.tunekast3.models;

/**
 * One row of the traffic legend: a road condition, its title and image.
 */
public class TrafficLegendItem {

	private String title;
	private String imgUrl;
	/**
	 * Kept apart from imgUrl; nothing here checks one against the other.
	 */
	private String imgMd5;
	/**
	 * An int code stored as given; it reads 0 when never set.
	 */
	private int roadCondition;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public int getRoadCondition() {
		return roadCondition;
	}

	public void setRoadCondition(int roadCondition) {
		this.roadCondition = roadCondition;
	}
}
