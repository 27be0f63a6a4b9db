/*
 * Adapts the module registered as "OneAudience" to the ObjectManager lifecycle. initialize starts
 * the extension once with an Activity, and dispose allows that again. The opt-out methods forward
 * to the extension, and the methods share a lazily cached module lookup.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class OneAudienceHelper implements ObjectManager.ManagedObject {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    private boolean initialized = false;

    private ApplicationModule module;

    public interface OneAudienceExtension {

        boolean isEnabled();

        void initialize(Activity activity);

        void setOutOut(boolean isOptout);
    }

    /**
     * Returns the extension's isEnabled value as is, or null when no OneAudienceExtension is
     * available.
     */
    public Boolean isOptOut() {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneAudience");
        }
        if (module instanceof OneAudienceExtension) {
            boolean enabled = ((OneAudienceExtension) module).isEnabled();
            return enabled;
        }
        return null;
    }

    public void setOupOut(boolean isOptout) {
        if (module == null) {
            module = applicationModuleFactory.getModule("OneAudience");
        }
        if (module instanceof OneAudienceExtension) {
            ((OneAudienceExtension) module).setOutOut(isOptout);
        }
    }



    @Override
    public void initialize(Context context, int options) {
        // Runs only for options value 3 with an Activity context. initialized becomes true even
        // when no extension exists, so nothing is retried until dispose.
        if (options == 3 && !initialized && context instanceof Activity) {
            if (module == null) {
                module = applicationModuleFactory.getModule("OneAudience");
            }
            if (module instanceof OneAudienceExtension) {
                ((OneAudienceExtension)module).initialize((Activity)context);
            }
            initialized = true;
        }
    }

    @Override
    public void configure(Context context, Object configuration) {
    }

    @Override
    public void dispose() {
        initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getName() {
        return 11;
    }
}
