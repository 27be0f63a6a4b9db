/*
 * Extends PollingController so that when the stream carries metadata, content reloads on each
 * title change instead of on a timer. start registers two receivers in the given broadcast group.
 * One switches between timed polling and metadata-driven mode when METADATA_ENABLED reports a
 * change. The other triggers a load when METADATA_RECEIVED brings a new title. The adapter's
 * hasMetadata flag and current metadata are shared state: the controller writes them, and the
 * adapter reads them. forceRefreshOnStart flags models for refresh and schedules a delayed first
 * load in metadata mode. finish unregisters both receivers before stopping the base controller.
 */
package com.mirabex.tunekast3.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.security.InvalidParameterException;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Metadata Driver Objects - when metadata received , update model and fire additional update
 */
public class MetaDataDrivenPollingController<T extends MetadataDrivenModel>  extends PollingController<T>{


    protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;
    @Inject
    protected BroadcastManager broadcastManager;
    protected MetadataDrivenModelAdapter<T> modelAdapter;
    protected UIAdapter<T> uiAdapter;
    /**
     * Last mode seen by the METADATA_ENABLED receiver, so it acts only when a value changes.
     */
    protected boolean oldValueHasMetadata;
    protected boolean oldValueHasPollTime;
    /**
     * Reason passed to loadContentAndUpdateUI for loads triggered by metadata or refresh.
     */
    public static final int REASON_METADATA = 10;


