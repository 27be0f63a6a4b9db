package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station list of a multistation app, with its tabs and the station the user played last.
 * The stored JSON is the server's answer with the last played station merged in.
 */
public class MultistationMaster implements JsonStorable {

	/**
	 * Key under which the last played station id is merged into the stored JSON.
	 */
	public static final String KEY_LAST_PLAYED_STATION_ID = "last_played_station_id";

	private String jsonData;
	private boolean isLoadComplete;

	private String pageName;
	private String pageTitle;
	private String listMd5;
	private String[] tabs;
	/**
	 * Final and filled by callers through getStations(); the getters below only read it.
	 */
	private final List<MultistationItem> stations = new ArrayList<MultistationItem>();
	private String lastPlayedStationId;
	private long lastUpdateTime;

	@Override
	public String getJsonData(Context context) {
		try {
			// Starts from the stored server answer, so only the last played id is overwritten. An
			// empty or null store gives a bare object.
			JSONObject json = TextUtils.isEmpty(jsonData) ? new JSONObject() : new JSONObject(jsonData);
			// JSONObject.put with a null value removes the key, so JSONObject.NULL is used to keep
			// it as an explicit null.
			json.put(KEY_LAST_PLAYED_STATION_ID, lastPlayedStationId == null ? JSONObject.NULL : lastPlayedStationId);
			// The merged text replaces the stored one, so the next call merges into it again.
			jsonData = json.toString();
		} catch (Exception e) {
			// On a parse error the previous jsonData is returned unchanged, without the current
			// last played id.
			LogFactory.get().e(MultistationMaster.class, "getJsonData error", e);
		}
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

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	/** MD5 of the list on the server; the md5 probe answer carries only this. */
	public String getListMd5() {
		return listMd5;
	}

	public void setListMd5(String listMd5) {
		this.listMd5 = listMd5;
	}

	/** Tab names, or null when the list has no tabs. */
	public String[] getTabs() {
		return tabs;
	}

	public void setTabs(String[] tabs) {
		this.tabs = tabs;
	}

	public List<MultistationItem> getStations() {
		return stations;
	}

	/** Genres of the stations, each once, in list order. */
	public List<String> getGenres() {
		List<String> genres = new ArrayList<String>();
		for (MultistationItem item : stations) {
			// Empty and null genres are skipped. contains() is case-sensitive, so "Rock" and
			// "rock" both appear, though getStationsByGenre matches either.
			if (!TextUtils.isEmpty(item.getGenre()) && !genres.contains(item.getGenre())) {
				genres.add(item.getGenre());
			}
		}
		return genres;
	}

	/** Cities of the stations, each once, in list order. */
	public List<String> getCites() {
		List<String> cities = new ArrayList<String>();
		for (MultistationItem item : stations) {
			if (!TextUtils.isEmpty(item.getCity()) && !cities.contains(item.getCity())) {
				cities.add(item.getCity());
			}
		}
		return cities;
	}

	public ArrayList<MultistationItem> getStationsByGenre(String genre) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem item : stations) {
			// A null genre on the item never matches, and a null argument matches nothing.
			if (item.getGenre() != null && item.getGenre().equalsIgnoreCase(genre)) {
				result.add(item);
			}
		}
		return result;
	}

	public ArrayList<MultistationItem> getStationsByCity(String city) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem item : stations) {
			if (item.getCity() != null && item.getCity().equalsIgnoreCase(city)) {
				result.add(item);
			}
		}
		return result;
	}

	/** The station with this id (any case), or null. */
	public MultistationItem getStationByStationId(String stationId) {
		// A null or empty id finds nothing, without walking the list.
		if (!TextUtils.isEmpty(stationId)) {
			for (MultistationItem item : stations) {
				// The argument is on the left, so an item with a null id is skipped rather than
				// throwing.
				if (stationId.equalsIgnoreCase(item.getStationId())) {
					return item;
				}
			}
		}
		return null;
	}

	public String getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(String lastPlayedStationId) {
		this.lastPlayedStationId = lastPlayedStationId;
	}

	/** The last played station, or null when none was played or it left the list. */
	public MultistationItem getLastSelectedMultistationItem() {
		return getStationByStationId(lastPlayedStationId);
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
