/*
 * Forwards lifecycle and UX-activity calls to the module registered as MODULE_COM_SCORE, resolving
 * it from the factory on first use and caching it. Each call is dropped unless that module
 * implements ComScoreExtention, so with only the empty module the helper does nothing.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

public class ComScoreHelper {
    public interface ComScoreExtention {
        public void start(boolean isSetClientCallbacks);
        public void onUxActive();
        public void onUxInactive();
    }

    /**
     * Field-injected, so the helper must be obtained from the injector; if it is built with new,
     * this stays null and the first lookup fails.
     */
    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    private ApplicationModule module;

    public void onResume(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            // Lifecycle hooks use the base ApplicationModule methods, while start and the UX calls
            // need the cast to ComScoreExtention.
            module.onResume(context);
        }
    }

    public void onPause(Context context) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            module.onPause(context);
        }
    }

    public void onUxInactive() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).onUxInactive();
        }
    }

    public void onUxActive() {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).onUxActive();
        }
    }

    public void start(boolean isSetClientCallbacks) {
        if (module == null) {
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        }
        if (module instanceof ComScoreExtention) {
            ((ComScoreExtention) module).start(isSetClientCallbacks);
        }
    }
}