    /**
     * Broadcast receiver for METADATA_RECEIVED broadcast messages from MediaPlayerService
     */
    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMetadata(context, intent);
        }

    };


    /**
     * Broadcast receiver for METADATA_ENABLED broadcast messages from MediaPlayerService.
     * When the metadata state changes, the polling controller stops polling and either
     * waits for metadata or restarts polling.
     */
    private BroadcastReceiver metadataEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasMetadata = intent.getBooleanExtra(MediaPlayerService.METADATA_HAS,false);
            // Metadata with a positive polling time on the current model is tracked separately.
            // For example, hasMetadata true with polling time 0 means metadata-only mode.
            boolean hasMetadataAndPollingTimeNotNull = hasMetadata && (modelAdapter.getPollingTime(getModel()) > 0);


            // Repeated broadcasts with unchanged state are ignored, so polling isn't restarted
            // needlessly.
            if ((hasMetadata != oldValueHasMetadata) || (hasMetadataAndPollingTimeNotNull != oldValueHasPollTime)) {
                oldValueHasMetadata = hasMetadata;
                oldValueHasPollTime = hasMetadataAndPollingTimeNotNull;



                // Calls the base finish directly, which stops the timer while leaving both
                // receivers registered; this class's own finish would unregister them.
                MetaDataDrivenPollingController.super.finish();
                LogFactory.get().i(logName, "metadataEnabled: hasMetadata = " + hasMetadata +", hasMetadataAndPollingTimeNotNull = " + hasMetadataAndPollingTimeNotNull+", start update");
                // Metadata without a polling time: wait for titles, with no timer. The metadata is
                // cleared so the next title counts as new. In every other case the adapter flag is
                // cleared and timed polling restarts.
                if (hasMetadata && !hasMetadataAndPollingTimeNotNull)  {
                    LogFactory.get().i(logName, "reseting metadata #3");
                    modelAdapter.setHasMetadata(true);
                    modelAdapter.setMetadata(null);
                    if (forceRefreshOnStart) {
                        // The forced load runs 500 ms later on a Timer thread, and
                        // forceRefreshOnStart is cleared only after it.
                        new Timer("forceRefreshOnStart" + logName).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                LogFactory.get().i(logName, "load content on metadataEnabled event");
                                loadContentAndUpdateUI(REASON_METADATA);
                                forceRefreshOnStart = false;
                            }
                        }, 500);
                    }
                }
                else {
                    modelAdapter.setHasMetadata(false);
                    MetaDataDrivenPollingController.super.start(modelAdapter, uiAdapter, forceRefreshOnStart, broadcastGroupAdapter);

                }
            }
        }
    };

    /**
     * (non-Javadoc)
     * In addition register broadcast metadataEnabledReceiver and metadataReceiver
     * @see com.mirabex.tunekast3.polling.PollingController#start(com.mirabex.tunekast3.polling.ModelAdapter, com.mirabex.tunekast3.polling.UIAdapter, boolean, Object)
     */
    @Override
    public void start(ModelAdapter<T> adapter, UIAdapter<T> uiAdapter, boolean forceRefreshOnStart, Object broadcastGroup) {
        // The adapter must be a MetadataDrivenModelAdapter; any other type fails at this unchecked
        // cast's first use.
        this.modelAdapter = (MetadataDrivenModelAdapter<T>)adapter;
        this.uiAdapter = uiAdapter;
        this.forceRefreshOnStart = forceRefreshOnStart;



        // Rejects a missing or wrong group before anything is registered.
        if ( ( broadcastGroup==null ) || !( broadcastGroup instanceof BroadcastManager.BroadcastGroupAdapter) ) {
            throw new InvalidParameterException("wait BroadcastManager.BroadcastGroupAdapter object, but have : " + broadcastGroup);
        } else {
            broadcastGroupAdapter = (BroadcastManager.BroadcastGroupAdapter)broadcastGroup;
        }

        if (adapter != null) {
            LogFactory.get().i(logName, "start pooling controller - reseting metadata");

            // Clearing the metadata means the first title broadcast after start always triggers a
            // load.
            modelAdapter.setMetadata(null);
        } else {
            LogFactory.get().i(logName, "modelAdapter = null #2");
        }
        if ((getModel()!=null)&&forceRefreshOnStart) {
            getModel().setNeedRefresh(true);
        }
        // Both receivers are registered before the mode is chosen, so mode changes are heard even
        // while waiting for metadata.
        broadcastManager.getAndRegister(broadcastGroupAdapter, metadataEnabledReceiver, new IntentFilter(MediaPlayerService.METADATA_ENABLED));
        broadcastManager.getAndRegister(broadcastGroupAdapter, metadataReceiver, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
        oldValueHasMetadata = modelAdapter.hasMetadata();
        // Initial state comes from the adapter's flag, and the receiver above compares against it.
        oldValueHasPollTime = (oldValueHasMetadata) && (adapter.getPollingTime(getModel()) > 0);


        // Without metadata, timed polling takes over. With metadata there is no timer: loads come
        // only from title broadcasts or the delayed forced load.
        if (!modelAdapter.hasMetadata()) {
            LogFactory.get().i(logName, "start polling");
            super.start(adapter, uiAdapter, forceRefreshOnStart, broadcastGroup);
        } else {
            if (forceRefreshOnStart)   {
                new Timer("forceRefreshOnStart-" + logName).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LogFactory.get().i(logName, "load content on start");
                        loadContentAndUpdateUI(2);
                        // Clearing the flag stops setModel from marking later models for refresh.
                        MetaDataDrivenPollingController.this.forceRefreshOnStart = false;

                    }
                }, 500);
            }

            LogFactory.get().i(logName, "start with metadata");
        }
    }

    /**
     * (non-Javadoc)
     * In addition marks the new model as needing refresh while forceRefreshOnStart is set.
     * @see com.mirabex.tunekast3.polling.PollingController#setModel(MetadataDrivenModel)
     */
    @Override
    public void setModel(T value) {
        super.setModel(value);
        // While forceRefreshOnStart is set, every stored model is flagged for refresh until the
        // forced load clears it.
        if ((forceRefreshOnStart)&&(value != null)) {
            value.setNeedRefresh(true);
        }
    }

    /**
     * (non-Javadoc)
     * In addition unregister broadcast metadataEnabledReceiver and metadataReceiver
     * @see com.mirabex.tunekast3.polling.PollingController#finish()
     */
    @Override
    public void finish() {
        LogFactory.get().i(logName, "finish polling");
        // unregisterIfExist is used because the receivers may not be registered.
        broadcastManager.unregisterIfExist(broadcastGroupAdapter, metadataEnabledReceiver);
        broadcastManager.unregisterIfExist(broadcastGroupAdapter, metadataReceiver);
        if ((modelAdapter != null) && modelAdapter.hasMetadata()) {
            LogFactory.get().i(logName, "finish with metadata");
        }
        super.finish();
    }

    protected void onReceiveMetadata(Context c, Intent intent){
       int typeIntent = intent.getIntExtra("CurrentMasterIntentType",CurrentMasterFactory.INTENT_DEFAULT);
        if (typeIntent == CurrentMasterFactory.INTENT_DEFAULT) {
            // A null title is treated as empty, so broadcasts without a title still compare
            // normally.
            String newMetadata = intent.getStringExtra(MediaPlayerService.METADATA);
            if (newMetadata == null)
                newMetadata = "";
            LogFactory.get().i(logName, "newMetadata = " + newMetadata + " currentMetadata = " + (modelAdapter == null ? "<modelAdapter = null>" : modelAdapter.getMetadata() == null ? "<null>" : modelAdapter.getMetadata()));
            // After a reset to null, any incoming title, even an empty one, differs and triggers a
            // load.
            if (!newMetadata.equals(modelAdapter.getMetadata())) {
                LogFactory.get().i(logName, "Receive new metadata : load content and update UI");
                modelAdapter.setMetadata(newMetadata);
                loadContentAndUpdateUI(REASON_METADATA);
            }
        } else
        {
            LogFactory.get().i(logName, "Metadata receiver, receive message, type = " +  typeIntent + " intent: " + intent );
        }
    }

    /**
     * Loads content and updates the UI immediately.
     */
    public void refresh() {
        // Uses the metadata reason, so the adapter and UI treat a manual refresh like a title
        // change.
        loadContentAndUpdateUI(REASON_METADATA);
    }

}
