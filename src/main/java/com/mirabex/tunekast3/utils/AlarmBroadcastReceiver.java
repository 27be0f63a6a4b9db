/*
 * Reacts to an alarm broadcast whose hour and minute extras, defaulting to -1, must both be
 * present. A next alarm time of 0 opens the alarm activity now with the saved station's alarm URL;
 * otherwise it is opened early only when the alarm is under 60000 ms away and no app instance
 * runs, and the next wait period is scheduled in that branch regardless.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class AlarmBroadcastReceiver extends RoboBroadcastReceiver {

	@Inject
	StorageDAO storageDAO;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		super.handleReceive(context, intent);

		int hour = intent.getIntExtra("ALARM_HOUR", -1);
		int min = intent.getIntExtra("ALARM_MINUTE", -1);
		int requestCode = intent.getIntExtra("ALARM_INTENT_ID", -1);

		if (hour != -1 && min != -1) {
			// Out-parameter: getNextAlarmTime writes the time left until the alarm into element 0.
			long[] timeTillAlarmHolder = new long[1];
			long nextAlarmTime = AlarmSetup.getNextAlarmTime(hour, min, timeTillAlarmHolder);
			if (nextAlarmTime == 0) {
				StationProfile profile = storageDAO.restoreDataWithParam(StationProfile.class, false);
				if (profile != null) {
					AlarmSetup.openAlarmActivity(context, profile.getAlarmUrl(), false);
				}
			} else {
				if (timeTillAlarmHolder[0] > 0 && timeTillAlarmHolder[0] < 60000 && !MirabexAppUtils.getRunningInstance(context)) {
					StationProfile profile = storageDAO.restoreDataWithParam(StationProfile.class, false);
					if (profile != null) {
						AlarmSetup.openAlarmActivity(context, profile.getAlarmUrl(), true);
					}
				}
				AlarmSetup.startWaitPediod(context, hour, min, nextAlarmTime, requestCode);
			}
		}
	}


}
