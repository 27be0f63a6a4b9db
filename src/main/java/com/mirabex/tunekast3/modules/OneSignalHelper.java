/*
 * Forwards tag and initialization queries to the module registered as "OneSignal" when it
 * implements OneSignalExtension, with a lazily cached lookup. Without that extension, getTags
 * returns null, getTitle the empty string and supportedOneSignal false, and sendTags does nothing.
 */
package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.AbstractMap;
import java.util.ArrayList;

@Singleton
public class OneSignalHelper {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;

    private ApplicationModule module;

   public interface OneSignalExtension {
       void sendTags();

       ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags();

       String titleForKey(String key);

       boolean wasInitialized();
    }

    public void  sendTags (){

        if (module== null){
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if (module instanceof OneSignalExtension){
            ((OneSignalExtension) module).sendTags();
        }

    }

    public ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags(){
        if (module== null){
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if (module instanceof OneSignalExtension){
            return ((OneSignalExtension) module).getTags();
        }
        return null;
    }

    public String getTitle (String key){
        String result= "";
        if (module== null){
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if (module instanceof OneSignalExtension){
            return ((OneSignalExtension) module).titleForKey(key);
        }
        return result;
    }

    /**
     * True only after the extension reports that its SDK startup finished, not merely that the
     * module exists.
     */
    public boolean supportedOneSignal(){
        if (module== null){
            module = applicationModuleFactory.getModule("OneSignal");
        }
        if (module instanceof OneSignalExtension){
            return ((OneSignalExtension) module).wasInitialized();
        }
        return false;
    }

}
