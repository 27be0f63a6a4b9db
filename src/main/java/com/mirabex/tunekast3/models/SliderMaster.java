package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SliderMaster implements Serializable, JsonStorable
{

	private static final long serialVersionUID = 103984314385715147L;
	
	private String sliderId;
	private String city;
	private String state;
	private String dateTime; 
	private String sliderType;
	private String sContent; 
	private String viewType;
	private String pauseDuration;
	private String contOnInteract;
	private String pauseOnInteract;
	private int pollingTime;
	private String pollingUrl;
	private String itemsMD5;
	
	private List<SliderMasterItem> sliderMasterItems = new ArrayList<SliderMasterItem>();
	
	/**
	 * The raw JSON is kept exactly as it was given; getJsonData ignores its context and returns
	 * this string.
	 */
	private String jsonData;
	private boolean isLoadComplete;
	
	public boolean getLoadComplete()
	{
		return isLoadComplete;
	}
	public void setLoadComplete(boolean isLoadComplete)
	{
		this.isLoadComplete = isLoadComplete;
	}
	@Override
	public String getJsonData(Context context)
	{
		return jsonData;
	}
	
	@Override
	public void setJsonData(String jsonData)
	{
		this.jsonData = jsonData;
	}
	
	/**
	 * @return the sliderId
	 */
	public String getSliderId()
	{
		return sliderId;
	}
	/**
	 * @param sliderId the sliderId to set
	 */
	public void setSliderId(String sliderId)
	{
		this.sliderId = sliderId;
	}
	/**
	 * @return the city
	 */
	public String getCity()
	{
		return city;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city)
	{
		this.city = city;
	}
	/**
	 * @return the state
	 */
	public String getState()
	{
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state)
	{
		this.state = state;
	}
	/**
	 * @return the dateTime
	 */
	public String getDateTime()
	{
		return dateTime;
	}
	/**
	 * @param dateTime the dateTime to set
	 */
	public void setDateTime(String dateTime)
	{
		this.dateTime = dateTime;
	}
	/**
	 * @return the sliderType
	 */
	public String getSliderType()
	{
		return sliderType;
	}
	/**
	 * @param sliderType the sliderType to set
	 */
	public void setSliderType(String sliderType)
	{
		this.sliderType = sliderType;
	}
	/**
	 * @return the sContent
	 */
	public String getSecondContent()
	{
		return sContent;
	}
	/**
	 * @param sContent the sContent to set
	 */
	public void setSecondContent(String sContent)
	{
		this.sContent = sContent;
	}
	/**
	 * @return the viewType
	 */
	public String getViewType()
	{
		return viewType;
	}
	/**
	 * @param viewType the viewType to set
	 */
	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}
	/**
	 * @return the pauseDuration
	 */
	public String getPauseDuration()
	{
		return pauseDuration;
	}
	/**
	 * @param pauseDuration the pauseDuration to set
	 */
	public void setPauseDuration(String pauseDuration)
	{
		this.pauseDuration = pauseDuration;
	}
	/**
	 * @return the contOnInteract
	 */
	public String getContOnInteract()
	{
		return contOnInteract;
	}
	/**
	 * @param contOnInteract the contOnInteract to set
	 */
	public void setContOnInteract(String contOnInteract)
	{
		this.contOnInteract = contOnInteract;
	}
	/**
	 * @return the pauseOnInteract
	 */
	public String getPauseOnInteract()
	{
		return pauseOnInteract;
	}
	/**
	 * @param pauseOnInteract the pauseOnInteract to set
	 */
	public void setPauseOnInteract(String pauseOnInteract)
	{
		this.pauseOnInteract = pauseOnInteract;
	}
	/**
	 * @return the pollingTime
	 */
	public int getPollingTime()
	{
		return pollingTime;
	}
	/**
	 * @param pollingTime the pollingTime to set
	 */
	public void setPollingTime(int pollingTime)
	{
		this.pollingTime = pollingTime;
	}
	
	/**
	 * @return the sliderMasterItems
	 */
	public List<SliderMasterItem> getSliderMasterItems()
	{
		return sliderMasterItems;
	}
	
	/**
	 * @param sliderMasterItems the sliderMasterItems to set
	 */
	public void setSliderMasterItems(List<SliderMasterItem> sliderMasterItems)
	{
		this.sliderMasterItems = sliderMasterItems;
	}
	
	/**
	 * Add slider item
	 * @param item [in] The new slider item
	 */
	public void addSliderMenuItem(SliderMasterItem item)
	{
		// After setSliderMasterItems(null) the item is silently dropped.
		if(sliderMasterItems != null)
			sliderMasterItems.add(item);
	
	}
	
	public SliderMasterItem getSliderMasterItem(int position)
	{
		SliderMasterItem sliderBean = null;
	
		// Returns null instead of throwing for a negative or too-large position or a null list.
		if (sliderMasterItems != null && position >= 0 && position < sliderMasterItems.size())
			sliderBean = sliderMasterItems.get(position);

		return sliderBean;
	}
	
	@Override
	public String toString()
	{
		return "SliderMaster [sliderId=" + sliderId + ", city=" + city + ", state=" + state + ", dateTime=" + dateTime + ", sliderType=" + sliderType + ", sContent=" + sContent + ", viewType=" + viewType
				+ ", pauseDuration=" + pauseDuration + ", contOnInteract=" + contOnInteract + ", pauseOnInteract=" + pauseOnInteract + ", pollingTime=" + pollingTime + ", pollingUrl=" + pollingUrl + ", sliderMasterItems="
				+ sliderMasterItems + "]";
	}
	public String getPollingUrl()
	{
		return pollingUrl;
	}
	public void setPollingUrl(String pollingUrl)
	{
		this.pollingUrl = pollingUrl;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections and equals(Object) calls
	 * never reach it.
	 */
	public boolean equals(SliderMaster sliderMaster)
	{
		// Fields that are null on both objects count as equal.
		// sliderId and the item list are not compared; the items count only through itemsMD5.
		boolean result = 
				TextUtils.equals(this.city, sliderMaster.city)
				&& TextUtils.equals(this.state, sliderMaster.state)
				&& TextUtils.equals(this.dateTime, sliderMaster.dateTime) 
				&& TextUtils.equals(this.sliderType, sliderMaster.sliderType)
				&& TextUtils.equals(this.sContent, sliderMaster.sContent)
				&& TextUtils.equals(this.viewType, sliderMaster.viewType)
				&& TextUtils.equals(this.pauseDuration, sliderMaster.pauseDuration)
				&& TextUtils.equals(this.contOnInteract, sliderMaster.contOnInteract) 
				&& TextUtils.equals(this.pauseOnInteract, sliderMaster.pauseOnInteract) 
				&& this.pollingTime == sliderMaster.pollingTime 
				&& TextUtils.equals(this.pollingUrl, sliderMaster.pollingUrl) 
				&& TextUtils.equals(this.itemsMD5, sliderMaster.itemsMD5);
					
		// The result is logged on every call, so calling this just to test equality also writes a
		// log line.
		if(result)
			LogFactory.get().i(SliderMaster.class, "Slider not updated because models are equal");
		else
			LogFactory.get().i(SliderMaster.class, "Models are different. Need to update slider");

		return result;
	}
	public String getItemsMD5()
	{
		return itemsMD5;
	}
	public void setItemsMD5(String itemsMD5)
	{
		this.itemsMD5 = itemsMD5;
	}

}
