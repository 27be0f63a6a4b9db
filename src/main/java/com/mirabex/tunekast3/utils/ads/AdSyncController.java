/*
 * Tracks the current ad sync id, persisted in AdSyncPreferences, and writes it into ad targeting
 * parameters under the key "ak". New ids arrive by one of two routes chosen by the adSyncEnabled
 * preference: with value 1 a broadcast receiver parses "ak=" out of player metadata, and with
 * value 2 a polling controller fetches AdSyncData and hands it to an inner UI adapter. Both routes
 * end in onNewAdSync, which stores a changed id and notifies every registered AdMetadataReceiver.
 * initialize must run first, since it builds the handler and model adapter that polling uses, and
 * dispose stops polling and drops all receivers.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.InterstitialAdSyncModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * Singleton, so the receiver list and the initialized flag are shared by every caller that injects
 * it.
 */
@Singleton
public class AdSyncController implements ObjectManager.ManagedObject {

    public static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private PollingController<AdSyncData> adSyncPollingController;
    private Context context;
    @Inject
    private BroadcastManager broadcastManager;
    private HandlerWrapper handlerWrapper;
    @Inject
    private AdSyncPreferences adSyncPreferences;
    /**
     * Also drives the ClosableEntity below, which reports closed whenever this is false.
     */
    private boolean initialized = false;
    private InterstitialAdSyncModelAdapter adSyncModelAdapter;
    private AdLoggerHelper logger;
    @Inject
    private TestingHelper testingHelper;
    /**
     * Receivers notified on each id change; the register and start methods keep out null and
     * duplicates.
     */
    private ArrayList<AdMetadataReceiver> adMetadataReceiveds = new ArrayList<>();

