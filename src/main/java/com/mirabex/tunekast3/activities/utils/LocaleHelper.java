/*
 * Maps the device's system language to a service language code and tracks language changes across
 * app starts in the default shared preferences. initialize records the startup language and stores
 * it as the previous language if none is saved. It also builds the alias table by pairing two
 * string-array resources by index and sets requestLang from the startup language. Methods that
 * need the context call checkInitialized, which runs initialize lazily with the context from
 * LogFactory. getStringByLocal reads a string resource in another language, using a configuration
 * context on API 17 and later and a hand-built Resources object on earlier versions.
 */
package com.mirabex.tunekast3.activities.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;

@Singleton
public class LocaleHelper {
    public static final String SHARE_PREVIOUS_APP_LANG = "SHARE_PREVIOUS_APP_LANG";
    public static final String SHARE_APP_START_LANG = "SHARE_APP_START_LANG";
    /**
     * Fallback service code used for any system language without an alias, and for empty input.
     */
    public static final String DEFAULT_SERVICE_LANGUAGE = "eng".toLowerCase();
    public static final String DEFAULT_SYSTEM_LANGUAGE = "en".toLowerCase();
    private Context appContext;
    private SharedPreferences preferences;
    private String lastSavedAppLang;

    private String requestLang = "";
    /**
     * Keys are lowercase system codes and values are lowercase service codes; getServiceLanguage
     * reads this table.
     */
    private HashMap<String,String> systemAndRequestLanguageAliases = new HashMap<String, String>();
    private boolean initialized = false;
    private String appStartLang;

    public void initialize(Context context){
        initialized=true;
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        appStartLang = appContext.getResources().getConfiguration().locale.getLanguage();
        // commit writes synchronously, so the startup language is on disk before initialize
        // returns.
        preferences.edit().putString(SHARE_APP_START_LANG,appStartLang).commit();
        lastSavedAppLang = preferences.getString(SHARE_PREVIOUS_APP_LANG,"");
        // On a first run nothing is stored, so the startup language becomes the previous language
        // that later comparisons use.
        if(TextUtils.isEmpty(lastSavedAppLang)){
            lastSavedAppLang = appStartLang;
            preferences.edit().putString(SHARE_PREVIOUS_APP_LANG,lastSavedAppLang).commit();
        }
        String [] supportedSystemLanguages = context.getResources().getStringArray(R.array.supported_system_languages);
        String[] supportedServiceLanguages = context.getResources().getStringArray(R.array.service_language_aliases);
        systemAndRequestLanguageAliases.clear();
        // The arrays are paired by index, and system entries past the end of the service array map
        // to eng. Example: system en, de, fr with service eng, ger maps fr to eng. If the system
        // array is empty or either array is null, the table holds only en to eng.
        if(supportedSystemLanguages!=null&&supportedSystemLanguages.length>0&&supportedServiceLanguages!=null) {
            for (int index = 0; index < supportedSystemLanguages.length; index++) {
                String sls = supportedSystemLanguages[index].toLowerCase();
                if(index<supportedServiceLanguages.length) {
                    systemAndRequestLanguageAliases.put(sls, supportedServiceLanguages[index].toLowerCase());
                } else {
                    systemAndRequestLanguageAliases.put(sls, DEFAULT_SERVICE_LANGUAGE);
                }
            }
        } else {
            systemAndRequestLanguageAliases.put(DEFAULT_SYSTEM_LANGUAGE, DEFAULT_SERVICE_LANGUAGE);
        }
        requestLang = getServiceLanguage(appStartLang);
    }

    private void checkInitialized() {
        // The LogFactory context is used only when no context was set by an earlier initialize.
        if(appContext==null) {
            appContext = LogFactory.getContext().getApplicationContext();
        }
        if(!initialized){
            initialize(appContext);
        }
    }

    /**
     * Lookup lowercases its input, matching the lowercased keys. Example: DE finds the de entry,
     * while an unknown code, null or empty input gives eng.
     */
    public String getServiceLanguage(String systemLang){
        String result;
        if(TextUtils.isEmpty(systemLang)){
            result = DEFAULT_SERVICE_LANGUAGE;
        } else {
            result = systemAndRequestLanguageAliases.get(systemLang.toLowerCase());
            if(TextUtils.isEmpty(result)){
                result = DEFAULT_SERVICE_LANGUAGE;
            }
        }
        return result;
    }

    public String getRequestLang() {
        return requestLang;
    }

    public String getAppStartLang() {
        return appStartLang;
    }

    public String getLastSavedAppLang() {
        return lastSavedAppLang;
    }

    public void setLastSavedAppLang(String lastSavedAppLang) {
        checkInitialized();
        // Writes only when nothing is stored yet or the new value differs ignoring case, so
        // repeated calls with the same language skip the commit.
        if(TextUtils.isEmpty(this.lastSavedAppLang)||!this.lastSavedAppLang.equalsIgnoreCase(lastSavedAppLang)) {
            this.lastSavedAppLang = lastSavedAppLang;
            preferences.edit().putString(SHARE_PREVIOUS_APP_LANG,lastSavedAppLang).commit();
        }
    }

    /**
     * Returns true if the current locale language differs from the language at app start.
     */
    public boolean checkLangChangedFromStart() {
        // When the language has changed since startup, the stored previous language is set back to
        // the startup language.
        checkInitialized();
        boolean result = !appContext.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(getAppStartLang());
        if(result){
            setLastSavedAppLang(getAppStartLang());
        }
        return result;
    }

    public boolean checkLanguageChangedFromPreviousStartAndUpdateLanguage(String newLang){
        // Compares before storing. Example: with en stored, passing de returns true and stores de,
        // and a second call with de returns false. lastSavedAppLang is read before any
        // initialization check, so initialize must have run first.
        boolean result = !lastSavedAppLang.equalsIgnoreCase(newLang);
        setLastSavedAppLang(newLang);
        return result;
    }

    public String getStringByLocal(int id, String lang) {
        if (Build.VERSION.SDK_INT >= 17) {
            return getStringByLocalPlus17(id, lang);
        }
        else {
            return getStringByLocalBefore17(id, lang);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private String getStringByLocalPlus17(int id, String lang){
        checkInitialized();
        String result = null;
        // Works on a copy so the app's own resources keep their locale.
        Configuration conf = new Configuration(appContext.getResources().getConfiguration());
        conf.setLocale(new Locale(lang));
        Context localizedContext = appContext.createConfigurationContext(conf);
        result = localizedContext.getResources().getString(id);
        return result;
    }

    private String getStringByLocalBefore17(int id, String lang){
        checkInitialized();
        String result = null;
        Resources standardResources = appContext.getResources();
        AssetManager assets = standardResources.getAssets();
        DisplayMetrics metrics = standardResources.getDisplayMetrics();
        Configuration currentConfig = standardResources.getConfiguration();
        Configuration config = new Configuration(currentConfig);
        Locale locale = new Locale(lang);
        // Also sets the process-wide default locale to lang.
        Locale.setDefault(locale);
        config.locale = locale;
        // A Resources object built from the same assets and metrics but with the target locale
        // resolves the id in that language.
        Resources thisResources = new Resources(assets, metrics, config);
        result = thisResources.getString(id);
        thisResources = new Resources(assets, metrics, standardResources.getConfiguration());
        return result;
    }
}
