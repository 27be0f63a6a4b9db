package com.mirabex.tunekast3.test.utils;

import android.app.Activity;
import android.view.View;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

/**
 * Base of the in-app testers: keeps the status, the result text, the configuration object and the
 * completion listener. Subclasses override the test points they handle; the others pass the data
 * through unchanged. A tester without its own configuration view returns null, so the settings
 * screen edits its configuration as text.
 */
public abstract class SimpleTester implements Tester {

    protected TestingHelper testingHelper;

    protected Object configuration;

    /**
     * NOT_STARTED until startTest sets EXECUTE; stopTest turns EXECUTE into SUCCESSFUL, and Fail
     * sets FAIL.
     */
    protected int status = TesterStatus.NOT_STARTED;

    protected String result = "";

    protected RunnableWithParams<Tester> listener;

    public SimpleTester(TestingHelper testingHelper) {
        this.testingHelper = testingHelper;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        // The description defaults to the class name.
        return getName();
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void startTest() {
        LogFactory.get().i(SimpleTester.class, "Start test : " + getName());
        status = TesterStatus.EXECUTE;
        // Cleared so a rerun doesn't show the last run's failure message.
        result = "";
    }

    @Override
    public void executeTest(int testPoint, Object... params) {
    }

    @Override
    public Object prepareTestData(int testPoint, Object modelObject, Object... params) {
        return modelObject;
    }

    /**
     * A test still running when stopped counts as successful; a failed one stays failed. The
     * listener is not told: whoever stops a test already knows (TestingSequence stops the current
     * test from its own completion handler).
     */
    @Override
    public void stopTest() {
        // A test that was never started stays NOT_STARTED.
        if (status == TesterStatus.EXECUTE) {
            status = TesterStatus.SUCCESSFUL;
        }
        LogFactory.get().i(SimpleTester.class, "Stop test : " + getName() + ", status : " + TesterStatus.toString(status));
    }

    /**
     * Ends the test as failed with the given message and tells the listener that it is over.
     */
    protected void Fail(String errorMessage, Object... args) {
        LogFactory.get().e(SimpleTester.class, "Test fail : " + getName() + ", " + errorMessage);
        // Status and result are set before the listener runs, so the listener reads the final
        // state.
        status = TesterStatus.FAIL;
        result = errorMessage;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            // The listener gets this tester; with no listener set, a failure is only logged.
            listener.setAndRun(this);
        }
    }

    @Override
    public Object getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(Object configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setListener(RunnableWithParams<Tester> callBack) {
        this.listener = callBack;
    }

    @Override
    public View createConfigurationView(Activity parent, Runnable callBack) {
        return null;
    }
}
