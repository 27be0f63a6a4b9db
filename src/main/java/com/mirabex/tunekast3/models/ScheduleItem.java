/*
 * Holds one programme as three strings: start time, end time and title. They are stored as given,
 * with no parsing or order check, so comparing or formatting the times is left to callers.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One programme of a schedule day.
 */
public class ScheduleItem implements Serializable {

	private static final long serialVersionUID = -4452702470512151387L;

	private String startTime;
	private String endTime;
	private String title;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
