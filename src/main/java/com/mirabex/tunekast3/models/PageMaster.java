/*
 * Holds the main screen's layout as plain values: a page name, banner ad settings, video ad
 * settings and the ordered list of blocks. The JsonStorable methods only store and return the raw
 * JSON and a load flag. Whoever builds the object sets these through the setters and fills the
 * block list in place.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.util.ArrayList;

/**
 * The main screen's layout: its blocks (page items) and the banner and video ad settings.
 */
public class PageMaster implements JsonStorable {

	/**
	 * Raw JSON exactly as handed to setJsonData. getJsonData ignores the context and returns it
	 * unchanged, so it is null until set.
	 */
	private String jsonData;
	/**
	 * False until a caller passes true to setLoadComplete; nothing in this class sets it.
	 */
	private boolean isLoadComplete;

	private String pageName;
	/**
	 * Banner ad settings, all kept as the server's text. Width, height and poll are not parsed to
	 * numbers here.
	 */
	private String adSiteId;
	private String adPartnerId;
	private String adParamaters;
	private String adWidth;
	private String adHeight;
	private String adPoll;
	/**
	 * Video ad settings, separate from the banner fields above. Only the library type is an int,
	 * and it stays 0 until set.
	 */
	private String adVideoSiteId;
	private String adVideoPartnerId;
	private String adVideoParameters;
	private int adVideoLibType;
	/**
	 * Created once and never replaced. With no setter, blocks are added through the list that
	 * getPageItems returns, and display order is list order.
	 */
	private ArrayList<PageMasterItem> pageItems = new ArrayList<PageMasterItem>();

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
		this.isLoadComplete = loadComplete;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	public String getAdParamaters() {
		return adParamaters;
	}

	public void setAdParamaters(String adParamaters) {
		this.adParamaters = adParamaters;
	}

	public String getAdWidth() {
		return adWidth;
	}

	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	/** Banner refresh period in seconds, as text. */
	public String getAdPoll() {
		return adPoll;
	}

	public void setAdPoll(String adPoll) {
		this.adPoll = adPoll;
	}

	public String getAdVideoSiteId() {
		return adVideoSiteId;
	}

	public void setAdVideoSiteId(String adVideoSiteId) {
		this.adVideoSiteId = adVideoSiteId;
	}

	public String getAdVideoPartnerId() {
		return adVideoPartnerId;
	}

	public void setAdVideoPartnerId(String adVideoPartnerId) {
		this.adVideoPartnerId = adVideoPartnerId;
	}

	public String getAdVideoParameters() {
		return adVideoParameters;
	}

	public void setAdVideoParameters(String adVideoParameters) {
		this.adVideoParameters = adVideoParameters;
	}

	public int getAdVideoLibType() {
		return adVideoLibType;
	}

	public void setAdVideoLibType(int adVideoLibType) {
		this.adVideoLibType = adVideoLibType;
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes show in this object.
	 */
	public ArrayList<PageMasterItem> getPageItems() {
		return pageItems;
	}
}
