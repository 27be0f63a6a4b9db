/*
 * Test activity that shows which stop mode started it and, for the timer modes, counts down once
 * per second and then finishes itself. The mode comes from the EXTRA_STOP_TYPE intent extra; the
 * broadcast mode starts no timer and sets no text. createStopTimer schedules a background Timer
 * whose ticks decrease the timeout field and post text updates or finish to the UI thread.
 * onDestroy cancels the timer so no tick runs after the activity is gone.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

public class BlankActivityForBackgroundTests extends Activity {

    public static final int DEFAULT_STOP_TIMEOUT = 30000;

    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
    public static final int STOP_TYPE_BY_TIMEOUT = 1;
    public static final int STOP_TYPE_BY_BROADCAST = 2;

    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";

    public static final String BROADCAST_ACTION_STOP = "com.mirabex.tunekast1717_139.BROADCAST_ACTION_STOP";

    private long timeout;
    private Timer timer;

    private TextView titleTextView;
    private TextView callTypeTextView;
    private TextView additionalTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_for_background_tests);

        titleTextView = (TextView) findViewById(R.id.title_text);
        callTypeTextView = (TextView) findViewById(R.id.call_type_text);
        additionalTextView = (TextView) findViewById(R.id.additional_text_view);

        // A missing or unknown stop type falls to the default 30-second timer.
        switch( getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT)) {
            case STOP_TYPE_BY_BROADCAST:
                break;

            case STOP_TYPE_BY_TIMEOUT:
                // This local value is the one passed to createStopTimer; without the extra it is
                // -1, the text shows 0 seconds and the first tick finishes the activity.
                long timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);

                callTypeTextView.setText("Called for timer (" + timeout / 1000 + ")");

                additionalTextView.setText("Activity will stop after : "+(timeout / 1000)+" sec");
                createStopTimer(timeout);
                break;

            default:
                callTypeTextView.setText("Called for default timer ("+DEFAULT_STOP_TIMEOUT/1000+")");
                additionalTextView.setText("Activity will stop after : "+ DEFAULT_STOP_TIMEOUT / 1000 +" sec");
                createStopTimer(DEFAULT_STOP_TIMEOUT);
                break;
        }
    }

    /**
     * Calling this again after the timer is cancelled does nothing, because the field is set to
     * null.
     */
    private void cancelTimer() {
        if (this.timer != null ) {
            this.timer.cancel();
            this.timer = null;
        }
    }


    @Override
    protected void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }

    private void createStopTimer(long milliSec) {
        // Any earlier timer is cancelled first, so only one countdown runs.
        cancelTimer();
        this.timeout = milliSec;
        // The first tick comes after 1000 ms and then every 1000 ms.
        this.timer  = new Timer("BlankActivityForBackgroundTimer");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timeout -= 1000;
                // The stop test uses 500 rather than 0. For 2500 ms, the first tick leaves 1500
                // and shows 1 s, and the second leaves 500 and finishes, after 2 s. For the
                // default 30000 ms, the 30th tick reaches 0 and finishes.
                if ( timeout <= 500) {
                    // Cancels only this task, so no further ticks run; the Timer object stays set
                    // until cancelTimer.
                    cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This reads the field when the UI thread runs it, which can differ
                            // from the value when the tick posted it.
                            additionalTextView.setText("Activity will stop after : "+(timeout / 1000)+" sec");
                        }
                    });
                }
            }
        }, 1000, 1000);
    }
}
