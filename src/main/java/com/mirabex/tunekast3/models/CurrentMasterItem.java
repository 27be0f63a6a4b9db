/*
 * Holds the display data for one now-playing entry and exposes it through the
 * CurrentPlayingDisplayableItem interface, which reads line2 as the title and line3 as the
 * description. line1 and the breaking news flag are not part of that interface. Each text field
 * starts as an empty string, but the setters accept null and store it as given.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.Serializable;

/**
 * One now-playing entry of the current master: line2 is the title, line3 the artist, line1 a
 * heading; the cell image and the action run on a tap.
 */
public class CurrentMasterItem implements Serializable, CurrentMasterFactory.CurrentPlayingDisplayableItem {
	private static final long serialVersionUID = 1L;

	/**
	 * These empty defaults mean an entry that was never filled returns "" from each getter rather
	 * than null.
	 */
	private String line1 = "";
	private String line2 = "";
	private String line3 = "";
	private String cellImageUrl = "";
	private String cellImageMd5 = "";
	private String cellAtnType = "";
	private String cellAtnUrl = "";
	private boolean breakingNews;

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

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	/**
	 * The tap action's type and URL have no plain getters. They are read only through
	 * playDisplayableGetCellAtmType and playDisplayableGetCellAtmUrl.
	 */
	public void setCellAtnType(String cellAtnType) {
		this.cellAtnType = cellAtnType;
	}

	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}

	/** Marks the entry built from a breaking news item while the news plays. */
	public void setBreakingNews(boolean breakingNews) {
		this.breakingNews = breakingNews;
	}

	@Override
	public String playDisplayableGetCellAtmType() {
		return cellAtnType;
	}

	@Override
	public String playDisplayableGetCellAtmUrl() {
		return cellAtnUrl;
	}

	@Override
	public String playDisplayableGetTitle() {
		return line2;
	}

	@Override
	public String playDisplayableGetDescription() {
		return line3;
	}

	@Override
	public String playDisplayableGetCellImageUrl() {
		return cellImageUrl;
	}

	@Override
	public String playDisplayableGetCellImageMd5() {
		return cellImageMd5;
	}

	/** CurrentMaster.equals compares items by this text. */
	@Override
	public String toString() {
		// Every field, the breaking news flag included, goes into this text. Two entries that
		// differ only in that flag therefore compare unequal under CurrentMaster.equals.
		return "CurrentMasterItem [line1=" + line1 + ", line2=" + line2 + ", line3=" + line3 + ", cellImageUrl=" + cellImageUrl
				+ ", cellImageMd5=" + cellImageMd5 + ", cellAtnType=" + cellAtnType + ", cellAtnUrl=" + cellAtnUrl
				+ ", breakingNews=" + breakingNews + "]";
	}
}
