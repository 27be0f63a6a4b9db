/*
 * Singleton registry that maps module names to class names and creates one instance per name on
 * demand. addModule records the class name for a known constant. getModule creates the instance by
 * reflection on its first request and caches it. Unknown names, missing classes and failed
 * construction all fall back to the shared EmptyModule, which is registered at construction so
 * MODULE_EMPTY always resolves. Modules are built with no arguments, and this factory never calls
 * initialize.
 */
package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ApplicationModuleFactory {
    /**
     * Instances already handed out, keyed by name; once an entry exists, even a fallback to
     * emptyModule, later changes to moduleClasses do not affect it.
     */
    private HashMap<String, ApplicationModule> modules = new HashMap<>();
    /**
     * Maps a name to a fully qualified class name; consulted only when no instance is cached yet.
     */
    private HashMap<String, String> moduleClasses = new HashMap<>();

    private ApplicationModule emptyModule;

    @Inject
    public ApplicationModuleFactory() {
        this.emptyModule = new EmptyModule();
        modules.put(ApplicationModule.MODULE_EMPTY, emptyModule);
        moduleClasses.put(ApplicationModule.MODULE_EMPTY, ApplicationModule.class.getPackage().getName() + ".EmptyModule");
    }

    /**
     * Each class name is this package plus a fixed simple name; for example, MODULE_FLURRY maps to
     * this package's FlurryModule. Empty names are ignored silently, and unknown names only log a
     * warning.
     */
    public void addModule(String name) {
        String defaultModulePath = ApplicationModule.class.getPackage().getName();
        if (!TextUtils.isEmpty(name)) {
            if (ApplicationModule.MODULE_COM_SCORE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_COM_SCORE, defaultModulePath + ".ComScoreModule");
            } else if (ApplicationModule.MODULE_OMNITURE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_OMNITURE, defaultModulePath + ".OmnitureModule");
            } else if (ApplicationModule.MODULE_TESTING.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_TESTING, defaultModulePath + ".TestingModule");
            } else if (ApplicationModule.MODULE_NIELSEN.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_NIELSEN, defaultModulePath + ".NielsenModule");
            } else if (ApplicationModule.MODULE_HOCKEY_APP.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_HOCKEY_APP, defaultModulePath + ".HockeyAppModule");
            } else if (ApplicationModule.MODULE_ADID_PROVIVER.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_ADID_PROVIVER, defaultModulePath + ".AdIdProviderModule");
            } else if (ApplicationModule.MODULE_FRECKLE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_FRECKLE, defaultModulePath + ".FreckleModule");
            } else if (ApplicationModule.MODULE_GROUND_TRUTH.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_GROUND_TRUTH, defaultModulePath + ".GroundTruthModule");
            } else if (ApplicationModule.MODULE_ONE_AUDIENCE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_ONE_AUDIENCE, defaultModulePath + ".OneAudienceModule");
            } else if (ApplicationModule.MODULE_ONE_SIGNAL.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_ONE_SIGNAL, defaultModulePath + ".OneSignalModule");
            } else if (ApplicationModule.MODULE_FLURRY.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_FLURRY, defaultModulePath + ".FlurryModule");
            } else if (ApplicationModule.MODULE_GIGYA.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_GIGYA, defaultModulePath + ".GigyaModule");
            } else if (ApplicationModule.MODULE_AMAZON_S3.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_AMAZON_S3, defaultModulePath + ".AmazonS3Module");
            } else {
                LogFactory.get().w(ApplicationModuleFactory.class, "Can`t add module: Unknown name =" + name);
            }
        }
    }

    /**
     * Removes only the class mapping; an instance already cached in modules is still returned by
     * getModule.
     */
    public void removeModule(String name) {
        String oldModule = moduleClasses.remove(name);
        if (oldModule == null) {
            LogFactory.get().w(ApplicationModuleFactory.class, "Can`t remove module: " + name + ", module not found.");
        }
    }

    private Class<? extends ApplicationModule> getModuleClass(String className) {
        Class<? extends ApplicationModule> result;
        try {
            result =  (Class<? extends ApplicationModule>) Class.forName(className);
        } catch (Exception e) {
            // Any lookup failure, such as a class not found, yields EmptyModule.class, which
            // getModule treats as "reuse the shared empty instance".
            LogFactory.get().w(ApplicationModuleFactory.class, "can`t find class `" + className + "`, use default - EmptyModule");
            result = EmptyModule.class;
        }
        return result;
    }

    public ApplicationModule getModule(String name) {
        ApplicationModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            // A name never passed to addModule, or since removed, has no class name and resolves
            // to emptyModule.
            if (TextUtils.isEmpty(className)) {
                module = emptyModule;
            } else {
                Class<? extends ApplicationModule> moduleClass = getModuleClass(className);
                // EmptyModule is never instantiated again here; the single emptyModule instance is
                // reused.
                if (moduleClass != null && !EmptyModule.class.equals(moduleClass)) {
                    try {
                        // Needs an accessible no-argument constructor; any Throwable from creation
                        // is logged and replaced by emptyModule.
                        module = moduleClass.newInstance();
                    } catch (Throwable e) {
                        LogFactory.get().e(ApplicationModuleFactory.class, "Problems while create new module. Name=" + name + ", class=" + className + ", error: " + e.toString());
                        module = emptyModule;
                    }
                } else {
                    module = emptyModule;
                }
            }
            if (module == null) {
                module = emptyModule;
            }
            // The fallback is cached as well, so a name that failed once keeps returning
            // emptyModule without retrying, even after a later addModule.
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Lists the cached instances, e.g. "{Empty : EmptyModule}, " right after construction, in
     * HashMap iteration order.
     */
    public String listModuleNames () {
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, ApplicationModule> entry : modules.entrySet()) {
            sb.append("{" + entry.getKey() + " : " + entry.getValue().getClass().getSimpleName() + "}, ");
        }
        return sb.toString();
    }
}
