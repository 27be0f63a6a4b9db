package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.JsonStorable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * The alarm clock and sleep timer settings. The alarm is driven by a chain of wake-ups
 * (startWaitPediod): the last one comes a minute before the alarm time, then at the alarm time.
 */
public class AlarmSetup implements JsonStorable {

	private static final long ONE_MINUTE = 60000L;
	/** How long a time that has come stays due: its minute, and the two-minute wait AlarmActivity gives an alarm set in its own minute. */
	private static final long DUE_TIME = 3 * ONE_MINUTE;

	/**
	 * -1 means no time has been chosen, for this and the other hour and minute fields.
	 */
	private int alarmHour = -1;
	private int alarmMinute = -1;
	private int preStartHour = -1;
	private int preStartMinute = -1;
	private boolean alarmSet;
	private boolean alarmSetExternal;
	private boolean alarmPlayed;
	private boolean needPlayRadio;
	private int lastPendingIntentCode = -1;
	private int shutdownDelay = -1;
	private long shutdownSetTime;
	private int preAlarmType;
	private boolean useGPS;
	private float alarmVolume = 1.0f;

	/**
	 * Milliseconds to wait before the next wake-up for an alarm at hour:minute, or 0 when the
	 * alarm is due (its time came less than DUE_TIME ago). A wake-up more than a minute ahead is
	 * set to one minute before the alarm. msTillAlarm, when given, receives the time left until
	 * the alarm.
	 */
	public static long getNextAlarmTime(int hour, int minute, long[] msTillAlarm) {
		Calendar now = Calendar.getInstance();
		// The clone keeps today's date and time zone, so only the time of day is replaced.
		Calendar alarm = (Calendar) now.clone();
		alarm.set(Calendar.HOUR_OF_DAY, hour);
		alarm.set(Calendar.MINUTE, minute);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		long till = alarm.getTimeInMillis() - now.getTimeInMillis();
		// With the alarm at 07:00 and the time now 07:01:30, till is -90000. That is within
		// -DUE_TIME (-180000), so the alarm is due now.
		if (till <= 0 && till > -DUE_TIME) {
			till = 0;
		} else if (till <= 0) {
			// Past the due window, the alarm is taken as tomorrow. Calendar handles month and year
			// rollover.
			alarm.add(Calendar.DAY_OF_MONTH, 1);
			till = alarm.getTimeInMillis() - now.getTimeInMillis();
		}
		// msTillAlarm gets the full time, before the one-minute lead is taken off.
		if (msTillAlarm != null && msTillAlarm.length > 0) {
			msTillAlarm[0] = till;
		}
		// An alarm 10 minutes ahead gives a wake-up in 9 minutes. An alarm 40 seconds ahead gives
		// 40 seconds, since there is no room for a lead.
		return till > ONE_MINUTE ? till - ONE_MINUTE : till;
	}

	/** Schedules the next wake-up (AlarmBroadcastReceiver) for the alarm at hour:minute. */
	public static void startWaitPediod(Context context, int hour, int minute, long delay, int requestCode) {
		// The action is built from the package name, so the receiver's intent filter must use the
		// same text.
		Intent intent = new Intent(context.getPackageName() + ".ACTION_ON_ALARM");
		intent.putExtra("ALARM_HOUR", hour);
		intent.putExtra("ALARM_MINUTE", minute);
		intent.putExtra("ALARM_INTENT_ID", requestCode);
		// With FLAG_UPDATE_CURRENT, one request code maps to one PendingIntent whose extras are
		// replaced. A new set() with it replaces the earlier wake-up.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP follows wall-clock time and wakes the device. Changing the clock moves the
		// wake-up.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
		LogFactory.get().i(AlarmSetup.class, "Alarm " + hour + ":" + minute + ", next wake-up in " + delay + " ms, code " + requestCode);
	}

	/**
	 * Rings the alarm: with the app's main screen running, opens the alarm screen; otherwise
	 * starts the app, which rings once loaded (or, a minute before the alarm, only gets ready).
	 */
	public static void openAlarmActivity(Context context, String alarmUrl, boolean oneMinuteBefore) {
		Intent intent;
		// The alarm screen is opened only while the main screen is already running. The
		// one-minute-early wake-up never opens it.
		if (MainActivity.mainActivityRunning && !oneMinuteBefore) {
			intent = new Intent(context, ActivatedAlarmActivity.class);
			intent.putExtra("alarm_url", alarmUrl);
		} else {
			// commit writes the flag before the app starts, so the flag is already in place when
			// the started app looks for it.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(oneMinuteBefore ? MainActivity.EXTRA_START_APP_ONE_MINUTE_BEFORE : MainActivity.EXTRA_START_APP_AND_PLAY_ALARM, true)
					.commit();
			intent = new Intent(context, SplashActivity.class);
		}
		// Required when starting an activity from a non-activity context such as a broadcast
		// receiver.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("alarm_hour", alarmHour);
			json.put("alarm_minute", alarmMinute);
			json.put("pre_start_hour", preStartHour);
			json.put("pre_start_minute", preStartMinute);
			json.put("alarm_set", alarmSet);
			json.put("alarm_set_external", alarmSetExternal);
			json.put("alarm_played", alarmPlayed);
			json.put("need_play_radio", needPlayRadio);
			json.put("last_pending_intent_code", lastPendingIntentCode);
			json.put("shutdown_delay", shutdownDelay);
			json.put("shutdown_set_time", shutdownSetTime);
			json.put("pre_alarm_type", preAlarmType);
			json.put("use_gps", useGPS);
			// The float is stored as a double. For example, 0.7f is written as 0.699999988079071.
			json.put("alarm_volume", (double) alarmVolume);
		} catch (JSONException e) {
			LogFactory.get().e(AlarmSetup.class, "Save data to json error", e);
			// On failure the caller gets "" instead of partial JSON.
			return "";
		}
		return json.toString();
	}

	/** The data is held in fields; AlarmSetupParser reads the JSON. */
	@Override
	public void setJsonData(String jsonData) {
	}

	/** Always complete: every field has a value. */
	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	public int getPreStartHour() {
		return preStartHour;
	}

	public void setPreStartHour(int preStartHour) {
		this.preStartHour = preStartHour;
	}

	public int getPreStartMinute() {
		return preStartMinute;
	}

	public void setPreStartMinute(int preStartMinute) {
		this.preStartMinute = preStartMinute;
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	/** True when the app was started by the alarm. */
	public boolean isAlarmSetExternal() {
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal) {
		this.alarmSetExternal = alarmSetExternal;
	}

	public boolean isAlarmPlayed() {
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed) {
		this.alarmPlayed = alarmPlayed;
	}

	public boolean isNeedPlayRadio() {
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio) {
		this.needPlayRadio = needPlayRadio;
	}

	/** Request code of the scheduled wake-up, -1 when none. */
	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}

	/** Sleep timer in ms, -1 when off. */
	public int getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(int shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}

	/** 0: no pre-alarm, 1: the user's recorded clip. */
	public int getPreAlarmType() {
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}

	public boolean isUseGPS() {
		return useGPS;
	}

	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
	}

	public float getAlarmVolume() {
		return alarmVolume;
	}

	public void setAlarmVolume(float alarmVolume) {
		this.alarmVolume = alarmVolume;
	}
}
