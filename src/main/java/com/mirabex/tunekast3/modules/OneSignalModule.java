/*
 * Starts the OneSignal SDK and keeps a local list of on/off topic tags in step with the server.
 * initialize fills the tag titles from string resources, starts the SDK and requests the stored
 * tags. The callback then either enables every known tag and sends them back, or loads the
 * returned tags. sendTags writes the current list back as a JSON object of 1 and 0 values, the
 * same form jsonToTags reads.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.onesignal.OneSignal;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalModule extends ApplicationModule implements OneSignalHelper.OneSignalExtension {

    private Context context;

    /**
     * Known tag keys; the title entries filled in initialize follow this order, and all of these
     * keys are enabled on first start.
     */
    private static final String[] tagNames = new String[]{
            "breaking_news",
            "weather",
            "events",
            "guests",
            "giveaways",
            "contests",
            "offers"
    };

    /**
     * Static, so it outlives any one instance; each initialize call overwrites the same seven
     * keys.
     */
    private static final HashMap<String, String> tagKeyValues = new HashMap<>();

    private ArrayList<AbstractMap.SimpleEntry<String, Boolean>> tags = new ArrayList<>();
    private boolean wasInitialized = false;

    /**
     * objects[0] must be a Context. The getTags callback arrives later, so wasInitialized and tags
     * keep their defaults until then.
     */
    @Override
    public void initialize(Object... objects) {

        context = (Context) objects[0];


        tagKeyValues.put(tagNames[0], context.getString(R.string.one_signal_breaking_news));
        tagKeyValues.put(tagNames[1], context.getString(R.string.one_signal_weather));
        tagKeyValues.put(tagNames[2], context.getString(R.string.one_signal_events));
        tagKeyValues.put(tagNames[3], context.getString(R.string.one_signal_guests));
        tagKeyValues.put(tagNames[4], context.getString(R.string.one_signal_giveaways));
        tagKeyValues.put(tagNames[5], context.getString(R.string.one_signal_contests));
        tagKeyValues.put(tagNames[6], context.getString(R.string.one_signal_offers));

        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.INFO, OneSignal.LOG_LEVEL.NONE);

        OneSignal.startInit(context).init();

        // get tags from server; on first start or without stored tags enable all of them
        LogFactory.get().i(OneSignalModule.class, "request tags");
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject jsonObject) {
                wasInitialized = true;
                LogFactory.get().i(OneSignalModule.class, "receive tags");
                // First start, a null object or an empty one all reset the list to every known tag
                // enabled, then push that list to the server so both sides agree.
                if (StationLoaderHelper.isFirstStart(context) || jsonObject == null || jsonObject.length() <= 0) {
                    tags.clear();
                    for (String name : tagNames) {
                        tags.add(new AbstractMap.SimpleEntry<>(name, true));
                    }
                    sendTags();
                } else {
                    jsonToTags(jsonObject);
                }
            }
        });
    }

    /**
     * Rebuilds the list from the server JSON in iterator order. A value that optInt can read as an
     * int other than -1 is kept, with 1 meaning on and any other number off; for example,
     * {"weather":1,"events":0,"x":"abc"} gives weather on and events off, and x is dropped.
     */
    private void jsonToTags(JSONObject tagsJson) {
        if (tags == null) {
            tags = new ArrayList<>();
        } else {
            tags.clear();
        }
        Iterator<String> iterator = tagsJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int isEnabled = tagsJson.optInt(key, -1);
            if (isEnabled != -1) {
                tags.add(new AbstractMap.SimpleEntry<>(key, isEnabled == 1));
            }
        }
    }

    private JSONObject tagsToJson() {
        JSONObject json = new JSONObject();
        for (AbstractMap.SimpleEntry<String, Boolean> tag  : tags) {
            try {
                // Inverse of jsonToTags: true becomes 1 and false becomes 0.
                json.put(tag.getKey(), tag.getValue() ? 1 : 0);
            } catch (JSONException e) {
                LogFactory.get().e(OneSignalModule.class, "Fail to put tag to json = " + tag.toString(), e);
            }
        }
        return json;
    }


    /**
     * Returns the field itself, so callers see the list change when a later callback rebuilds it.
     */
    @Override
    public ArrayList<AbstractMap.SimpleEntry<String, Boolean>> getTags() {
        return tags;
    }

    @Override
    public String titleForKey(String key) {

        // Returns null for keys outside tagNames, or before initialize has run.
        return tagKeyValues.get(key);
    }

    @Override
    public boolean wasInitialized() {
        return wasInitialized;
    }

    @Override
    public void sendTags(){
        OneSignal.sendTags(tagsToJson());
    }

    @Override
    public String getName() {
        return "OneSignal";
    }
}
