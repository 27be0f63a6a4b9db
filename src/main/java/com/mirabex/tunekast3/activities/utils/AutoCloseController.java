/*
 * Finishes an activity once no user action has been recorded for autoCloseDelay milliseconds.
 * startTimer records the current time as the last action and reloads settings from the default
 * shared preferences, unless setUseSettings(false) was called. It then schedules a repeating timer
 * every updatePeriod milliseconds. Each tick calls check, which compares the elapsed time with
 * autoCloseDelay, and calls close once that delay is reached. Callers invoke reset on user actions
 * to push the deadline back, and close posts finish onto the UI thread.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.BaseActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class AutoCloseController {

    public static final String SHARED_CLOSE_DELAY = "AutoClose.SHARED_CLOSE_DELAY";
    /**
     * 3 * 60 * 1000 = 180000 ms.
     */
    public static final long  DEFAULT_CLOSE_DELAY = 3 * 60 * 1000;// 3min
    public static final String SHARED_UPDATE_PERIOD = "AutoClose.SHARED_UPDATE_PERIOD";
    public static final long DEFAULT_UPDATE_PERIOD = 2000;// 2sec
    public static final String SHARED_AUTO_CLOSE_ENABLED = "AutoClose.SHARED_AUTO_CLOSE_ENABLED";

    private long autoCloseDelay;
    private long updatePeriod;
    private boolean enabled;

    private Activity activity;
    /**
     * Atomic because reset writes it from the caller's thread while check reads it on the timer
     * thread.
     */
    private AtomicLong lastActionTime;
    private Timer timer;
    private boolean useSettings = true;

    public AutoCloseController(Activity activity) {
        this.activity = activity;
        fromSettings();
        lastActionTime = new AtomicLong();
    }

    private void fromSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Settings are read at construction and, while useSettings is true, again on each
        // startTimer. That call replaces values given to setAutoCloseDelay and setUpdatePeriod.
        autoCloseDelay = preferences.getLong(SHARED_CLOSE_DELAY, DEFAULT_CLOSE_DELAY);
        updatePeriod = preferences.getLong(SHARED_UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
        enabled = preferences.getBoolean(SHARED_AUTO_CLOSE_ENABLED, true);
    }

    public void setAutoCloseDelay(long autoCloseDelay) {
        this.autoCloseDelay = autoCloseDelay;
    }

    public void setUpdatePeriod(long updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public void setUseSettings(boolean useSettings) {
        this.useSettings = useSettings;
    }

    public void startTimer() {
        long time = Calendar.getInstance().getTimeInMillis();
        lastActionTime.set(time);
        synchronized (this) {
            // Cancelling the previous timer stops two timers ticking at once when startTimer is
            // called again.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;

            if (useSettings) {
                fromSettings();
            }

            if (enabled) {
                timer = new Timer("AutoCloseTimer");
                // The first check runs after one updatePeriod. With the defaults, a 2000 ms tick
                // against a 180000 ms delay closes the activity up to about 2 s after the delay
                // runs out.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (check()) {
                            close();
                        }
                    }
                }, updatePeriod, updatePeriod);
            }
        }
    }

    public void cancelTimer() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public boolean check() {
        long time = Calendar.getInstance().getTimeInMillis();
        // Example: last action at 10000 and now at 190000 gives 180000, which is at least 180000,
        // so the check is true.
        return time - lastActionTime.get() >= autoCloseDelay;
    }

    public void reset() {
        long time = Calendar.getInstance().getTimeInMillis();
        lastActionTime.set(time);
    }

    public void close() {
        // close runs on the timer thread, so finish is posted: through BaseActivity's handler
        // wrapper when available, otherwise with runOnUiThread.
        if(enabled) {
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.getHandlerWrapper().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }
}
