/*
 * Tracks the device location through the fused location client of Google Play services and keeps
 * the last distinct fix in default shared preferences. initialize builds a high-accuracy request,
 * loads the saved pair and starts updates. Starting updates first fetches the last known location,
 * then registers a broadcast PendingIntent, so periodic fixes come back through the receiver into
 * useLocation. useLocation updates rawLocation, currentLocationPair and the saved pair under this
 * object's monitor. getLastLocation runs the consent flow: stored preference, the runtime
 * permission on Android M and later or an allow/deny dialog, then an availability check, and
 * finally delivers a RequestResult to the caller.
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.inject.Inject;

public class GoogleLocationProvider implements LocationProvider.LocationProviderInterface {
    /**
     * Updates may be held back for up to 90 s, so with a 30 s interval a single delivery can carry
     * a batch of up to three fixes.
     */
    private final static long MAX_WAIT_TIME = 90000;
    /**
     * Asks for a fix about every 30 s, but accepts fixes as often as every 15 s when they are
     * available sooner.
     */
    private final static long UPDATE_INTERVAL = 30000;
    private final static long FASTEST_UPDATE_INTERVAL = 15000;

    @Inject
    private Context context;

    @Inject
    private Config config;

    /**
     * Cached default preferences; always read through getPreferences, which creates them from
     * context on first use.
     */
    private SharedPreferences preferences;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * The pair handed to callers; null until useLocation has seen a fix or could fall back to a
     * saved pair.
     */
    private LocationPair currentLocationPair = null;
    /**
     * Mirrors the pair last written to preferences; each new fix is compared with it so
     * preferences are only rewritten when the location changes.
     */
    private LocationPair lastSavedLocationPair = null;
    /**
     * The last Location passed to useLocation, which may be null.
     */
    private Location rawLocation;

    /**
     * Set as soon as a start begins, before registration is confirmed; cleared by stopUpdate or by
     * a SecurityException during registration.
     */
    private boolean updateStarted = false;
    private boolean initialized = false;

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * Every call builds an equivalent PendingIntent (request code 0, same receiver class and
     * action), so removeLocationUpdates in stopUpdate matches the one registered in startUpdate.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GoogleLocationUpdatesBroadcastReceiver.class);

        intent.setAction(GoogleLocationUpdatesIntentService.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The flag is set before the asynchronous lookup so a second startUpdateIfNotStarted during
     * that wait does not start again; registration happens only after the last known location has
     * been applied.
     */
    private void startUpdate(final Runnable doItAfterUpdateWasStarted) {
        updateStarted = true;
        requestAndSetLastKnownLocation(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationServices.getFusedLocationProviderClient(context)
                            .requestLocationUpdates(locationRequest, getPendingIntent());
                } catch (SecurityException e) {
                    // Without location permission the request throws; clearing the flag lets a
                    // later startUpdateIfNotStarted try again.
                    LogFactory.get().w(GoogleLocationProvider.class, "Fail to request location updates", e);
                    updateStarted = false;

                }

                // The callback runs whether or not registration succeeded.
                if (doItAfterUpdateWasStarted != null) {
                    doItAfterUpdateWasStarted.run();
                }
            }
        });
    }

    @Override
    public void useLocation(Location location) {
        synchronized (this) {
            rawLocation = location;
            // Null arrives when there is no last known location or the lookup failed; the
            // persisted pair is then copied into currentLocationPair, and if nothing was ever
            // saved currentLocationPair keeps its previous value.
            if (location == null) {
                loadLocation();
                if (lastSavedLocationPair != null) {
                    currentLocationPair = new LocationPair(lastSavedLocationPair.latitude(), lastSavedLocationPair.longitude());
                }
            } else {
                currentLocationPair = new LocationPair(location);
                // Preferences are written only when compareLocations reports a difference from the
                // saved pair, not for every identical fix.
                if (!LocationProvider.compareLocations(currentLocationPair, lastSavedLocationPair)) {
                    lastSavedLocationPair = new LocationPair(currentLocationPair);
                    saveLocation();
                }
            }
        }
    }

    @Override
    public void startUpdateIfNotStarted(Runnable doItAfterUpdateWasStarted) {
        // Any registration left from an earlier failed or stale start is removed before starting
        // again; when updates already run, the callback runs at once on the calling thread.
        if (!updateStarted) {
            stopUpdate();
            startUpdate(doItAfterUpdateWasStarted);
        } else if (doItAfterUpdateWasStarted != null) {
            doItAfterUpdateWasStarted.run();
        }
    }

    @Override
    public void stopUpdate() {
        // updateStarted is cleared even if nothing was registered.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent());
        updateStarted = false;
    }

    @Override
    public LocationPair location() {
        synchronized (this) {
            // Does not wait: the first call starts an asynchronous lookup and still returns null;
            // later calls see what useLocation stored.
            if (currentLocationPair == null) {
                requestAndSetLastKnownLocation(null);
            }
            return currentLocationPair;
        }
    }

    @Override
    public void getCurrentLocationOrWaitLastKnown(final RunnableWithParams<LocationPair> onReceiveLocation) {
        synchronized (this) {
            // Unlike location(), the callback is delayed until the lookup completes, and it then
            // receives whatever useLocation set, which is still null when there was no fix and
            // nothing was saved.
            if (currentLocationPair == null) {
                requestAndSetLastKnownLocation(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (GoogleLocationProvider.this) {
                            onReceiveLocation.setAndRun(currentLocationPair);
                        }
                    }
                });
            } else {
                onReceiveLocation.setAndRun(currentLocationPair);
            }
        }
    }

    @Override
    public Location getRawLocation() {
        // Same non-waiting pattern as location(), without the monitor; the first call returns null
        // while the lookup runs.
        if (rawLocation == null) {
            requestAndSetLastKnownLocation(null);
        }
        return rawLocation;
    }

    private boolean hasPermission() {
        // Only fine location permission is checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When location is available, updates are made to run and result 0 with location() is posted;
     * otherwise updates stop and result 2 is posted, either silently or after a dialog offering
     * the system location settings.
     */
    private void checkHasProviders(final BaseActivity activity, final RunnableWithParams<LocationProvider.RequestResult> onComplete, final HandlerWrapper handler) {
        isAnyLocationProviderEnabled(new RunnableWithParams<Boolean>() {
            @Override
            public void run() {
                if (getParam() != null && getParam()) {
                    startUpdateIfNotStarted(new Runnable() {
                        @Override
                        public void run() {
                            LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                            result.result = 0;
                            result.location = location();
                            onComplete.setParam(result);
                            handler.post(onComplete);
                        }
                    });
                } else {
                    boolean showDialog = true;
                    // The flag is committed before posting, so only the first unavailable check
                    // for that store value skips the dialog; later checks show it.
                    String store = config.getProperty("store");
                    // On Amazon builds the settings dialog is skipped the first time
                    if (!TextUtils.isEmpty(store) && "amazon".equalsIgnoreCase(store)) {
                        if (getPreferences().getBoolean("SHARED_FIRST_GPS_REQUEST_IN_AMAZON", true)) {
                            getPreferences().edit().putBoolean("SHARED_FIRST_GPS_REQUEST_IN_AMAZON", false).commit();
                            stopUpdate();
                            LocationProvider.RequestResult locationResult = new LocationProvider.RequestResult();
                            locationResult.result = 2;
                            onComplete.setParam(locationResult);
                            handler.post(onComplete);
                            showDialog = false;
                        }
                    }
                    if (showDialog) {
                        // Result 2 is posted whether or not the settings screen opened; on failure
                        // it is posted only after the user dismisses the error message.
                        DialogUtils.showOkCancelMessageBox(activity,
                                null,
                                context.getString(R.string.gps_disabled_all_providers),
                                context.getString(R.string.gps_open_settings_button),
                                context.getString(R.string.cancel_button),
                                true,
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!launchGPSOptions()) {
                                            DialogUtils.showMessageBox(context, context.getString(R.string.gps_fail_to_open_settings), new Runnable() {

                                                @Override
                                                public void run() {
                                                    stopUpdate();
                                                    LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                                                    result.result = 2;
                                                    onComplete.setParam(result);
                                                    handler.post(onComplete);
                                                }
                                            });
                                        } else {
                                            stopUpdate();
                                            LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                                            result.result = 2;
                                            onComplete.setParam(result);
                                            handler.post(onComplete);
                                        }
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancelling the dialog also stops updates and reports 2.
                                        stopUpdate();
                                        LocationProvider.RequestResult locationResult = new LocationProvider.RequestResult();
                                        locationResult.result = 2;
                                        onComplete.setParam(locationResult);
                                        handler.post(onComplete);
                                    }
                                }, handler).show();
                    }
                }
            }
        });
    }

    /**
     * The runtime prompt is left to activity.permission, told whether this flow has asked before.
     * The answer is stored under the location preference, so the next getLastLocation follows it.
     * A grant continues to the availability check; a refusal stops updates and reports 3 when the
     * callback value is 2, otherwise 1.
     */
    private void checkPermissionForAndroidM(final BaseActivity activity, String allowMessage, String disallowMessage, final RunnableWithParams<LocationProvider.RequestResult> onComplete, final SharedPreferences preferences, final String sharedPreference) {
        // Set to true after the first answer, so later calls pass requested as true.
        final boolean requested = preferences.getBoolean("SMS_PERMISSION_REQUESTED", false);
        activity.permission(requested, Manifest.permission.ACCESS_FINE_LOCATION, allowMessage, disallowMessage, new RunnableWithParams<Integer>() {
            @Override
            public void run() {
                if (!requested) {
                    preferences.edit()
                            .putBoolean("SMS_PERMISSION_REQUESTED", true)
                            .putBoolean(sharedPreference, getParam() == PackageManager.PERMISSION_GRANTED).commit();
                } else {
                    preferences.edit()
                            .putBoolean(sharedPreference, getParam() == PackageManager.PERMISSION_GRANTED)
                            .commit();
                }
                if (getParam() == PackageManager.PERMISSION_GRANTED) {
                    checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
                } else {
                    stopUpdate();
                    LocationProvider.RequestResult result = new LocationProvider.RequestResult();
                    if (getParam() == 2) {
                        result.result = 3;
                    } else {
                        result.result = 1;
                    }
                    onComplete.setParam(result);
                    activity.getHandlerWrapper().post(onComplete);
                }
            }
        });
    }

    /**
     * The runnable that stores false reports 1 by calling onComplete directly on the current
     * thread instead of posting it; the runnable that stores true continues to the availability
     * check.
     */
    private void showAllowDisallowDialog(final BaseActivity activity, String allowMessage, String disallowMessage, final RunnableWithParams<LocationProvider.RequestResult> onComplete, final SharedPreferences preferences, final String sharedPreference) {
        DialogUtils.showOkCancelMessageBox(activity,
                allowMessage,
                disallowMessage,
                context.getString(R.string.use_your_current_location_dont_allow_button),
                context.getString(R.string.use_your_current_location_ok_button),
                false, new Runnable() {
                    @Override
                    public void run() {
                        stopUpdate();
                        LocationProvider.RequestResult locationResult = new LocationProvider.RequestResult();
                        preferences.edit().putBoolean(sharedPreference, false).commit();
                        locationResult.result = 1;
                        onComplete.setParam(locationResult);
                        onComplete.run();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        preferences.edit().putBoolean(sharedPreference, true).commit();
                        checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
                    }
                }, activity.getHandlerWrapper()
        ).show();
    }

    /**
     * Trying to get current location or return the location used last time. Shows
     * the dialog to get user permissions if needed.
     */
    @Override
    public void getLastLocation(final BaseActivity activity, String allowMessage, String disallowMessage, boolean isDisallowMessageShow, final RunnableWithParams<LocationProvider.RequestResult> onComplete) {
        // Key absent: always ask. Stored true: on M and later the permission is checked again,
        // because it may have been revoked since; older versions go straight to the availability
        // check. Stored false: ask again only when isDisallowMessageShow, otherwise report 1 at
        // once with no UI.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The same resource key is read by requestAbilityToGetLocation and isAllowedInSettings.
        final String sharedPreference = context.getString(R.string.pref_location_service);
        if (preferences.contains(sharedPreference)) {
            if (preferences.getBoolean(sharedPreference, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissionForAndroidM(activity, allowMessage, disallowMessage, onComplete, preferences, sharedPreference);
                } else {
                    checkHasProviders(activity, onComplete, activity.getHandlerWrapper());
                }
            } else {
                if (isDisallowMessageShow) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissionForAndroidM(activity, allowMessage, disallowMessage, onComplete, preferences, sharedPreference);
                    } else {
                        showAllowDisallowDialog(activity, allowMessage, disallowMessage, onComplete, preferences, sharedPreference);
                    }
                } else {
                    LocationProvider.RequestResult locationResult = new LocationProvider.RequestResult();
                    locationResult.result = 1;
                    onComplete.setParam(locationResult);
                    onComplete.run();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionForAndroidM(activity, allowMessage, disallowMessage, onComplete, preferences, sharedPreference);
            } else {
                showAllowDisallowDialog(activity, allowMessage, disallowMessage, onComplete, preferences, sharedPreference);
            }
        }
    }

    /**
     * Sends assync query to the system about possability to get location.
     * Checks if user allowed to get location in settings and if location is available.
     */
    @Override
    public void requestAbilityToGetLocation(final RunnableWithParams<Boolean> requetsReault) {
        // When the synchronous check fails, false is reported at once without asking the location
        // client.
        if (isAllowedInSettings()) {
            isAnyLocationProviderEnabled(new RunnableWithParams<Boolean>() {
                @Override
                public void run() {
                    // The preference is read again inside the callback because it may have changed
                    // while availability was being checked.
                    boolean enabledInSettings = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_location_service), false);
                    requetsReault.setAndRun(getParam() && enabledInSettings);
                }
            });
        } else {
            requetsReault.setAndRun(false);
        }
    }

    @Override
    public boolean isAllowedInSettings() {
        boolean enabledInSettings = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_location_service), false);
        // Needs both the stored consent and the granted permission; says nothing about whether
        // location is switched on in the system.
        return enabledInSettings && hasPermission();
    }

    @SuppressLint("MissingPermission")
    private void isAnyLocationProviderEnabled(final RunnableWithParams<Boolean> onComplete) {
        // A failed task counts as unavailable, so onComplete always receives a non-null Boolean.
        LocationServices.getFusedLocationProviderClient(context).getLocationAvailability().addOnCompleteListener(new OnCompleteListener<LocationAvailability>() {
            @Override
            public void onComplete(@NonNull Task<LocationAvailability> task) {
                if (task.isSuccessful()) {
                    onComplete.setParam(task.getResult().isLocationAvailable());
                } else {
                    onComplete.setParam(false);
                }

                onComplete.run();
            }
        });
    }

    /**
     * Returns false only when no activity can handle the location settings intent.
     */
    private boolean launchGPSOptions() {
        boolean result = true;

        try {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK is required to start an activity from a non-activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            result = false;

            LogFactory.get().e(LocationProvider.class, "can't open GPS settings", e);
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    private void requestAndSetLastKnownLocation(final Runnable doItAfterRequest) {
        // Success and failure both go through useLocation (failure passes null, which loads the
        // saved pair); the callback runs afterwards so it sees the updated fields.
        LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                Location location = null;
                if (task.isSuccessful()) {
                    location = task.getResult();
                }

                useLocation(location);
                if (doItAfterRequest != null) {
                    doItAfterRequest.run();
                }
            }
        });
    }

    @Override
    public void initialize(Context context, int appRole) {
        // Only appRole values 3 and 2 start tracking; any other value, or a call while already
        // initialized, does nothing.
        if ((appRole == 3 || appRole == 2) && !initialized) {
            // The passed context replaces the injected one for all later client and preference
            // calls.
            this.context = context;
            if (!initialized) {
                initialized = true;
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }

                            @Override
                            public void onConnected(Bundle connectionHint) {
                            }

                        })
                        .addApi(LocationServices.API)
                        .build();
                locationRequest = LocationRequest.create();
                locationRequest.setInterval(UPDATE_INTERVAL);
                locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setMaxWaitTime(MAX_WAIT_TIME);

                // Loaded before starting so that useLocation compares the first fix with the saved
                // pair and does not rewrite an identical location.
                loadLocation();
            }
            // Stopping first removes any earlier registration of the same PendingIntent before
            // registering again.
            stopUpdate();
            startUpdate(null);
        }
    }

    @Override
    public void dispose() {
        // Cached locations and preferences are kept, so a later initialize starts from the stored
        // state.
        stopUpdate();
        initialized = false;
    }

    private void saveLocation() {
        synchronized (this) {
            if (lastSavedLocationPair != null) {
                // Stored as floats, so the restored pair keeps only about seven significant digits
                // of the double coordinates.
                getPreferences().edit().putFloat("SHARED_LAST_USED_LOCATION_LATITUDE", (float) lastSavedLocationPair.latitude())
                        .putFloat("SHARED_LAST_USED_LOCATION_LONGITUDE", (float) lastSavedLocationPair.longitude()).commit();
            }
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    private void loadLocation() {
        synchronized (this) {
            // When no saved pair exists, lastSavedLocationPair is left unchanged, which is null on
            // a first run.
            if (getPreferences().contains("SHARED_LAST_USED_LOCATION_LONGITUDE") && getPreferences().contains("SHARED_LAST_USED_LOCATION_LONGITUDE")) {
                lastSavedLocationPair = new LocationPair(getPreferences().getFloat("SHARED_LAST_USED_LOCATION_LATITUDE", 0),
                        getPreferences().getFloat("SHARED_LAST_USED_LOCATION_LONGITUDE", 0));
            }
        }
    }
}
