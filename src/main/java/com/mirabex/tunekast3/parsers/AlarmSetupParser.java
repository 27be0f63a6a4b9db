/*
 * Turns stored JSON into an AlarmSetup by starting from a fresh default instance and overwriting
 * each field that is present.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.AlarmSetup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored alarm settings (AlarmSetup.getJsonData). Nothing stored, or text that can't
 * be read, gives the default settings (no alarm), so callers always get an AlarmSetup.
 */
public class AlarmSetupParser implements Parser<AlarmSetup> {

	@Override
	public AlarmSetup parse(String value) {
		AlarmSetup setup = new AlarmSetup();
		if (TextUtils.isEmpty(value)) {
			return setup;
		}
		try {
			JSONObject json = new JSONObject(value);
			// Numeric fields pass the model's current value as the fallback, so a missing key
			// keeps the default.
			setup.setAlarmHour(json.optInt("alarm_hour", setup.getAlarmHour()));
			setup.setAlarmMinute(json.optInt("alarm_minute", setup.getAlarmMinute()));
			setup.setPreStartHour(json.optInt("pre_start_hour", setup.getPreStartHour()));
			setup.setPreStartMinute(json.optInt("pre_start_minute", setup.getPreStartMinute()));
			// Booleans fall back to false, not to the model's value, when the key is missing.
			setup.setAlarmSet(json.optBoolean("alarm_set"));
			setup.setAlarmSetExternal(json.optBoolean("alarm_set_external"));
			setup.setAlarmPlayed(json.optBoolean("alarm_played"));
			setup.setNeedPlayRadion(json.optBoolean("need_play_radio"));
			setup.setLastPendingIntentCode(json.optInt("last_pending_intent_code", setup.getLastPendingIntentCode()));
			setup.setShutdownDelay(json.optInt("shutdown_delay", setup.getShutdownDelay()));
			// A missing shutdown_set_time or pre_alarm_type reads as 0.
			setup.setShutdownSetTime(json.optLong("shutdown_set_time"));
			setup.setPreAlarmType(json.optInt("pre_alarm_type"));
			setup.setUseGPS(json.optBoolean("use_gps"));
			// optDouble returns a double, which is narrowed to float for the model.
			setup.setAlarmVolume((float) json.optDouble("alarm_volume", setup.getAlarmVolume()));
		} catch (JSONException e) {
			// Only the JSONObject constructor can throw here, because the opt calls return
			// fallbacks instead of throwing.
			LogFactory.get().e(AlarmSetupParser.class, "Fail to parse: " + value, e);
			return new AlarmSetup();
		}
		return setup;
	}
}