    /**
     * Matches only the player service's METADATA_RECEIVED action and is used when registering
     * metadataReceiver in mode 1.
     */
    IntentFilter metadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);

    @Override
    public void initialize(Context applicationContext, int oldState) {
        // Only old states 2 and 3 trigger setup; any other value leaves the controller
        // uninitialized, and a repeat call does nothing until dispose resets the flag.
        if (oldState == 2 || oldState == 3) {
            if (!initialized) {
                initialized = true;
                // Keeps the application-level context, so the singleton does not hold on to an
                // activity even if one was passed.
                this.context = applicationContext.getApplicationContext();
                logger = new AdLoggerHelper(AdSyncController.class);
                // Members are injected before the adapter below is built, because it takes
                // mirabexHttpUtils, adSyncPreferences and testingHelper.
                RoboGuice.injectMembers(context, this);
                // Handler on the main looper; the entity passed here reports closed once dispose
                // clears initialized.
                handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), entity);

                adSyncModelAdapter = new InterstitialAdSyncModelAdapter(mirabexHttpUtils, handlerWrapper, adSyncPreferences, testingHelper);
                logAdSync("initialize");
            }
        }
    }

    public AdSyncPreferences getAdSyncPreferences() {
        return adSyncPreferences;
    }

    /**
     * Synchronized with setAdSync so a read cannot interleave with its read-log-write sequence.
     */
    public synchronized String getAdSync() {
        return adSyncPreferences.adSyncId().get();
    }

    public synchronized void setAdSync(String newAdSync) {
        String old = adSyncPreferences.adSyncId().get();
        logAdSync("set adSync from " + (old == null ? "<null>" : old) + ", to " + (newAdSync == null ? "<null>" : newAdSync));
        adSyncPreferences.adSyncId().set(newAdSync);
    }

    public void updateTargetParameters(Map<String, Object> targetParameters, String forWhat) {
        String adSync = getAdSync();
        updateTargetParametersWihAdSync(targetParameters, adSync, forWhat);
    }

    /**
     * The adSync argument may differ from the stored one, which is why both are logged.
     */
    public void updateTargetParametersWihAdSync(Map<String, Object> targetParameters, String adSync, String forWhat) {
        String adSyncId = adSync;
        logAdSync("use adSync : " + adSyncId + ", current : " + getAdSync());
        // A null or empty id removes any earlier "ak" entry instead of sending an empty value; for
        // example "abc" leaves {ak=abc}, while "" deletes the key.
        if (!TextUtils.isEmpty(adSyncId)) {
            targetParameters.put("ak", adSyncId);
        } else {
            targetParameters.remove("ak");
        }
    }

    public AdSyncPreferences prefs() {
        return adSyncPreferences;
    }

    private void updateNewMetadata(String newMetadata) {
        logAdSync("receive metadata =" + newMetadata);

        // Splits on hyphens and searches only the first piece, then the second. "ak=123 - Song"
        // yields "123" from the first piece; "Artist - ak=55" has no token in the first piece, so
        // the trimmed second piece "ak=55" yields "55". Everything after "ak=" in that piece is
        // taken, and an id containing a hyphen is cut at it, so "ak=12-34" gives "12".
        String[] metadataParts = newMetadata.split("[-]");
        String adSync = null;

        if (metadataParts.length > 0) {
            String metadata = metadataParts[0];
            metadata = metadata.trim();
            String adSyncToken = "ak=";
            int idx = metadata.indexOf(adSyncToken);
            if (idx != -1) {
                adSync = metadata.substring(idx + adSyncToken.length());
            } else if (metadataParts.length > 1) {
                metadata = metadataParts[1];
                metadata = metadata.trim();
                adSyncToken = "ak=";
                idx = metadata.indexOf(adSyncToken);
                if (idx != -1) {
                    adSync = metadata.substring(idx + adSyncToken.length());
                }

            }

        }


        if (adSync != null) {
            onNewAdSync(adSync);
        } else {
            logAdSync("metadata is not adSync, metadata = " + newMetadata);
        }
    }

    private void onNewAdSync(String newAdSync) {
        // Ids from either route are ignored entirely unless the preference reports ad sync as
        // enabled.
        if (AdSyncPreferences.AdSyncEnabled.enabled(adSyncPreferences)) {
            String oldAdSync = getAdSync();

            // Case-insensitive compare: receiving "ABC" while "abc" is stored counts as no change,
            // so nothing is stored or fired.
            if (newAdSync != null && !newAdSync.equalsIgnoreCase(oldAdSync)) {
                logAdSync("receive New AdSync = " + newAdSync + ", old AdSync = " + (oldAdSync == null ? "<null>" : oldAdSync));
                setAdSync(newAdSync);
                // Receivers are notified only after the new id is persisted, so getAdSync called
                // from onAdMetadata returns it.
                fireMetadataReceived();
            }
        }
    }

    private InterstitialAdSyncUIAdapter adSyncUIAdapter = new InterstitialAdSyncUIAdapter();

    private void fireMetadataReceived() {
        logger.i("fireMetadataReceived");
        String adSync = getAdSync();

        // The testing helper's return value replaces the id, and receivers are notified only when
        // that result is non-null.
        adSync = (String) testingHelper.prepareTestData(312, adSync, this);

        if (adSync != null) {
            logger.i("adSync!=null");

            // Receivers are not handed the id; they must read it back through getAdSync.
            for (AdMetadataReceiver adMetadataReceived : adMetadataReceiveds) {
                logger.i("receiver.onAdMetadata()");
                adMetadataReceived.onAdMetadata();
            }
        }


    }

    /**
     * Adds a receiver without starting polling, unlike startMetadataReceiver.
     */
    public void registerAdMetadataReceiver(AdMetadataReceiver metadataReceiver, String comment) {
        logAdSync("register adSync listener, for : " + comment);
        if (metadataReceiver != null && !adMetadataReceiveds.contains(metadataReceiver)) {
            adMetadataReceiveds.add(metadataReceiver);
        }
    }

    public void registerMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter adapter) {
        int adSyncEnabled = adSyncPreferences.adSyncEnabled().get();
        // Mode 1 only: registers the broadcast receiver through the group adapter; any other mode
        // registers nothing.
        if (adSyncEnabled == 1) {
            broadcastManager.getAndRegister(adapter, metadataReceiver, metadataIntentFilter);
        }
    }

    /**
     * Registers the receiver and then starts polling, though startAdSync does nothing unless the
     * mode is 2.
     */
    public void startMetadataReceiver(BroadcastManager.BroadcastGroupAdapter adapter, AdMetadataReceiver metadataReceiver, String comment) {
        logAdSync("start metadata receiver, for : " + comment);
        if (metadataReceiver != null && !adMetadataReceiveds.contains(metadataReceiver)) {
            adMetadataReceiveds.add(metadataReceiver);

        }
        testingHelper.test(313, metadataReceiver);
        startAdSync(adapter);
    }

    private void logAdSync(String message) {
        if (testingHelper.isDebuging()) {
            logger.i("Controller: " + message);
        }
    }

    /**
     * Polling is stopped for the whole controller, not just for this receiver, before the receiver
     * is removed.
     */
    public void stopMetadataReceier(AdMetadataReceiver metadataReceiver) {

        logAdSync("stop metadata receiver");

        testingHelper.test(314, metadataReceiver);
        stopAdSync();

        if (metadataReceiver != null) {
            adMetadataReceiveds.remove(metadataReceiver);
        }


    }

    private void startAdSync(BroadcastManager.BroadcastGroupAdapter adapter) {
        int adSyncEnabled = adSyncPreferences.adSyncEnabled().get();
        // mode 2: ad sync ids are polled from a URL
        if (adSyncEnabled == 2) {
            long adSyncPool = adSyncPreferences.adSyncPool().get();
            String url = adSyncPreferences.adSyncUrl().get();
            // Polling needs both a URL and a positive interval; a pool of 0 or an empty URL only
            // logs and skips the start.
            if (!TextUtils.isEmpty(url) && adSyncPool > 0) {
                logger.e("AdSync : Start. pool=" + adSyncPool + ", url=" + url);
                testingHelper.test(319, true, adSyncPool, url);
                adSyncPollingController.start(adSyncModelAdapter, adSyncUIAdapter, true, 200, adapter);
            } else {
                testingHelper.test(319, false, adSyncPool, url);
                logger.e("AdSync : Do not Start. pool=" + adSyncPool + ", url=" + url);
            }

        }
    }

    private void stopAdSync() {
        int adSyncEnabled = adSyncPreferences.adSyncEnabled().get();
        // The mode is read at stop time, so whether finish runs depends on the current preference
        // value, not the one seen at start.
        if (adSyncEnabled == 2) {
            logger.e("AdSync : Stop");
            testingHelper.test(320);
            adSyncPollingController.finish();
        }
    }

    @Override
    public void configure(Context applicationContext, Object provider) {
    }

    @Override
    public void dispose() {
        // Cleared before polling stops, so the ClosableEntity already reports closed while
        // shutdown proceeds.
        initialized = false;
        stopAdSync();
        if (adMetadataReceiveds != null) {
            adMetadataReceiveds.clear();
        }
        logAdSync("dispose adSyncController");
    }

    @Override
    public int getName() {
        return 6;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Receives each polled AdSyncData result; a null result skips the update, but finis is run in
     * both cases.
     */
    private class InterstitialAdSyncUIAdapter implements UIAdapter<AdSyncData> {

        @Override
        public void updateUI(AdSyncData object, Runnable finis) {
            testingHelper.test(321, object);

            if (object != null) {
                logAdSync("UpdateUI to : " + object.getAdSyncId());
                // getAdSyncIdParam feeds the update, while getAdSyncId is only logged.
                onNewAdSync(object.getAdSyncIdParam());
            }
            finis.run();
        }
    }

    /**
     * Reports closed before initialize and after dispose.
     */
    private ClosableEntity entity = new ClosableEntity() {
        @Override
        public boolean isClosed() {
            return !initialized;
        }
    };
    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            testingHelper.test(322, intent);

            // Intents without the type extra count as default metadata; breaking-news types are
            // ignored without logging, and any other type is only logged.
            int type = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
            if (type == CurrentMasterFactory.INTENT_DEFAULT) {
                String newMetadata = intent.getStringExtra(MediaPlayerService.METADATA);
                updateNewMetadata(newMetadata);
            } else if (type != CurrentMasterFactory.INTENT_BREAKING_NEWS && type != CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                logAdSync("Metadata receiver, receive message, type = " + type + " intent: " + intent);
            }
        }
    };

}
