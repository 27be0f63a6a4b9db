/*
 * Tester that points facebook-typed page items at a bundled RSS asset. At point 2065, each
 * PageMaster item whose layout content type equals "facebook" in any case gets its poll URLs
 * replaced by the test URI for point 3005, and at point 3005 prepareTestData returns an
 * InputStream over the asset. Both steps are skipped while enabled is false. Configuration is a
 * JSON object stored in default shared preferences under RSS_DATA_TESTER_CONFIG: getConfiguration
 * loads and caches it in the inherited configuration field, and setConfiguration saves it back.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RssDataTester extends SimpleTester {

    /**
     * When getConfiguration finds no saved JSON, it builds {"enabled": false} from this value,
     * which the constructor's setConfiguration then reads back.
     */
    private boolean enabled = false;

    private Context context;

    public RssDataTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        this.context = context;

        setConfiguration(getConfiguration());
    }

    @Override
    public String getName() {
        return "Rss Images test";
    }

    @Override
    public Object prepareTestData(int point, Object originalResult, Object... params) {
        Object result = originalResult;
        if (enabled) {
            switch (point) {
                case 2065:
                    PageMaster r = (PageMaster) originalResult;
                    for (PageMasterItem pmi : r.getPageItems()) {
                        if (pmi.getLayoutContentType().equalsIgnoreCase("facebook")) {
                            String uri = TestingHelper.testUriForPoint(3005);
                            // The list is cleared before adding, so it holds exactly the test URI,
                            // matching the single poll URL set next.
                            pmi.getLayoutPollUrls().clear();
                            pmi.getLayoutPollUrls().add(uri);
                            pmi.setLayoutPollUrl(uri);
                        }
                    }
                    result = r;
                    break;
                case 3005:
                    try {
                        // Returns an InputStream over the asset in place of the original result;
                        // on IOException the result becomes null.
                        result = context.getAssets().open("testing/st_1221_facebook_rss1.xml");
                    } catch (IOException e) {
                        result = null;
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public void setConfiguration(Object configuration) {
        if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)) {

            JSONObject jObj = null;
            if (configuration instanceof String) {
                try {
                    jObj = new JSONObject((String) configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                jObj = (JSONObject) configuration;
            }

            // A missing key means enabled, unlike the field's false default.
            enabled = jObj.optBoolean("enabled", true);

            // commit writes synchronously, so the saved JSON is in place for the next
            // getConfiguration read on a fresh instance.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("RSS_DATA_TESTER_CONFIG", jObj.toString())
                    .commit();

            // Caching the parsed object means getConfiguration returns it without reading
            // preferences again.
            this.configuration = jObj;

        } else {
            super.setConfiguration(configuration);
        }
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        // The editor is built with the stored context, not the activity argument; its result goes
        // through setConfiguration, which also saves it.
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);
        builder.fromJson((JSONObject) getConfiguration());
        builder.compile(new Runnable() {
            @Override
            public void run() {
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });

        return builder.getView();
    }

    @Override
    public Object getConfiguration() {
        if(configuration == null) {
            String rstr = PreferenceManager.getDefaultSharedPreferences(context).getString("RSS_DATA_TESTER_CONFIG", null);
            try {
                // A missing or empty saved string falls back to a JSON holding only the current
                // enabled flag; a malformed one makes configuration null, so the next call tries
                // again.
                configuration = TextUtils.isEmpty(rstr) ? new JSONObject().put("enabled", enabled) : new JSONObject(rstr);
            } catch (JSONException e) {
                configuration = null;
                e.printStackTrace();
            }
        }
        return configuration;
    }
}
