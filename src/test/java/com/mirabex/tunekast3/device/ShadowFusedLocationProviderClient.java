/*
 * Answers Play services' fused location client under Robolectric from two static fields that every
 * client instance and the test side share: one location and one list of PendingIntents waiting for
 * updates. setLocation replaces the location and sends it to each registered intent.
 * requestLocationUpdates registers an intent and sends at once if a location is already set.
 * getLastLocation and getLocationAvailability read the same field. A cancelled intent drops out of
 * the list when a send to it fails, and the Resetter clears both fields between tests.
 */
package com.mirabex.tunekast3.device;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's Play services location, which Robolectric's device lacks: the fused provider's
 * calls the app makes (availability, the last location, updates through a PendingIntent), answered
 * from the device's location (Device's step location:LAT,LON). With none set, location is
 * unavailable.
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

	/**
	 * Extra key that carries the LocationResult in each delivered Intent.
	 */
	private static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
	/**
	 * Null until setLocation is called, and null means unavailable to all three query methods; it
	 * is read and written under the class lock.
	 */
	private static Location location;
	/**
	 * Registered update intents, each held at most once because requestLocationUpdates removes an
	 * intent before adding it; guarded by the class lock.
	 */
	private static final List<PendingIntent> updates = new ArrayList<>();

	/** The device is at lat, lon from now on; each request for updates is told. */
	public static synchronized void setLocation(double lat, double lon) {
		location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Iterates over a copy because send may call removeUpdates on a cancelled intent, which
		// would change the list mid-loop and throw ConcurrentModificationException.
		for (PendingIntent update : new ArrayList<>(updates)) {
			send(update);
		}
	}

	private static void send(PendingIntent update) {
		// Each delivery gets its own copy of the location, so a receiver that changes it cannot
		// alter the stored one or another delivery.
		Intent result = new Intent().putExtra(EXTRA_LOCATION_RESULT,
				LocationResult.create(Collections.singletonList(new Location(location))));
		try {
			update.send(RuntimeEnvironment.getApplication(), 0, result);
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent can no longer receive anything, so it is unregistered
			// instead of the failure reaching the caller.
			removeUpdates(update);
		}
	}

	private static synchronized void removeUpdates(PendingIntent update) {
		updates.remove(update);
	}

	@Implementation
	protected Task<LocationAvailability> getLocationAvailability() throws Exception {
		boolean available;
		// Only the null check needs the lock; the reflective construction below runs outside it.
		synchronized (ShadowFusedLocationProviderClient.class) {
			available = location != null;
		}
		// its constructor: location status (0 available, 1000 not), cell and wifi status, time, batches
		Constructor<?> made = null;
		// Chooses by parameter count alone; if several declared constructors take five parameters,
		// the last one found is used.
		for (Constructor<?> constructor : LocationAvailability.class.getDeclaredConstructors()) {
			if (constructor.getParameterCount() == 5) {
				made = constructor;
			}
		}
		// setAccessible lets newInstance call the constructor even if it is not public.
		made.setAccessible(true);
		// The fifth argument is an empty array built reflectively from that parameter's component
		// type, so its element class never has to be named here.
		return Tasks.forResult((LocationAvailability) made.newInstance(available ? 0 : 1000, 1, 1,
				SystemClock.elapsedRealtimeNanos(), Array.newInstance(made.getParameterTypes()[4].getComponentType(), 0)));
	}

	@Implementation
	protected Task<Location> getLastLocation() {
		// Hands out a copy of the location, or a completed Task holding null when none has been
		// set.
		synchronized (ShadowFusedLocationProviderClient.class) {
			return Tasks.forResult(location == null ? null : new Location(location));
		}
	}

	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent update) {
		synchronized (ShadowFusedLocationProviderClient.class) {
			// Remove-then-add keeps one entry per intent and moves a re-registered intent to the
			// end; the request's settings are not used.
			updates.remove(update);
			updates.add(update);
			// With a location already known, the new registration gets it at once, just as earlier
			// ones got it from setLocation.
			if (location != null) {
				send(update);
			}
		}
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(PendingIntent update) {
		// Removing an intent that was never registered leaves the list unchanged.
		removeUpdates(update);
		return Tasks.forResult(null);
	}

	/**
	 * Robolectric calls this between tests so the static location and registrations do not leak
	 * from one test into the next.
	 */
	@Resetter
	public static synchronized void reset() {
		location = null;
		updates.clear();
	}
}
