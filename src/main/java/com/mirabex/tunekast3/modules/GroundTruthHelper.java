/*
 * Forwards start and stop to the module the factory returns for "GroundTruth", and does nothing
 * when that module does not implement GroundTruthExtention.
 */
package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;

public class GroundTruthHelper {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;

    private ApplicationModule module;


    public void start(){
        // The lookup is cached after the first non-null result; a null result is retried on every
        // call.
        if (module == null) {
            module = applicationModuleFactory.getModule("GroundTruth");
        }
        if (module instanceof GroundTruthExtention){
            ((GroundTruthExtention) module).start();
        }
    }
    public void stop(){
        if (module == null) {
            module = applicationModuleFactory.getModule("GroundTruth");
        }
        if (module instanceof GroundTruthExtention){
            ((GroundTruthExtention) module).stop();
        }
    }


    public interface GroundTruthExtention{

        void start();
        void stop();

    }

}
