package com.mirabex.tunekast3.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The alarm's next wake-up: later today, tomorrow over midnight, under a minute away, due now and through the wait for an alarm set in its minute. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlarmSetupTest {

	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	/** The time left until an alarm set minutesFromNow away (hour and minute only, as AlarmActivity sets it). */
	private static long[] next(int minutesFromNow) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesFromNow);
		long[] till = new long[1];
		long wakeUp = AlarmSetup.getNextAlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), till);
		return new long[]{wakeUp, till[0]};
	}

	@Test
	public void wakesAMinuteBeforeAnAlarmLaterAndRollsAPastTimeToTheNextDay() {
		long[] later = next(120);
		// The seconds already gone this minute come off, so an alarm two hours ahead is between
		// 1h59m and 2h away.
		assertTrue(later[1] > 2 * HOUR - MINUTE && later[1] <= 2 * HOUR);
		assertEquals("the wake-up comes a minute before", later[1] - MINUTE, later[0]);

		long[] past = next(-120);
		// A time two hours back is 24h − 2h = 22h ahead.
		assertTrue("a time gone by rings tomorrow, over midnight", past[1] > 22 * HOUR - MINUTE && past[1] <= 22 * HOUR);

		long[] lastMinute = next(1);
		assertEquals("under a minute left: the wake-up is the alarm itself", lastMinute[1], lastMinute[0]);

		assertEquals("the current minute is due", 0, next(0)[0]);
		// Two minutes back is still due, not 22 hours away.
		assertEquals("still due after AlarmActivity's two-minute wait for an alarm set in its minute", 0, next(-2)[0]);
	}
}
