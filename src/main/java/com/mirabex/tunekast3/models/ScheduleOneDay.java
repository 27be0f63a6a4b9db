package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One Day Programs in Schedule
 *
 */
public class ScheduleOneDay implements Serializable
{

	private static final long serialVersionUID = -8563256634752860897L;

	private String day;
	private int numOfDay;
	
	private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
	
	/**
	 * @return the scheduleItems
	 */
	public List<ScheduleItem> getScheduleItems()
	{
		return scheduleItems;
	}
	/**
	 * @param scheduleItems the scheduleItems to set
	 */
	public void setScheduleItems(List<ScheduleItem> scheduleItems)
	{
		this.scheduleItems = scheduleItems;
	}
	
	public void addItem(ScheduleItem item)
	{
		// After setScheduleItems(null) the item is silently dropped instead of throwing.
		if(scheduleItems != null)
			scheduleItems.add(item);
	}
	
	
	/**
	 * @return the day
	 */
	public String getDay()
	{
		return day;
	}
	/**
	 * @param day the day to set
	 */
	public void setDay(String day)
	{
		this.day = day;
		// numOfDay is always recomputed from the name, so a later setNumOfDay value lasts only
		// until the next setDay call.
		this.numOfDay = dayToInt(day);
	}
	
	/**
	 * @return the numOfDay
	 */
	public int getNumOfDay()
	{
		return numOfDay;
	}
	/**
	 * @param numOfDay the numOfDay to set
	 */
	public void setNumOfDay(int numOfDay)
	{
		this.numOfDay = numOfDay;
	}
	
	private int dayToInt(String day)
	{
		// Names are matched with exact case, "monday" gives 0 and "sunday" gives 6, and any other
		// name such as "Monday" gives -1; a null day throws NullPointerException.
		int value = -1;
		
		if(day.equals("monday")) value = 0;
		else if(day.equals("tuesday")) value = 1;
		else if(day.equals("wednesday")) value = 2;
		else if(day.equals("thursday")) value = 3;
		else if(day.equals("friday")) value = 4;
		else if(day.equals("saturday")) value = 5;
		else if(day.equals("sunday")) value = 6;
		
		return value;
	}

}
