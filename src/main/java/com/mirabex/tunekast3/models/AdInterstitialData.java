package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial ad settings; can be filled from a StationProfile's preroll video values and written
 * out as JSON.
 */
public class AdInterstitialData implements Serializable, JsonStorable {

	private String            parameters;
	private String            partnerId;
	private String            siteId;

	/**
	 * Default library type of 2 is kept by the no-arg constructor and replaced whenever values are
	 * copied from a profile.
	 */
	private int adLibType = 2;

	/**
	 * Default constructor
	 */
	public AdInterstitialData() {
		// Strings start empty rather than null, so callers of the default constructor get non-null
		// values.
		this.parameters = "";
		this.partnerId = "";
		this.siteId = "";
	}

	/**
	 * Constructor with copy params from profile
	 * 
	 * @param profile
	 */
	public AdInterstitialData(StationProfile profile) {
		// All four fields, including the library type, are overwritten from the profile; a null
		// profile throws.
		copyParamsFromProfile(profile);
	}

	public int getAdLibType() {
		return adLibType;
	}

	public void setAdLibType(int adLibType) {
		this.adLibType = adLibType;
	}

	/**
	 * Create AdInterstitialData object from profile
	 * 
	 * @param profile
	 * @return the created object
	 */
	public static AdInterstitialData createFromProfile(StationProfile profile) {
		AdInterstitialData data = new AdInterstitialData(profile);
		return data;
	}

	/**
	 * Copy params from profile
	 * 
	 * @param profile
	 */
	public void copyParamsFromProfile(StationProfile profile) {
		parameters = profile.getAdPrerollVideoParameters();
		partnerId = profile.getAdPrerollVideoPartnerId();
		siteId = profile.getAdPrerollVideoSiteId();
		adLibType = profile.getAdPrerollLibType();
	}

	/**
	 * @return the parameters
	 */
	public String getParameters() {
		return parameters;
	}

	/**
	 * @return the parameters as a map
	 */
	public HashMap<String, Object> mapParameters() {
		// Parsing of the raw parameter string is left entirely to MirabexAppUtils.
		return MirabexAppUtils.createMapFromAdParameters(parameters);
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the partnerId
	 */
	public String getPartnerId() {
		return partnerId;
	}

	/**
	 * @param partnerId
	 *            the partnerId to set
	 */
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * @return the siteId
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId
	 *            the siteId to set
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getJsonData(android.content.Context)
	 */
	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("parameters", parameters);
			// The key is spelled "parthnerId"; anything reading this JSON must use that exact
			// spelling.
			json.put("parthnerId", partnerId);
			json.put("siteId", siteId);
			json.put("libType", adLibType);
		} catch (JSONException e) {
			LogFactory.get().e(AdInterstitialData.class, "Save data to json error", e);
			// A JSON failure is logged and an empty string is returned instead of partial data.
			return "";
		}
		return json.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getLoadComplete()
	 */
	@Override
	public boolean getLoadComplete() {
		// Always complete, since the data is held in fields rather than loaded later; the setters
		// below deliberately ignore input.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String value) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setLoadComplete(boolean)
	 */
	@Override
	public void setLoadComplete(boolean value) {
	}

}
