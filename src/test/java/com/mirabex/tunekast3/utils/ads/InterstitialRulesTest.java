/*
 * Tests how InterstitialController.startPollTimer chooses its delay, observed through
 * TestingHelper test points rather than real timers, and what InterstitialPreferences stores.
 * setUp installs a tester that records the delay reported at point 326 and, at point 327, marks
 * that last entry as started. It then initializes the controller from the application's injector.
 * started() decodes a recorded entry back to the delay in milliseconds.
 */
package com.mirabex.tunekast3.utils.ads;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The image interstitial's timing (InterstitialController.startPollTimer on InterstitialPreferences)
 * and the ad data and times the preferences keep.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRulesTest {

	private InterstitialController controller;
	private InterstitialPreferences prefs;
	/** The delay each startPollTimer chose (its test point 326), -1 where it started no timer. */
	private final List<Long> delays = new ArrayList<>();

	@Before
	public void setUp() {
		TestingHelper testing = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TestingHelper.class);
		testing.setCurrentTester(new SimpleTester(testing) {
			@Override
			public void executeTest(int point, Object... params) {
				if (point == 326) {
					// params[1] is the chosen delay; it must be a Long or the cast throws.
					delays.add((Long) params[1]);
				} else if (point == 327) {
					// Re-encodes d as -d-1, which is negative for any d ≥ 0, e.g. 30000 → -30001
					// and 0 → -1. A started zero delay therefore stays apart from an entry that
					// never started a timer.
					delays.set(delays.size() - 1, -delays.get(delays.size() - 1) - 1);
				}
			}
		});
		controller = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(InterstitialController.class);
		controller.initialize(RuntimeEnvironment.getApplication(), 2);
		prefs = controller.prefs();
	}

	/** A started timer's delay, as recorded (327 marks it started). */
	private long started(int i) {
		long d = delays.get(i);
		assertTrue("a timer is started", d < 0);
		// Undoes the encoding: -(-30001) - 1 = 30000.
		return -d - 1;
	}

	@Test
	public void firstShowWaitsTheDelayThenThePollPeriodAndNoPollAfterAnAdStopsIt() {
		// The show delay is kept in seconds and the poll period in milliseconds, so 30 here
		// appears as 30000 below.
		prefs.adInterstitialShowDelay().set(30);
		prefs.adInterstitialPool().set(60000);
		controller.startPollTimer(false, false);
		assertEquals("first start: the show delay in seconds", 30000, started(0));
		controller.startPollTimer(true, false);
		assertEquals("after the background: the poll period", 60000, started(1));
		controller.startPollTimer(false, true);
		assertEquals("forced: the poll period", 60000, started(2));

		// With the poll period at 0 and no ad shown yet, a forced start falls back to the show
		// delay.
		prefs.adInterstitialPool().set(0);
		controller.startPollTimer(false, true);
		assertEquals("no poll period and no ad shown yet: the show delay", 30000, started(3));
		prefs.adInterstitialOnceDisplayed().set(true);
		controller.startPollTimer(false, true);
		controller.stopPollTimer();
		// Point 327 was not reached for this call, so the raw recorded delay 0 is still in the
		// list.
		assertEquals("no poll period after an ad: no timer", 0L, (long) delays.get(4));
	}

	@Test
	public void backgroundTimeCountsOnceAndAdDataIsKeptWithItsKeys() {
		long before = System.currentTimeMillis();
		// The saved time is handed out once: the first read returns it and removes it, and the
		// second read gives 0.
		prefs.saveGoBackgroundTime();
		assertTrue("the time it went to the background", prefs.getGoBackgroundTimeAndRemove() >= before);
		assertEquals("read once", 0, prefs.getGoBackgroundTimeAndRemove());

		AdInterstitialData data = new AdInterstitialData();
		data.setSiteId("site-9");
		data.setPartnerId("partner-9");
		data.setParameters("position=>top");
		data.setAdLibType(3);
		prefs.saveAdInterstitialData(data);
		AdInterstitialData back = prefs.loadAdInterstitialData();
		assertEquals("site-9", back.getSiteId());
		assertEquals("partner-9", back.getPartnerId());
		assertEquals("position=>top", back.getParameters());
		assertEquals(3, back.getAdLibType());
		// getJsonData writes the partner id under the key "parthnerId", and this assertion pins
		// that exact key.
		assertTrue("written with the code's own key spelling", data.getJsonData(null).contains("\"parthnerId\":\"partner-9\""));
	}
}
