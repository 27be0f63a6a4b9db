/*
 * Holds a traffic page model: page title and name, city, ad list settings, a play-all URL
 * template, a list of TrafficItem entries and a list of legend entries. Lookups find items by
 * position or by case-insensitive id, and generatePlayAllUrl fills the template's major_ids
 * parameter from the item ids. For JSON storage it rebuilds the text from its own fields through
 * the injected TrafficMasterParser on each call, ignores JSON handed to it, and always reports the
 * load as complete.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.TrafficMasterParser;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.google.inject.Injector;

import java.util.ArrayList;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class TrafficMaster implements JsonStorable
{
	public static class RoadCondition
	{
		/**
		 * Integer codes for road states, running from CLEAD at 1 up to BLOCKED at 4, with UNKNOWN
		 * as -1.
		 */
		public final static int BLOCKED = 4;
		public final static int EXPECT_DELAYS = 3;
		public final static int SLIGHT_DELAYS = 2;
		public final static int CLEAD = 1;
		public final static int UNKNOWN = -1; 
	}
	private String pageTitle;
	private String adListSiteId;
	private String adListPartnerId;
	private String adListParameters;
	private int adListWidth;
	private int adListHeight;
	
	private String pageName;
	
	private String city;
	private String playAllUrl;
	
	/**
	 * Has no initial value, so getItems returns null until setItems is called; the lookup methods
	 * check for that and return null or -1.
	 */
	private ArrayList<TrafficItem> items;
	private ArrayList<TrafficLegendItem> legendItems;
	
	public static boolean hasItemWithId(ArrayList<TrafficItem> items, String id)
	{
		boolean hasItem = false;

		// A null or empty id returns false without scanning; ids match ignoring case, so "a1"
		// finds an item whose id is "A1".
		if(!TextUtils.isEmpty(id))
			for (TrafficItem item : items)
			{
				if(id.equalsIgnoreCase(item.getId()))
				{
					hasItem = true;
					break;
				}
			}
		
		return hasItem;
	}
	
	public TrafficItem getTrafficItem(int position)
	{
		TrafficItem trafficItem = null;
		
		if (items != null && position >= 0 && position < items.size())
			trafficItem = items.get(position);
		
		return trafficItem;
	}
	
	public int getTrafficItemPosition(String majorId)
	{
		// -1 means not found: it is returned for a null list, a null or empty majorId, or no
		// case-insensitive id match; the first match wins when ids repeat.
		int position = -1;
		
		if(items != null && !TextUtils.isEmpty(majorId))
		{
			for (int i=0; i<items.size(); i++)
				if(majorId.equalsIgnoreCase(items.get(i).getId()))
				{
					position = i;
					break;
				}
			
		}
		
		return position;
	}
	
	public TrafficItem getTrafficItem(String majorId)
	{
		TrafficItem trafficItem = null;

		if(items != null && !TextUtils.isEmpty(majorId))
			for (TrafficItem item : items)
				if(majorId.equalsIgnoreCase(item.getId()))
				{
					trafficItem = item;
					break;
				}

		return trafficItem;
	}
	
	public String getPageName()
	{
		return pageName;
	}
	
	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}
	
	/**
	 * @param items the items to set
	 */
	public void setItems(ArrayList<TrafficItem> items)
	{
		this.items = items;
	}
	
	public ArrayList<TrafficLegendItem> getLegendItems()
	{
		return legendItems;
	}
	
	public void setLegendItems(ArrayList<TrafficLegendItem> legendItems)
	{
		this.legendItems = legendItems;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public String getPlayAllUrl()
	{
		return playAllUrl;
	}
	
	public void setPlayAllUrl(String playAllUrl)
	{
		this.playAllUrl = playAllUrl;
	}
	
	public String getPageTitle()
	{
		return pageTitle;
	}
	public void setPageTitle(String pageTitle)
	{
		this.pageTitle = pageTitle;
	}
	
	public String getAdListSiteId()
	{
		return adListSiteId;
	}
	public void setAdListSiteId(String adListSiteId)
	{
		this.adListSiteId = adListSiteId;
	}
	public String getAdListPartnerId()
	{
		return adListPartnerId;
	}
	public void setAdListPartnerId(String adListPartnerId)
	{
		this.adListPartnerId = adListPartnerId;
	}
	public String getAdListParameters()
	{
		return adListParameters;
	}
	public void setAdListParameters(String adListParameters)
	{
		this.adListParameters = adListParameters;
	}
	public int getAdListWidth()
	{
		return adListWidth;
	}
	public void setAdListWidth(int adListWidth)
	{
		this.adListWidth = adListWidth;
	}
	public int getAdListHeight()
	{
		return adListHeight;
	}
	public void setAdListHeight(int adListHeight)
	{
		this.adListHeight = adListHeight;
	}
	
	/**
	 * @return the items
	 */
	public ArrayList<TrafficItem> getItems()
	{
		return items;
	}
	
	public String generatePlayAllUrl()
	{
		String majorIds = "";
		
		StringBuilder stringbuilder = new StringBuilder();
		
		if(items.size() > 0)
		{
			// Appends every id but the last with a trailing dash, then the last id alone, so ids
			// A, B, C give "A-B-C", one item gives "A", and an empty list leaves the string empty.
			for(int i = 0; i < items.size() - 1; i++)
				stringbuilder.append(items.get(i).getId() + "-");
			
			stringbuilder.append(items.get(items.size() - 1).getId());
		}
		majorIds = stringbuilder.toString();
		
		// Passes the joined ids to MirabexHttpUtils.replaceParameter as the major_ids parameter of
		// playAllUrl; the playAllUrl field itself is not reassigned.
		return MirabexHttpUtils.replaceParameter(playAllUrl, "major_ids", majorIds);
	}
	
	@Override
	public String getJsonData(Context context)
	{
		String jsonData = null;
		
		// Reaches the parser through the RoboGuice injector of the application context; the
		// caller's context is used only to get that injector.
		Injector injector = RoboGuice.getInjector(context.getApplicationContext());
		ParserFactory parserFactory = injector.getInstance(ParserFactory.class);
		TrafficMasterParser parser = (TrafficMasterParser) parserFactory.getParser(TrafficMaster.class);
		
		JSONObject jsonObject = parser.generate(this);
		// Stays null when the parser produces no JSON object.
		if(jsonObject != null)
			jsonData = jsonObject.toString();
		
		return jsonData;
	}
	
	/**
	 * Does nothing, since getJsonData rebuilds the JSON from fields on each call.
	 */
	@Override
	public void setJsonData(String jsonData)
	{
	}
	
	@Override
	public boolean getLoadComplete()
	{
		// Always true, and setLoadComplete below ignores its argument, so this model never reports
		// a pending load.
		return true;
	}
	
	@Override
	public void setLoadComplete(boolean isLoadComplete)
	{
	}
}
