package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The station's programme schedule, one entry per day.
 */
public class Schedule implements Serializable {

	private static final long serialVersionUID = 5240839305913957124L;

	/**
	 * Days in the order added. The day is known only by its list position.
	 */
	private final List<ScheduleOneDay> days = new ArrayList<ScheduleOneDay>();

	public List<ScheduleOneDay> getDays() {
		return days;
	}
}
