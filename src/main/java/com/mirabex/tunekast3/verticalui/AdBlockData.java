/*
 * Holds one ad block's lines, its state and its polling of ad-cell models. The constructor wires a
 * polling controller to a model adapter, which fetches ad cells from the page item's poll URL, and
 * to a UI adapter, which posts state changes to the UI handler. The state goes from 0 (created) to
 * 1 (polling started) to 2 (model loaded). After each successful load, every cell's status is set
 * to AD_REFRESH so that the controller's next bind requests the ads again. Pausing, resuming and
 * resetting the polling act only in state 2.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class AdBlockData extends VereticalUiBlockData {

    /**
     * Per-cell status values stored in each line's int[] tag and switched on in
     * AdBlockController.updateUi.
     */
    public static final int AD_LOADING = 0;
    public static final int AD_LOAD_SUCCESS = 1;
    public static final int AD_LOAD_FAIL = 2;
    public static final int AD_NOT_REQUESTED = 3;
    public static final int AD_REFRESH = 4;



    /**
     * Passed as an extra argument to the polling controller when it is restarted or resumed.
     */
    public static final int POOL_STEP = 500;
    /**
     * Metadata handed over by the metadata-driven model adapter and returned to it unchanged.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public AdBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        pollingController = new PollingController<>();
        pollingController.setLogName("AdBlockPolling");
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        // State 0 makes updateUi skip these lines until startPolling or a load moves the state on.
        state = 0;
    }

    /**
     * Runs on the factory handler. Only in state 2 with a model present does it set every slot of
     * every line to AD_REFRESH; the adapter is refreshed either way.
     */
    private void markAllAsNotLoaded() {
        controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ((AdBlockController)controller).getLogger().i("Refresh ad cells");
                if (state == 2) {
                    AdCellMaster model = (AdCellMaster) pollingController.getModel();
                    if (model != null) {
                        synchronized (this) {
                            for (VerticalUiLine line : lines) {
                                int[] tag = (int[]) line.tag;
                                if (tag != null) {
                                    for (int i = 0; i < tag.length; i++) {
                                        tag[i] = AdBlockData.AD_REFRESH;
                                    }
                                }
                            }
                        }
                    }
                }
                controller.getFactory().notifyAdapterDataChanged();
            }
        });
    }

    private ModelAdapter<AdCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<AdCellMaster>() {
            @Override
            public int getPollingTime(AdCellMaster contentMaster) {
                ((AdBlockController)controller).getLogger().i("ad poll time2 = " + pageItem.getLayoutPoll() * 1000);
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(AdCellMaster contentMaster) {
                return pageItem.getLayoutPollUrl() ;
            }

            @Override
            public void load(String url, int pollingItemsCount, DataCallback<AdCellMaster> modelCallback) {

                ((AdBlockController)controller).getLogger().i("load ad model from : " + url);
                // The HTTP result is delivered through the factory handler, and timeouts and
                // errors are passed straight to the polling callback.
                controller.getFactory().
                        getMirabexHttpUtils().getAdItemsCells(url, controller.getFactory().getHandler(),
                        new DataCallback<AdCellMaster>() {

                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                modelCallback.onTimeout(e);
                            }

                            @Override
                            public void onReady(AdCellMaster cells) {
                                ((AdBlockController)controller).getLogger().i("load ad success");
                                // markAllAsNotLoaded only posts its work, and setState(2) runs
                                // first, so the posted check for state 2 passes even on the first
                                // load.
                                markAllAsNotLoaded();
                                setState(2);
                                modelCallback.onReady(cells);

                            }

                            @Override
                            public void onError(Exception e) {
                                modelCallback.onError(e);

                            }
                        });
            }

            @Override
            public void loadAdditionalContent(AdCellMaster contentMaster, int pagePosition, Runnable callback) {
                ((AdBlockController)controller).getLogger().i("Load additionl content");
                // Moves a block that never started polling straight to state 2 and leaves states 1
                // and 2 unchanged; the callback always runs.
                if (state == 0) {
                    state = 2;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metaData) {
                metadata = metaData;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                AdBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return metadata;
            }

            @Override
            public boolean isUpdated(AdCellMaster oldAdCellMaster, AdCellMaster akfLayoutPageApi) {
                // Every polled model is treated as changed, so each poll reaches updateUI.
                return true;
            }
        };
    }

    private UIAdapter<AdCellMaster> createUiAdapter() {
        return new UIAdapter<AdCellMaster>() {
            @Override
            public void updateUI(AdCellMaster contentMaster, Runnable afterUpdate) {
                // Posted to the handler, so the state change and the adapter refresh happen there,
                // and afterUpdate runs only after them.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        state = 2;
                        controller.getFactory().notifyAdapterDataChanged();
                        afterUpdate.run();
                    }
                });
            }
        };
    }

    /**
     * Moves the state from 0 to 1 only, so a block that already has a model stays in state 2 when
     * polling starts again.
     */
    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        if (state == 0){
            state = 1;
        }
    }

    /**
     * Only in state 2 is polling stopped and started again, this time with false in place of the
     * true passed by startPolling and resume.
     */
    public void resetAdPooling() {
        if (state == 2){
            LogFactory.get().i("Reset pooling");
            pollingController.finish();
            pollingController.start(modelAdapter, uiAdapter, false, POOL_STEP, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void resume() {
        // The lifecycle hooks act only once a model is loaded; in states 0 and 1 the polling
        // started by startPolling is neither stopped nor restarted here.
        if (state == 2) {
            pollingController.start(modelAdapter, uiAdapter, true, POOL_STEP, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void pause() {
        if (state == 2) {
            pollingController.finish();
        }
    }
}
