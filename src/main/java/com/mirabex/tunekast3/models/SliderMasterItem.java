/*
 * Holds one slider cell as text values: an id, two lines, the cell image with md5 and size, and an
 * action with its own image. Every field starts as empty text. Through the
 * CurrentPlayingDisplayableItem methods, other code can treat the cell as a playable item. Those
 * methods map line1 to the title, line2 to the description and the cell image to the displayed
 * image, while action type and URL pass straight through.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.Serializable;

/**
 * One cell of the slider: its image, two text lines and the action (type and URL, e.g. an
 * "audio" episode) with its own image.
 */
public class SliderMasterItem implements Serializable, CurrentMasterFactory.CurrentPlayingDisplayableItem {
	/**
	 * A fixed id for Java serialization, so stored copies stay readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults are "" rather than null, so getters return empty text until set, though a setter
	 * can still store null.
	 */
	private String sliderCellId = "";
	private String line1 = "";
	private String line2 = "";
	private String cellImg = "";
	private String cellImgMd5 = "";
	private String cellImgWidth = "";
	private String cellImgHeight = "";
	/**
	 * Action fields are separate from the cell image above. The action carries its own image, md5
	 * and size.
	 */
	private String cellAtnType = "";
	private String cellAtnUrl = "";
	private String cellAtnImg = "";
	private String cellAtnImgMd5 = "";
	private String cellAtnImgWidth = "";
	private String cellAtnImgHeigh = "";

	public String getSliderCellId() {
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId) {
		this.sliderCellId = sliderCellId;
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

	public String getCellImg() {
		return cellImg;
	}

	public void setCellImg(String cellImg) {
		this.cellImg = cellImg;
	}

	public String getCellImgMd5() {
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5) {
		this.cellImgMd5 = cellImgMd5;
	}

	public String getCellImgWidth() {
		return cellImgWidth;
	}

	public void setCellImgWidth(String cellImgWidth) {
		this.cellImgWidth = cellImgWidth;
	}

	public String getCellImgHeight() {
		return cellImgHeight;
	}

	public void setCellImgHeight(String cellImgHeight) {
		this.cellImgHeight = cellImgHeight;
	}

	public String getCellAtnType() {
		return cellAtnType;
	}

	public void setCellAtnType(String cellAtnType) {
		this.cellAtnType = cellAtnType;
	}

	public String getCellAtnUrl() {
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}

	public String getCellAtnImg() {
		return cellAtnImg;
	}

	public void setCellAtnImg(String cellAtnImg) {
		this.cellAtnImg = cellAtnImg;
	}

	public String getCellAtnImgWidth() {
		return cellAtnImgWidth;
	}

	public void setCellAtnImgMd5(String cellAtnImgMd5) {
		this.cellAtnImgMd5 = cellAtnImgMd5;
	}

	public void setCellAtnImgWidth(String cellAtnImgWidth) {
		this.cellAtnImgWidth = cellAtnImgWidth;
	}

	public String getCellAtnImgHeigh() {
		return cellAtnImgHeigh;
	}

	public void setCellAtnImgHeigh(String cellAtnImgHeigh) {
		this.cellAtnImgHeigh = cellAtnImgHeigh;
	}

	/**
	 * The displayable view uses the cell image and its md5, never the action image.
	 */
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
		return line1;
	}

	@Override
	public String playDisplayableGetDescription() {
		return line2;
	}

	@Override
	public String playDisplayableGetCellImageUrl() {
		return cellImg;
	}

	@Override
	public String playDisplayableGetCellImageMd5() {
		return cellImgMd5;
	}

	@Override
	public String toString() {
		// Image fields and line2 are left out, so two items that differ only there print the same.
		return "SliderMasterItem [sliderCellId=" + sliderCellId + ", line1=" + line1 + ", cellAtnType=" + cellAtnType + ", cellAtnUrl=" + cellAtnUrl + "]";
	}
}
