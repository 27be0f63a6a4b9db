/*
 * Receives the fused-location broadcasts registered by GoogleLocationProvider and forwards the
 * newest fix of each batch to the injected LocationProvider; intents with another action or
 * without a location result are ignored.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class GoogleLocationUpdatesBroadcastReceiver extends RoboBroadcastReceiver {
	
	@Inject
	private LocationProvider locationProvider;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		if (intent != null && GoogleLocationUpdatesIntentService.ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
	        LocationResult result = LocationResult.extractResult(intent);
	        if (result != null) {
	            // Only the newest location of a batch is used; earlier fixes in the same delivery
	            // are dropped.
	            Location location = result.getLastLocation();
	            locationProvider.useLocation(location);
	        }
	    }
	}
	
}
