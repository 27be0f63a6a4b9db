package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.content.Context;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.FlipDigit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm set from the menu shows its hour on a 12-hour clock, rings at its time on the alarm screen, and snoozes ten minutes. */
public class AlarmScreensTest extends MenuScreenTest {

	@Test
	public void anAlarmSetAMinuteAheadRingsThenSnoozesTenMinutes() throws Exception {
		AlarmActivity alarm = openFromMenu("Alarm", AlarmActivity.class);
		// Calendar.HOUR runs 0 to 11, so at noon and midnight it reads 0 while the clock shows 12.
		int hour = Calendar.getInstance().get(Calendar.HOUR);
		assertEquals("the clock shows the hour it sets, 12-hour", hour == 0 ? 12 : hour,
				shown(alarm, R.id.alarm_flip_hr_big, R.id.alarm_flip_hr_little));
		// the hour's minute on the flip digits, one touch of the arrow at a time, to the next minute
		for (int i = 0; i < 3 && shown(alarm, R.id.alarm_flip_min_big, R.id.alarm_flip_min_little) != (Calendar.getInstance().get(Calendar.MINUTE) + 1) % 60; i++) {
			// This takes up to three touches. (minute + 1) % 60 turns minute 59 into 0.
			device.step("touch:alarm_minute_up_button");
		}
		device.step("click:alarm_on_off_layout");

		// The wait is 75 s: up to a minute until the set minute, plus slack.
		ActivatedAlarmActivity ringing = device.waitFor(ActivatedAlarmActivity.class, 75000);
		assertNotNull("the alarm rings at its time", ringing);

		device.step("click:activated_alarm_snooze_button");
		assertTrue("snooze closes the alarm screen", ringing.isFinishing());
		// Robolectric's shadow keeps alarms set through AlarmManager so their trigger time can be
		// read.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		long wakeUp = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// the wake-up comes a minute before the snoozed alarm, ten minutes from now
		assertTrue("next wake-up in " + wakeUp + " ms", wakeUp > 8 * 60000 && wakeUp <= 9 * 60000);
	}

	/**
	 * The two flip digits read as one number: tens digit times 10 plus units, e.g. 4 and 7 give
	 * 47.
	 */
	private static int shown(AlarmActivity alarm, int tens, int units) {
		return ((FlipDigit) alarm.findViewById(tens)).getCurrentDigit() * 10
				+ ((FlipDigit) alarm.findViewById(units)).getCurrentDigit();
	}
}
