/*
 * Gives the rest of the app one singleton managed object for location work, backed by a single
 * GoogleLocationProvider that Guice injects at construction. That delegate is the only state, and
 * each location method returns or forwards exactly what the delegate gives. Lifecycle calls go to
 * the delegate as well: initialize passes the application context rather than the caller's,
 * dispose and isInitialized pass straight through, and configure does nothing. compareLocations is
 * a static helper that does not use the delegate.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.location.Location;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;

/**
 * The app's location service (managed object 9): hands every call to the platform implementation
 * (GoogleLocationProvider).
 */
@Singleton
public class LocationProvider implements ObjectManager.ManagedObject {

	/**
	 * Answer of getLastLocation: result 0 = location available (location may still be null until
	 * the first fix), 1 = the user did not allow it, 2 = no provider is enabled, 3 = the permission
	 * is denied for good.
	 */
	public static class RequestResult {
		public int result;
		public LocationPair location;
	}

	/**
	 * The platform side must supply each of these calls, and LocationProvider mirrors every one of
	 * them. getRawLocation is the one that appears under a new name, getSystemLocation.
	 */
	public interface LocationProviderInterface {
		void useLocation(Location location);

		void startUpdateIfNotStarted(Runnable doItAfterUpdateWasStarted);

		void stopUpdate();

		LocationPair location();

		void getCurrentLocationOrWaitLastKnown(RunnableWithParams<LocationPair> onReceiveLocation);

		Location getRawLocation();

		void getLastLocation(BaseActivity activity, String allowMessage, String disallowMessage, boolean isDisallowMessageShow,
				RunnableWithParams<RequestResult> onComplete);

		void requestAbilityToGetLocation(RunnableWithParams<Boolean> requestResult);

		boolean isAllowedInSettings();

		void initialize(Context context, int appRole);

		void dispose();

		boolean isInitialized();
	}

	/**
	 * True when both are null or both hold the same coordinates.
	 */
	public static boolean compareLocations(LocationPair first, LocationPair second) {
		// If either pair is null, reference equality decides, so the result is true only when both
		// are null and a single null never matches a real pair.
		if (first == null || second == null) {
			return first == second;
		}
		// Compares the doubles exactly, so 52.5 and 52.50000001 count as different and any drift
		// between fixes counts as a change.
		return first.latitude() == second.latitude() && first.longitude() == second.longitude();
	}

	/**
	 * Set once in the constructor. Every location and lifecycle call below goes through it.
	 */
	private final LocationProviderInterface provider;

	@Inject
	public LocationProvider(GoogleLocationProvider provider) {
		this.provider = provider;
	}

	public void useLocation(Location location) {
		provider.useLocation(location);
	}

	public void startUpdateIfNotStarted(Runnable doItAfterUpdateWasStarted) {
		provider.startUpdateIfNotStarted(doItAfterUpdateWasStarted);
	}

	public void stopUpdate() {
		provider.stopUpdate();
	}

	public LocationPair location() {
		return provider.location();
	}

	public void getCurrentLocationOrWaitLastKnown(RunnableWithParams<LocationPair> onReceiveLocation) {
		provider.getCurrentLocationOrWaitLastKnown(onReceiveLocation);
	}

	/**
	 * Passes the call through under a new name. It returns the delegate's platform Location
	 * object, not a LocationPair.
	 */
	public Location getSystemLocation() {
		return provider.getRawLocation();
	}

	public void getLastLocation(BaseActivity activity, String allowMessage, String disallowMessage, boolean isDisallowMessageShow,
			RunnableWithParams<RequestResult> onComplete) {
		provider.getLastLocation(activity, allowMessage, disallowMessage, isDisallowMessageShow, onComplete);
	}

	public void requestAbilityToGetLocation(RunnableWithParams<Boolean> requestResult) {
		provider.requestAbilityToGetLocation(requestResult);
	}

	public boolean isAllowedInSettings() {
		return provider.isAllowedInSettings();
	}

	@Override
	public int getName() {
		return ObjectManager.Names.LOCATION_PROVIDER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
	}

	@Override
	public void initialize(Context ctx, int initContext) {
		// The delegate always receives the application context, which lives as long as the app,
		// never an activity that was passed in as ctx.
		provider.initialize(ctx.getApplicationContext(), initContext);
	}

	@Override
	public void dispose() {
		provider.dispose();
	}

	@Override
	public boolean isInitialized() {
		return provider.isInitialized();
	}
}
