/*
 * Provider behind AdIdProviderHelper. When initialized with the store "google" it resolves an id
 * from Google Play Services' advertising id; otherwise it uses the Settings.Secure ANDROID_ID.
 * requestAdId and onResume do the lookup on a new background thread, and requestAdIdSync does it
 * on the caller's thread. getAdId only returns the last cached value, which is null until the
 * first lookup finishes, and the monitor on this guards that value across threads.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdProviderModule extends ApplicationModule implements AdIdProviderHelper.AdIdProviderExtention {
    private String cachedAdId;
    private String store = "";

    @Override
    public void initialize(Object... params) {
        // params[0] must be a String; calling with no parameters throws.
        store = (String) params[0];
    }

    @Override
    public String getAdId(Context context) {
        synchronized (this) {
            return cachedAdId;
        }
    }

    @Override
    public void requestAdIdSync(final Context context) {
        updateId(context);
    }

    @Override
    public void requestAdId(final HandlerWrapper handler, final Runnable runnable, final Context context) {
        final Thread updateIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lookup may block, so it runs on its own thread; the callback is posted only
                // after the cache has been written.
                updateId(context);
                if (handler != null && runnable != null) {
                    handler.post(runnable);
                }
            }
        }, "UpdateAdIdThread");
        updateIdThread.start();

    }

    private void updateId(Context context) {
        // Stays empty if the lookup throws or ad tracking is limited, and that empty value then
        // replaces any previously cached id.
        String adId = "";

        if (!TextUtils.isEmpty(store) && "google".equalsIgnoreCase(store)) {
            try {
                // if Google Play
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    // If the user limited ad tracking on the device, use an empty string
                    // instead of the ID.
                    adId = !adInfo.isLimitAdTrackingEnabled() ? adInfo.getId() : "";
                }
            } catch (Exception e) {
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get Google Play Service AdId", e);
            }

        } else {
            try {
                adId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get device id", e);
            }
        }

        synchronized (this) {
            cachedAdId = adId;
        }
    }

    @Override
    public void onResume(Context context) {
        requestAdId(null, null, context);
    }
}
