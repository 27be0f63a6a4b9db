package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

/**
 * Session calls for the analytics services in use: Google Analytics and the optional Flurry
 * module.
 */
public class AnalyticsHelper {
	@Inject
	private FlurryHelper flurryHelper;

	/**
	 * The app is leaving: the session ends, and the next activity start opens a new one.
	 */
	public void endSession(Context context) {
		GoogleAnalytics.stop(context);
		// The static flag is kept in step with stop and restart, so that other code reading it
		// sees the real session state.
		GoogleAnalytics.isSessionStarted = false;
		// Flurry follows the same session boundaries as Google Analytics.
		flurryHelper.endSession();
	}

	/**
	 * Another station was chosen: the session starts over.
	 */
	public void resetSession(Context context) {
		GoogleAnalytics.restartSession(context);
		GoogleAnalytics.isSessionStarted = true;
		flurryHelper.restartSession();
	}

	/**
	 * A user action: counted by the analytics services in use.
	 */
	public void event(String name) {
		GoogleAnalytics.sendEventNew(name);
		flurryHelper.event(name);
	}
}
