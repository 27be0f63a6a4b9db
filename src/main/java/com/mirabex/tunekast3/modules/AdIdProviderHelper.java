/*
 * Front end for the module the factory holds under MODULE_ADID_PROVIVER. Each method resolves that
 * module on first use and keeps it in module. It forwards only when the module implements
 * AdIdProviderExtention; otherwise it falls back to an empty id, a direct post or nothing.
 * Separately, it keeps a locally generated id stored in the default SharedPreferences so the id
 * lasts across restarts.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.Inject;

import java.util.Random;

public class AdIdProviderHelper {
    /**
     * Contract a module must implement before this helper forwards id requests to it.
     */
    public interface AdIdProviderExtention {
        public String getAdId(Context context);

        public void requestAdId(HandlerWrapper handler, Runnable onComplete, Context context);

        public void requestAdIdSync(Context context);
    }

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    @Inject
    private Context context;

    private ApplicationModule module;
    public static final String SHARED_GENERATED_APP_ID = "SHARED_GENERATED_APP_ID";
    private String generatedId;

    @Inject
    public AdIdProviderHelper(Context context) {
        this.context = context;
    }

    public String getAdId() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        // Returned unchanged when the resolved module is not an AdIdProviderExtention, such as the
        // factory's empty module.
        String adId = "";
        if (module instanceof AdIdProviderExtention) {
            adId = ((AdIdProviderExtention) module).getAdId(context);
        }
        return adId;
    }

    /**
     * Looks first in the field, then in the stored preference, and only then makes a new id from
     * idPrefix plus a random int in [0, Integer.MAX_VALUE). Once an id is stored, later calls
     * return it even if they pass a different prefix.
     */
    public String getGeneratedId(String idPrefix) {
        if (TextUtils.isEmpty(generatedId)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            generatedId = prefs.getString(SHARED_GENERATED_APP_ID, "");
            if (TextUtils.isEmpty(generatedId)) {
                generatedId = idPrefix + String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                // commit writes synchronously, so the id is persisted before it is returned.
                prefs.edit().putString(SHARED_GENERATED_APP_ID, generatedId).commit();
            }
        }
        return generatedId;
    }

    public void requestUpdate(Runnable runnable, HandlerWrapper handlerWrapper) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            ((AdIdProviderExtention) module).requestAdId(handlerWrapper, runnable, context);
        } else {
            // Without a provider the callback is still posted, so code waiting for completion
            // continues.
            handlerWrapper.post(runnable);
        }
    }

    /**
     * Runs the provider's lookup on the caller's thread and blocks for as long as it takes; does
     * nothing without a provider.
     */
    public void requestUpdate() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            ((AdIdProviderExtention) module).requestAdIdSync(context);
        }
    }

    public void onResume(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        }
        if (module instanceof AdIdProviderExtention) {
            module.onResume(context);
        }
    }
}
