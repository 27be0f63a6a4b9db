/*
 * Reports app start, share and call actions to the Omniture module from the factory, each as one
 * fixed sequence: set the event, set evar and prop to a station call sign, track, then clear the
 * variables so the next report starts empty. onAppStart stores the call sign in default shared
 * preferences and in the user agent, and onShared and onCall reuse that stored value. Every call
 * does nothing when the module is missing or does not implement OmnitureExtention.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

@SuppressWarnings("deprecation")
public class OmnitureHelper {
    @Inject
    private ApplicationModuleFactory applicationModuleFactory;

    private static final String EVENT_CALL = "event1";
    private static final String EVENT_SHARE = "event2";
    private static final String EVENT_START = "event3";

    private ApplicationModule module;

    /**
     * Caches any non-null module but returns it only when it implements OmnitureExtention, which
     * is what makes the casts in the callers hold.
     */
    private ApplicationModule requestOmnitureModule() {
        if (module == null) {
            module = applicationModuleFactory.getModule("Omniture");
        }

        if (module != null && module instanceof OmnitureExtention) {
            return module;
        }

        return null;
    }

    public static boolean debugOmniture = true;

    /**
     * onResume and onPause are ApplicationModule methods, called through the cached field once the
     * check passes.
     */
    public void onResume(Context context) {
        if (requestOmnitureModule() != null) {
            module.onResume(context);
        }
    }

    public void onPause(Context context) {
        if (requestOmnitureModule() != null) {
            module.onPause(context);
        }
    }

    private void storeCallSign(Context context, String callSign) {
        // commit writes synchronously on the calling thread before returning, and the same call
        // sign then updates the HTTP user agent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SHARED_LAST_CALL_SIGN", callSign).commit();
        MirabexHttpUtils.updateUserAgent(context, callSign);
    }

    private String getStoredCallSign(Context context) {
        // Returns the empty string when onAppStart has never stored a call sign, so share and call
        // reports then send an empty evar and prop.
        String lastCallSign = PreferenceManager.getDefaultSharedPreferences(context).getString("SHARED_LAST_CALL_SIGN", "");
        return lastCallSign;
    }

    public void setEvents(Context context, String events) {
        if (requestOmnitureModule() != null) {
            ((OmnitureExtention) module).setEvents(context, events);
        }
    }

    public void setEvar(Context context, String evar) {
        if (requestOmnitureModule() != null) {
            ((OmnitureExtention) module).setEvar(context, evar);
        }
    }

    public void setProp(Context context, String prop) {
        if (requestOmnitureModule() != null) {
            ((OmnitureExtention) module).setProp(context, prop);
        }
    }

    public void track(Context context) {
        if (requestOmnitureModule() != null) {
            ((OmnitureExtention) module).track(context);
        }
    }

    public void clearVars(Context context) {
        if (requestOmnitureModule() != null) {
            ((OmnitureExtention) module).clearVars(context);
        }
    }

    /**
     * The call sign is stored before tracking so that later share and call reports reuse this
     * station.
     */
    public void onAppStart(Context context, String stationProfileTitle) {
        LogFactory.get().i(OmnitureHelper.class, "Station profile requested. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_START);
        storeCallSign(context, stationProfileTitle);
        setEvar(context, stationProfileTitle);
        setProp(context, stationProfileTitle);
        track(context);
        clearVars(context);
    }

    public void onShared(Context context) {
        LogFactory.get().i(OmnitureHelper.class, "Share action. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_SHARE);
        String lastCallSign = getStoredCallSign(context);
        setEvar(context, lastCallSign);
        setProp(context, lastCallSign);
        track(context);
        clearVars(context);
    }

    public void onCall(Context context) {
        LogFactory.get().i(OmnitureHelper.class, "Call action. Context:" + context.getClass().getSimpleName());
        setEvents(context, EVENT_CALL);
        String lastCallSign = getStoredCallSign(context);
        setEvar(context, lastCallSign);
        setProp(context, lastCallSign);
        track(context);
        clearVars(context);
    }

    public interface OmnitureExtention {
        void setEvents(Context context, String events);

        void setEvar(Context context, String evar);

        void setProp(Context context, String prop);

        void track(Context context);

        void clearVars(Context context);

    }
}
