/*
 * Checks that a breaking-news request, once made, is stored. A second StateController loaded
 * afterwards sees the interval, and news is due again only once the clock is advanced by it.
 */
package com.mirabex.tunekast3.controllers;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The breaking news already heard: not requested again until the interval the server gave has
 * passed, also at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class StateControllerTest {

	@Test
	public void heardNewsWaitForTheirInterval() {
		StateController state = new StateController(RuntimeEnvironment.getApplication());
		state.load();
		// A first load in a fresh test app counts the news as due.
		assertTrue(state.isItTimeToBreakingNews());

		// The interval is in ms, so 600 s here, which the clock advance below matches exactly.
		state.setUpdateIntervalForBreakingNews(600 * 1000);
		state.setLastRequestBreakingNewsTime(SystemClock.elapsedRealtime());
		StateController next = new StateController(RuntimeEnvironment.getApplication());
		next.load();
		assertFalse(next.isItTimeToBreakingNews());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
		assertTrue(next.isItTimeToBreakingNews());
	}
}
