/*
 * Handles intents with the update action on the IntentService worker thread, extracting a fused
 * LocationResult and passing its newest location to the injected GoogleLocationProvider; other
 * intents are ignored.
 */
package com.mirabex.tunekast3.location;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

public class GoogleLocationUpdatesIntentService extends RoboIntentService {
    /**
     * Shared by this service, the receiver and the provider's PendingIntent, so the three must use
     * exactly this value.
     */
    static final String ACTION_PROCESS_UPDATES = "com.mirabex.tunekast1717_139.LocationUpdates.action.PROCESS_UPDATES";
	
	@Inject
	private GoogleLocationProvider provider;

    public GoogleLocationUpdatesIntentService() {
        // The name is used for the service's worker thread.
        super("AirakstLocationUpdateService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
	        LocationResult result = LocationResult.extractResult(intent);
	        if (result != null) {
	            Location location = result.getLastLocation();
	            provider.useLocation(location);
	        }
	    }
	}

}
