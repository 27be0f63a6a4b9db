package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.flurry.android.FlurryAgent;

/**
 * Flurry module; initialize expects params[0] as Context and params[1] as the API key string.
 */
public class FlurryModule extends ApplicationModule implements FlurryHelper.FlurryExtension {
	private Context context;
	
	@Override
	public void initialize(Object ... params) {
		context = (Context) params[0];
 		String apKey = (String) params[1];
		// The agent is built with uncaught exception capture off, so crashes are not reported
		// through Flurry.
		new FlurryAgent.Builder()
			.withLogEnabled(true)
			.withPulseEnabled(true)
			.withCaptureUncaughtExceptions(false)
			.withLogLevel(android.util.Log.INFO)
			.build(context, apKey);
		
		LogFactory.get().i(FlurryModule.class, "flurry: Initialize");
	}

	@Override
	public void startSession() {
		FlurryAgent.onStartSession(context);		
	}

	@Override
	public void stopSession() {
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void restartSession() {
		// Ending first avoids starting a session on top of an active one.
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(context);
		}
		FlurryAgent.onStartSession(context);		
	}

	@Override
	public void event(String name) {
		FlurryAgent.logEvent(name);
	}
	

	@Override
	public String getName() {
		// This name does not match the "Flurry" key the helper looks up with.
		return "ComScore";
	}

}
