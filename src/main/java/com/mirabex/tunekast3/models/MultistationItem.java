/*
 * Holds one row of the multistation list: station details, a podcast flag with the podcast's own
 * two lines and next-screen URL, and a divider flag with its text. Each field is plain and starts
 * as null or false, and nothing here checks which fields a row of each kind fills. The class is
 * Serializable with version 1L.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One station (or podcast show) of the multistation list. A divider row carries only text1.
 */
public class MultistationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String stationId;
	private String displayStationName;
	private String address;
	private String city;
	private String genre;
	private String icon;
	private String iconMd5;
	/**
	 * This is a separate field from podcastNextScreenUrl. Podcast rows have their own next-screen
	 * URL.
	 */
	private String nxtSrnUrl;
	/**
	 * Starts false. The podcast fields below are reached through the underscore-named accessors.
	 */
	private boolean podcast;
	private String podcastLine2;
	private String podcastLine3;
	private String podcastNextScreenUrl;
	private String text1;
	/**
	 * Starts false, so a row counts as a station row until it is marked as a divider.
	 */
	private boolean divider;

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	/** URL of this station's own profile. */
	public String getNxtSrnUrl() {
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxtSrnUrl) {
		this.nxtSrnUrl = nxtSrnUrl;
	}

	public boolean isPodcast() {
		return podcast;
	}

	public void setPodcast(boolean podcast) {
		this.podcast = podcast;
	}

	/**
	 * These underscore-named accessors cover the podcast fields only. Station fields use the usual
	 * getter and setter names.
	 */
	public String get_podcastLine2() {
		return podcastLine2;
	}

	public void set_podcastLine2(String podcastLine2) {
		this.podcastLine2 = podcastLine2;
	}

	public String get_podcastLine3() {
		return podcastLine3;
	}

	public void set_podcastLine3(String podcastLine3) {
		this.podcastLine3 = podcastLine3;
	}

	public String get_podcastNextScreenUrl() {
		return podcastNextScreenUrl;
	}

	public void set_podcastNextScreenUrl(String podcastNextScreenUrl) {
		this.podcastNextScreenUrl = podcastNextScreenUrl;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public boolean isDivider() {
		return divider;
	}

	public void setDivider(boolean divider) {
		this.divider = divider;
	}

	@Override
	public String toString() {
		// Prints only the id, name, icon and podcast flag. Address, city, genre, the podcast lines
		// and the divider fields are left out, so two different rows can print alike.
		return "MultistationItem [stationId=" + stationId + ", name=" + displayStationName + ", icon=" + icon + ", podcast=" + podcast + "]";
	}
}
