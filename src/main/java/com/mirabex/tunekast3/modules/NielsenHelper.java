/*
 * Lets the app drive the Nielsen module from the factory through the NielsenExtention interface,
 * and only logs when that module is absent or of another type. initializeSdk gathers the station
 * call sign, app version, app id and a debug-dependent code into a JSON object and hands it, with
 * a listener, to the extension. play, stop and the opt-out calls are then forwarded. Every public
 * method goes through getExtention, which fills moduleExtention, so the methods read the field
 * directly after that check.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONObject;

public class NielsenHelper {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    @Inject
    private Config config;
    @Inject
    private TestingHelper testingHelper;


    private NielsenExtention moduleExtention;

    /**
     * Null until the first initializeSdk call, then holds whether the config property
     * "multistation" equals "1"; later config changes are not picked up.
     */
    private Boolean cachedIsMultistation = null;

    public interface NielsenExtention{
        void initializeSdk(Context context, JSONObject data, NielsenEventListener listener);
        String getAppId();
        boolean isDebug();

        void play();
        void stop();

        void setOutOut(String optOut);

        String getOupOutUrl();

        boolean isValid();

    }
    

    /**
     * Caches the module only when it implements NielsenExtention; otherwise it returns null and
     * repeats the factory lookup on the next call.
     */
    public NielsenExtention getExtention() {
        if (moduleExtention == null) {
            ApplicationModule module = applicationModuleFactory.getModule("Nielsen");
            if (module instanceof NielsenExtention) {
                moduleExtention = (NielsenExtention)module;
            }
        }
        return moduleExtention;
    }

    public boolean isValid() {
        if (getExtention() != null) {
            return moduleExtention.isValid();
        }
        return false;
    }

    public void initializeSdk(Context context, NielsenEventListener listener) {
        if (getExtention() != null) {
            
            String callSign;

            if (cachedIsMultistation == null){
                cachedIsMultistation = "1".equals(config.getProperty("multistation"));
            }

            // In multistation mode the multistation call sign wins, with a fallback to the plain
            // call sign when it is null or empty.
            if (cachedIsMultistation) {
                callSign = StationLoaderHelper.getMultistationCallSign(context);
                if (TextUtils.isEmpty(callSign)) {
                    callSign = StationLoaderHelper.getCallSign(context);
                }
            } else {
                callSign = StationLoaderHelper.getCallSign(context);
            }

            String version = "";
            String appId = moduleExtention.getAppId();
            boolean isDebug = moduleExtention.isDebug();

            // A missing package leaves version as the empty string rather than failing
            // initialization.
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // version stays empty
            }

            // Extensions that report debug get "uat-cert", and all others get "drm".
            final String sfcode = isDebug ? "uat-cert" : "drm";
            JSONObject init = new JSONObject();
            // A put failure is only logged, and the fields already added are still passed to the
            // extension below.
            try {
                init.put("appName", callSign);
                init.put("appVersion", version);
                init.put("sfcode", sfcode);
                init.put("appId", appId);
            } catch (Exception e) {
                android.util.Log.e(NielsenHelper.class.getSimpleName(), "can't make json", e);
            }

            LogFactory.get().i(NielsenHelper.class, "Try to Initizalize Nielsen sdk with : " + init.toString());
            moduleExtention.initializeSdk(context, init, listener);

            // Validity is read after initializeSdk so the log reflects this attempt; the caller
            // gets no result.
            if (moduleExtention.isValid()) {
                LogFactory.get().i(NielsenHelper.class, "Nielsen Initialized");
            } else {
                LogFactory.get().i(NielsenHelper.class, "Fail to initialize Nielsen");
            }
        } else {
            LogFactory.get().i(NielsenHelper.class, "initialize : Nielsen not supported");
        }
    }

    public void play() {
        if (getExtention() != null) {
            moduleExtention.play();
            LogFactory.get().i(NielsenHelper.class, "Call Nielsen Play");
        } else {
            LogFactory.get().i(NielsenHelper.class, "Play: Nielsen not supported");
        }
    }

    public void stop() {
        if (getExtention() != null) {
            moduleExtention.stop();
            LogFactory.get().i(NielsenHelper.class, "Call Nielsen Stop");
        } else {
            LogFactory.get().i(NielsenHelper.class, "Stop: Nielsen not supported");
        }
    }

    /**
     * Returns null when the extension is missing; otherwise returns the extension's value, which
     * may be empty.
     */
    public String getOupOutUrl() {
        String url = null;
        if (getExtention() != null) {
            url = moduleExtention.getOupOutUrl();
            if (TextUtils.isEmpty(url)) {
                LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url is empty!");
            } else {
                LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url = " + url);
            }
        } else {
            LogFactory.get().i(NielsenHelper.class, "Get OptOut Url: Nielsen not supported");
        }
        return url;
    }

    public void setOutOut(String optOut) {
        if (getExtention() != null) {
            LogFactory.get().i(NielsenHelper.class, "Nielsen set optOut = " + optOut);
            moduleExtention.setOutOut(optOut);
        }else {
            LogFactory.get().i(NielsenHelper.class, "Set OptOut Url: Nielsen not supported");
        }
    }

    /**
     * Callback type passed through initializeSdk to the extension.
     */
    public interface NielsenEventListener {
        void onEvent(long position, int event, String data);
    }

}
