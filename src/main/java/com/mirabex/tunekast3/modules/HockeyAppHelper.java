/*
 * Fetches the module once from the injected factory and forwards each activity call only when that
 * module implements HockeyAppExtention.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.google.inject.Inject;

/**
 * Forwards the activity hooks to the optional "HockeyApp" module (crash reports, usage tracking);
 * every call is a no-op when no such module is registered.
 */
public class HockeyAppHelper {
	@Inject
	private ApplicationModuleFactory applicationModuleFactory;
	/**
	 * Cached on first use; if the factory returns null, this stays null and the lookup runs again
	 * on the next call.
	 */
	private ApplicationModule module;

	public interface HockeyAppExtention {
		void doOnCreate(Activity activity);

		void doStartUsageTracking(Activity activity);

		void doStopUsageTracking(Activity activity);
	}

	private HockeyAppExtention extention() {
		if (module == null) {
			module = applicationModuleFactory.getModule(ApplicationModule.MODULE_HOCKEY_APP);
		}
		// A module that doesn't implement the interface, such as EmptyModule, gives null here and
		// so turns every hook off.
		return module instanceof HockeyAppExtention ? (HockeyAppExtention) module : null;
	}

	public void doOnCreate(Activity activity) {
		if (extention() != null) {
			extention().doOnCreate(activity);
		}
	}

	public void doStartUsageTracking(Activity activity) {
		if (extention() != null) {
			extention().doStartUsageTracking(activity);
		}
	}

	public void doStopUsageTracking(Activity activity) {
		if (extention() != null) {
			extention().doStopUsageTracking(activity);
		}
	}

	public void onResume(Activity activity) {
		if (extention() != null) {
			// The check only confirms the extension is present; the call itself goes to
			// ApplicationModule's own onResume on the cached module.
			module.onResume(activity);
		}
	}

	public void onPause(Activity activity) {
		if (extention() != null) {
			module.onPause(activity);
		}
	}
}
