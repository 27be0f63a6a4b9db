/*
 * Builds a Schedule in a two-level walk: one ScheduleOneDay per object under "days", each filled
 * with one ScheduleItem per object under that day's "programs". Days and programs keep array
 * order, and times stay the strings the server sent.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;

import org.json.JSONObject;

/**
 * {"days":[{"day":"monday".."sunday","programs":[{"start_time","end_time","title"}]}]}
 */
public class ScheduleParser extends JsonModelParser<Schedule> {

	@Override
	protected Schedule parseJson(JSONObject json, String value) {
		Schedule schedule = new Schedule();
		for (JSONObject dayJson : objects(json, "days")) {
			ScheduleOneDay day = new ScheduleOneDay();
			day.setDay(dayJson.optString("day"));
			for (JSONObject programJson : objects(dayJson, "programs")) {
				ScheduleItem item = new ScheduleItem();
				item.setStartTime(programJson.optString("start_time"));
				item.setEndTime(programJson.optString("end_time"));
				item.setTitle(programJson.optString("title"));
				day.addItem(item);
			}
			schedule.getDays().add(day);
		}
		return schedule;
	}
}
