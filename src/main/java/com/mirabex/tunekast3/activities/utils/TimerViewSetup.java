package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Draws the alarm or shutdown countdown in the main screen's timer strip, and keeps redrawing it
 * once a second while a timer is set; when the shutdown (sleep) timer runs out, playback stops. Posting it again only redraws; one refresh loop runs at a
 * time.
 */
public class TimerViewSetup implements Runnable {

	private static final long UPDATE_PERIOD = 1000;

	private final MainActivity activity;
	private boolean scheduled = false;

	/**
	 * Clearing scheduled before the redraw lets that redraw post the next tick. A direct run()
	 * while a tick is pending posts nothing, so only one loop runs.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			scheduled = false;
			TimerViewSetup.this.run();
		}
	};

	public TimerViewSetup(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AlarmSetup alarmSetup = activity.getAlarmSetup();
		// Returning without a repost ends the refresh loop.
		if (activity.isFinishing() || alarmSetup == null || activity.timerLayout == null) {
			return;
		}

		String timer = null;
		String label = null;
		String hint = null;

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			Calendar now = Calendar.getInstance();
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			start.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			// An alarm time already reached today counts for tomorrow, e.g. 07:00 seen at 23:30 is
			// 7 h 30 min away.
			if (!start.after(now)) {
				start.add(Calendar.DATE, 1);
			}
			// minutes left, rounded up: 59 s left shows 00:01
			long minutesLeft = (start.getTimeInMillis() - now.getTimeInMillis() + 59999) / 60000;
			// Example: 125 minutes shows 2 hours and 5 minutes.
			timer = activity.getString(R.string.main_timer_alarm_timer, (int) (minutesLeft / 60), (int) (minutesLeft % 60));
			label = activity.getString(R.string.main_timer_alarm_label);
			hint = activity.getString(R.string.main_timer_alarm_hint);
		}
		// A shutdown delay of -1 means no sleep timer.
		if (alarmSetup.getShutdownDelay() != -1) {
			long left = alarmSetup.getShutdownSetTime() + alarmSetup.getShutdownDelay()
					- Calendar.getInstance().getTimeInMillis();
			// An alarm countdown wins the strip; the sleep timer still stops playback when it runs
			// out.
			if (left > 0 && timer == null) {
				// Seconds are rounded down: 1,500 ms left shows 0:01.
				int secondsLeft = (int) (left / 1000);
				timer = activity.getString(R.string.main_timer_shutdown_timer, secondsLeft / 60, secondsLeft % 60);
				label = activity.getString(R.string.main_timer_shutdown_label);
				hint = activity.getString(R.string.main_timer_shutdown_hint);
			} else if (left <= 0) {
				// the sleep timer ran out: playback stops and the timer is off
				LogFactory.get().i(TimerViewSetup.class, "sleep timer ran out: stop audio");
				// Switched off before saving, so the stored setup does not fire the stop again.
				alarmSetup.setShutdownDelay(-1);
				activity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
				activity.getAudioServiceController().stopAnyAudio();
			}
		}

		// With nothing to show, the strip is hidden and no tick is posted, which ends the loop.
		if (timer == null) {
			activity.timerLayout.setVisibility(View.GONE);
			return;
		}

		activity.timerTextTimer.setText(timer);
		activity.timerTextLabel.setText(label);
		activity.timerTextHit.setText(hint);
		activity.timerLayout.setVisibility(View.VISIBLE);

		// Without a handler the strip is drawn once and not refreshed.
		if (!scheduled && activity.getHandlerWrapper() != null) {
			scheduled = true;
			activity.getHandlerWrapper().postDelayed(tick, UPDATE_PERIOD);
		}
	}
}
