/*
 * Runs a list of testers one after another, all of them reporting completion through one shared
 * listener. startTest copies the appended tests into a queue and starts its head. Each completion,
 * whether it comes through the listener or as state 200 in executeTest, stops the current test,
 * drops it from the queue and starts the next. The sequence stops itself once the queue is empty.
 * Test data and execution calls are forwarded to whichever test is current.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

/**
 * Executes a sequence of tests.
 */
public class TestingSequence extends SimpleTester {

    protected ArrayList<Tester> allTests = new ArrayList<Tester>();

    protected Tester currentTest;

    protected ArrayList<Tester> testsQueue = new ArrayList<Tester>();

    protected String description = "This is squence of many tests";

    protected String name = "Test sequence";

    /**
     * When the running test reports completion, the sequence advances; when any other tester does,
     * it is only removed from the queue so it will not be started later.
     */
    private RunnableWithParams<Tester> onCurrentTestComplete = new RunnableWithParams<Tester>() {

        @Override
        public void run() {

            if (getParam() != null) {
                if (currentTest == getParam()) {
                    completeCurrent();
                } else {
                    LogFactory.get().e(TestingSequence.class, "OnCurrentComplete, but current test!=getParam, remove test and continue");
                    testsQueue.remove(getParam());
                }
            } else {
                LogFactory.get().e(TestingSequence.class, "OnCurrentComplete, but getParam == null");
            }
        }
    };

    public TestingSequence(TestingHelper testingHelper) {
        super(testingHelper);
    }

    /**
     * An added test waits in allTests and joins the queue only at the next startTest.
     */
    public void appendTest(Tester tester) {
        allTests.add(tester);
        tester.setListener(onCurrentTestComplete);
    }

    public ArrayList<Tester> getTests() {
        return allTests;
    }

    /**
     * Does not stop a test that is already running.
     */
    public void clear() {
        allTests.clear();
        testsQueue.clear();
        currentTest = null;
    }

    public void completeCurrent() {
        if (currentTest != null) {
            currentTest.stopTest();
        }
        if (testsQueue.size() > 0) {
            // The queue head is always the current test, so removing index 0 discards the one just
            // stopped.
            testsQueue.remove(0);
        }
        if (testsQueue.size() > 0) {
            currentTest = testsQueue.get(0);
            currentTest.startTest();
        } else {
            stopTest();
        }
    }

    public Object prepareTestData(int stateId, Object data, Object... args) {
        if (currentTest != null) {
            return currentTest.prepareTestData(stateId, data, args);
        }
        // With no current test the data passes through unchanged.
        return data;
    }

    public void executeTest(int stateId, Object... args) {
        if (currentTest != null) {
            currentTest.executeTest(stateId, args);
        }
        // 200: the current test has completed
        if (stateId == 200){
            // Runs after forwarding, so the current test sees state 200 before it is stopped.
            completeCurrent();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void startTest() {
        testsQueue.clear();
        testsQueue.addAll(allTests);
        // On a restart the queue is refilled from the start and its head becomes the current test.
        if (testsQueue.size() > 0) {
            currentTest = testsQueue.get(0);
            currentTest.startTest();
        } else {
            stopTest();
        }
    }
}
