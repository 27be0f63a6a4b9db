/*
 * Tester that starts a background data-load check once for each time a splash screen is shown.
 * executeTest clears isStarted when a SplashActivity arrives (code 100), and on code 101 for a
 * splash it sets the flag and runs testLoadDataByUrl on a new thread, so repeated 101 events start
 * it only once per arrival. prepareTestData returns every result unchanged.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

import roboguice.RoboGuice;

public class PodcastTester extends SimpleTester {

    private Context context;

    public PodcastTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        // Members are injected through RoboGuice before the context is stored.
        RoboGuice.injectMembers(context, this);
        this.context = context;
    }

    @Override
    public String getDescription() {
        return "Podcast tester";
    }

    @Override
    public String getName() {
        return "Podcast Tester";
    }

    /**
     * Reset by code 100 and set by code 101 for SplashActivity.
     */
    private boolean isStarted = false;

    @Override
    public void executeTest(int code, Object... params) {
        switch (code) {
            case 100:
                Activity act = (Activity) params[0];
                if(act instanceof SplashActivity) {
                    isStarted = false;
                }
                break;
            case 101:
                act = (Activity) params[0];
                if(act instanceof SplashActivity && !isStarted) {
                    isStarted = true;
                    // Runs on its own thread, so the caller of executeTest is not held up by the
                    // load.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            testLoadDataByUrl();
                        }
                    }).start();
                }
                break;
        }
    }

    private void testLoadDataByUrl() {

    }

    @Override
    public Object prepareTestData(int code, Object originalResult, Object... params) {
        switch (code) {
        }
        return originalResult;
    }

}
