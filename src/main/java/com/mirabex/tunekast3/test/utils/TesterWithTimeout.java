package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A tester that fails when it is still running getTimeout() ms after it started. onTimeout lets
 * the subclass look at where it got to before the failure is reported.
 */
public abstract class TesterWithTimeout extends SimpleTester {

    private Timer timeoutTimer;

    public TesterWithTimeout(TestingHelper testingHelper) {
        super(testingHelper);
    }

    /**
     * Time in ms a run may take.
     */
    protected abstract long getTimeout();

    /**
     * Called on the timer thread when the time is up, before the test is failed.
     */
    protected abstract void onTimeout();

    @Override
    public void startTest() {
        super.startTest();
        // A timer left from an earlier run is cancelled so its deadline can't fail this run. A
        // cancelled Timer can't schedule again, hence a new one.
        cancelTimer();
        timeoutTimer = new Timer(getClass().getSimpleName() + "_Timeout");
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A test stopped or failed before the deadline is not failed again.
                if (status == TesterStatus.EXECUTE) {
                    onTimeout();
                    Fail("Timeout, test is not finished in " + getTimeout() + " ms");
                }
            }
        }, getTimeout());
    }

    @Override
    public void stopTest() {
        cancelTimer();
        super.stopTest();
    }

    @Override
    protected void Fail(String errorMessage, Object... args) {
        // Also reached from the timer's own task; cancelling there still lets the running task
        // finish.
        cancelTimer();
        super.Fail(errorMessage, args);
    }

    /**
     * Synchronized because the timer thread and the caller can cancel at the same time.
     */
    private synchronized void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
}
