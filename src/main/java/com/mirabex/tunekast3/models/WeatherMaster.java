package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather service's answer. Data type 0: a list of audio items; 1: a lead and a forecast
 * audio; 2: no weather. A non-empty error means the service refused the request.
 */
public class WeatherMaster {

	public static class Item {
		private String audioUrl;

		public String getAudioUrl() {
			return audioUrl;
		}

		public void setAudioUrl(String audioUrl) {
			this.audioUrl = audioUrl;
		}
	}

	/**
	 * Starts at 2, meaning no weather, so an answer that never sets a type counts as no weather.
	 */
	private int dataType = 2;
	private String error;
	private String leadAudioUrl;
	private String forecastAudioUrl;
	/**
	 * Filled through getWeatherItems. It is only meant for data type 0.
	 */
	private final List<Item> weatherItems = new ArrayList<Item>();

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public boolean hasError() {
		// A null error and an empty error both mean the request was accepted.
		return !TextUtils.isEmpty(error);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getLeadAudioUrl() {
		return leadAudioUrl;
	}

	public void setLeadAudioUrl(String leadAudioUrl) {
		this.leadAudioUrl = leadAudioUrl;
	}

	public String getForecastAudioUrl() {
		return forecastAudioUrl;
	}

	public void setForecastAudioUrl(String forecastAudioUrl) {
		this.forecastAudioUrl = forecastAudioUrl;
	}

	public List<Item> getWeatherItems() {
		return weatherItems;
	}

	public int size() {
		return weatherItems.size();
	}
}
