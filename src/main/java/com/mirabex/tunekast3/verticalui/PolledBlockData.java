/*
 * Connects a block to a PollingController. The constructor picks the controller kind, names it for
 * logging, injects its members and builds two adapters. The model adapter gives the controller the
 * page item's poll period and url, hands loading to the subclass, and keeps the metadata state in
 * fields of this object. The UI adapter posts each update to the factory's handler, marks the
 * block ready and refreshes the list. startPolling is then called to begin polling.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import roboguice.RoboGuice;

/**
 * Block data whose model is polled from the page item's poll url every layout poll seconds:
 * STATE_LOAD_DATA once polling starts, STATE_READY once a model is shown. A metadata-driven block
 * also reloads when the stream's title changes.
 */
public abstract class PolledBlockData<T extends MetadataDrivenModel> extends VereticalUiBlockData {

    private String metadata = "";
    private boolean hasMetadata = false;

    public PolledBlockData(BlockItemController controller, PageMasterItem pageItem, boolean metadataDriven) {
        super(controller, pageItem);
        // pollingController, modelAdapter and uiAdapter are inherited fields, filled here before
        // startPolling uses them.
        pollingController = metadataDriven ? new MetaDataDrivenPollingController<T>() : new PollingController<T>();
        pollingController.setLogName(getClass().getSimpleName() + "-" + pageItem.getLayoutContent());
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        modelAdapter = createModelAdapter();
        uiAdapter = createUiAdapter();
    }

    /**
     * Loads the block's model from url; the callback may be called on any thread.
     */
    protected abstract void load(String url, DataCallback<T> callback);

    public void startPolling() {
        // State moves forward only from STATE_NOT_INITIALIZED. A block that is already ready keeps
        // STATE_READY when polling starts again.
        if (state == STATE_NOT_INITIALIZED) {
            state = STATE_LOAD_DATA;
        }
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
    }

    private MetadataDrivenModelAdapter<T> createModelAdapter() {
        return new MetadataDrivenModelAdapter<T>() {
            @Override
            public int getPollingTime(T value) {
                // The layout poll is in seconds. Example: 30 becomes 30000 ms.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(T value) {
                // The current value is ignored, so every poll uses the page item's url.
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String url, int reason, DataCallback<T> callback) {
                // The reason is dropped, so subclasses see only the url and the callback.
                PolledBlockData.this.load(url, callback);
            }

            @Override
            public boolean isUpdated(T oldValue, T newValue) {
                // A null result, or one equal to the model already held, counts as no update.
                return newValue != null && !newValue.equals(oldValue);
            }

            @Override
            public void loadAdditionalContent(T value, int reason, Runnable callback) {
                // This block loads no additional content, so the callback runs at once.
                callback.run();
            }

            @Override
            public void setMetadata(String value) {
                // The metadata and its flag live on this block data, so every poll of the same
                // block reads the same values.
                metadata = value;
            }

            @Override
            public String getMetadata() {
                return metadata;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean value) {
                hasMetadata = value;
            }
        };
    }

    private UIAdapter<T> createUiAdapter() {
        return new UIAdapter<T>() {
            @Override
            public void updateUI(T value, final Runnable afterUpdate) {
                // The load callback may run on any thread, so the state change and the adapter
                // refresh are posted to the handler.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // afterUpdate runs even when the controller is null, so the polling
                        // controller is always told the update ended.
                        if (controller != null) {
                            state = STATE_READY;
                            controller.getFactory().notifyAdapterDataChanged();
                        }
                        afterUpdate.run();
                    }
                });
            }
        };
    }
}
