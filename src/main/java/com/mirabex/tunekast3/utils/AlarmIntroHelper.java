package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The station's voice intro played when an alarm goes off; its URL is the one the station loader
 * saved from the station profile.
 */
public class AlarmIntroHelper {

	public interface AlarmIntroListener {
		void onComplete();

		void onError();
	}

	public String getAlarmIntroUrl(Context context) {
		// Empty string, not null, when the station loader has saved no intro URL.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(StationLoaderHelper.SHARED_ALARM_INTRO_URL, "");
	}
}
