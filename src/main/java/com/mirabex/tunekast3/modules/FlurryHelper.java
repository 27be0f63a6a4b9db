package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;

/**
 * Forwards analytics calls to the "Flurry" module if one is registered; every call is a no-op
 * otherwise.
 */
public class FlurryHelper {
	@Inject private ApplicationModuleFactory applicationModuleFactory;
	private ApplicationModule module;
	
	public static interface FlurryExtension {
		public void startSession();
		public void stopSession();
		public void restartSession();
		public void event(String name);
	}
	
	public void event(String name) {
		// The module is looked up lazily and cached once found; while the lookup returns null,
		// every call looks it up again.
		if (module == null)
			module = applicationModuleFactory.getModule("Flurry");
		if (module instanceof FlurryExtension) {
			FlurryExtension flurry = (FlurryExtension) module;
			flurry.event(name);
		}
	}

	public void startSession() {
		if (module == null)
			module = applicationModuleFactory.getModule("Flurry");
		if (module instanceof FlurryExtension) {
			FlurryExtension flurry = (FlurryExtension) module;
			flurry.startSession();
		}
	}

	public void endSession() {
		if (module == null)
			module = applicationModuleFactory.getModule("Flurry");
		if (module instanceof FlurryExtension) {
			FlurryExtension flurry = (FlurryExtension) module;
			flurry.stopSession();
		}
	}

	public void restartSession() {
		if (module == null)
			module = applicationModuleFactory.getModule("Flurry");
		if (module instanceof FlurryExtension) {
			FlurryExtension flurry = (FlurryExtension) module;
			flurry.restartSession();
		}
	}

}
