package com.mirabex.tunekast3.activities.utils;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.models.AlarmSetup;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's timer strip (TimerViewSetup): the sleep timer set on the alarm screen counts
 * down and stops playback when it runs out, with an alarm set too; an alarm set shows its time
 * left instead.
 */
public class MainScreenTimersTest extends AppTest {

	@Test
	public void sleepTimerCountsDownAndStopsPlaybackAlarmTimerShowsItsTimeLeft() throws Exception {
		final MainActivity main = startToMain();
		// The stream must be playing, so that the sleep timer has playback to stop.
		assertTrue("the stream plays", until(() -> main.getAudioServiceController().isPlaying(), 30000));
		device.step("click:menu_button_view");
		device.step("click:Alarm");
		assertNotNull(device.waitFor(AlarmActivity.class, 5000));
		// Closing the alarm screen returns to the main screen, whose timer strip is then read.
		device.step("click:alarm_sleep_30_button");
		assertNotNull("the alarm screen closes", device.waitFor(MainActivity.class, 5000));

		final TextView timer = (TextView) main.findViewById(R.id.timerTextViewTimer);
		// Within five seconds, a 30-minute timer reads 29:5x.
		assertTrue("30 minutes counting down", until(() -> timer.getText().toString().matches("29:5\\d"), 5000));
		assertEquals(main.getString(R.string.main_timer_shutdown_label), ((TextView) main.findViewById(R.id.timerTextViewLabel)).getText());

		// an alarm 2 hours 5 minutes ahead of the app's clock
		final AlarmSetup setup = main.getAlarmSetup();
		Calendar at = Calendar.getInstance();
		// The alarm is 125 min 30 s after the timer was set. Set at 10:00:00 it is 12:05:30,
		// stored as 12:05, so the time left shows as 02:05 or 02:06.
		at.setTimeInMillis(setup.getShutdownSetTime() + (125 * 60 + 30) * 1000L);
		setup.setPreStartHour(at.get(Calendar.HOUR_OF_DAY));
		setup.setPreStartMinute(at.get(Calendar.MINUTE));
		setup.setAlarmSet(true);
		assertTrue("the alarm's time left", until(() -> timer.getText().toString().matches("02:0[56]"), 3000));
		assertEquals(main.getString(R.string.main_timer_alarm_label), ((TextView) main.findViewById(R.id.timerTextViewLabel)).getText());

		// the sleep timer's time is up while the alarm is set
		setup.setShutdownSetTime(setup.getShutdownSetTime() - setup.getShutdownDelay());
		// Once the timer has ended, the delay reads -1 and neither playing nor buffering is left.
		assertTrue("the sleep timer ends and playback stops", until(() -> setup.getShutdownDelay() == -1
				&& !main.getAudioServiceController().isPlayingOrBuffering(), 5000));

		setup.setAlarmSet(false);
		// With no sleep timer and no alarm, the whole strip is GONE.
		assertTrue("the timer hides", until(() -> main.findViewById(R.id.timerLayout).getVisibility() == View.GONE, 3000));
	}
}
