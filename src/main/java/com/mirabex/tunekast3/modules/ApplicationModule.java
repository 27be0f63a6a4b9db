/*
 * Base class for pluggable modules. The constants are the names under which
 * ApplicationModuleFactory records and looks up modules, and the no-op lifecycle methods let
 * subclasses override only what they use. Helpers call these hooks on whatever instance the
 * factory returns, so the defaults make an unfilled slot do nothing.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

public class ApplicationModule {
    public static final String MODULE_EMPTY = "Empty";
    public static final String MODULE_COM_SCORE = "ComScore";
    public static final String MODULE_OMNITURE = "Omniture";
    public static final String MODULE_TESTING = "Testing";
    public static final String MODULE_NIELSEN = "Nielsen";
    public static final String MODULE_HOCKEY_APP = "HockeyApp";
    public static final String MODULE_ADID_PROVIVER = "AdIdProvider";
    public static final String MODULE_FRECKLE = "Freckle";
    public static final String MODULE_GROUND_TRUTH = "GroundTruth";
    public static final String MODULE_ONE_AUDIENCE = "OneAudience";
    public static final String MODULE_ONE_SIGNAL = "OneSignal";
    public static final String MODULE_FLURRY = "Flurry";
    public static final String MODULE_GIGYA = "Gigya";
    public static final String MODULE_AMAZON_S3 = "AmazonS3";

    /**
     * Parameters are positional and untyped; each subclass casts them to what it expects, such as
     * a String store name or a Context.
     */
    public void initialize(Object...params) {}
    public void onResume(Context context) {}
    public void onPause(Context context) {}
    /**
     * Subclasses that do not override this report "Abstract".
     */
    public String getName() { return "Abstract"; };
}
