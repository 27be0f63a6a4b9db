/*
 * Runs a TestingSequence of three testers, the middle one with a 100 ms timeout, and records each
 * start, stop and timeout in events to check their order. The test calls executeTest by hand and
 * sleeps on the real clock past the timeout. The sequence must then move on from the failed tester
 * to the last one.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.test.Tester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** TestingSequence: its tests in order, a test that runs out of time, and the stop. */
@RunWith(RobolectricTestRunner.class)
public class TestingSequenceTest {

	private final List<String> events = new ArrayList<>();

	/**
	 * Records its start and its stop, the stop with the status text the superclass has left, since
	 * super.stopTest runs first.
	 */
	private class Step extends SimpleTester {
		private final String name;

		Step(String name) {
			super(null);
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void startTest() {
			super.startTest();
			events.add("start " + name);
		}

		@Override
		public void stopTest() {
			super.stopTest();
			events.add("stop " + name + " " + Tester.TesterStatus.toString(status));
		}
	}

	@Test
	public void runsItsTestsInOrderFailsOneOutOfTimeAndStops() throws Exception {
		TestingSequence sequence = new TestingSequence(null);
		Step first = new Step("first");
		TesterWithTimeout slow = new TesterWithTimeout(null) {
			@Override
			protected long getTimeout() {
				return 100;
			}

			@Override
			protected void onTimeout() {
				events.add("timeout");
			}
		};
		Step last = new Step("last");
		sequence.appendTest(first);
		sequence.appendTest(slow);
		sequence.appendTest(last);

		sequence.startTest();
		// The first execute finishes the first tester and leaves the slow one still executing.
		// Sleeping 400 ms, past its 100 ms timeout, fails it. The second execute then runs the
		// last tester.
		sequence.executeTest(200);
		assertEquals(Tester.TesterStatus.EXECUTE, slow.getStatus());
		Thread.sleep(400);
		assertEquals(Tester.TesterStatus.FAIL, slow.getStatus());
		sequence.executeTest(200);
		assertEquals("[start first, stop first successful, timeout, start last, stop last successful]", events.toString());
	}
}
