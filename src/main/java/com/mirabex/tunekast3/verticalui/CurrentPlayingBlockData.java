/*
 * Holds the model state for one current-playing block and pushes refreshes to the list. prepare
 * moves state from 0 to 2 once, reads the station type and subscribes to one change source: the
 * current-playing manager for type 0, or the podcast player's episode-changed listener for type 3.
 * Each change calls notifyUpdate, which posts a refresh to the handler that rebinds this block's
 * lines or the whole adapter. clear removes the subscription, drops its references and returns
 * state to 0. The state and controller checks in the posted runnables turn any that run after
 * clear into no-ops.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CurrentPlayingBlockData extends VereticalUiBlockData
{
    private NewRadioPlayer podcastAppPlayer;
    private SliderMasterItem lastSelectedSlider = null;
    private boolean topSliderReady = false;
    private int stationType;

    public CurrentPlayingBlockData(BlockItemController controller, PageMasterItem pageItem)
    {
        super(controller, pageItem);
        // State 0 means not prepared; the controller's updateUi draws nothing in this state.
        state = 0;
    }

    public void prepare()
    {
        if (state == 0)
        {
            // State is set to 2 before subscribing, so the runnables posted below pass their state
            // check.
            state = 2;

            // The station type is read once here, and clear later uses it to decide which listener
            // to remove.
            this.stationType = controller.getFactory().getMainActivity().getStationProfile().getStationType();
            if (stationType == 0) {
                controller.getFactory().getMainActivity().getCurrentPlayingManager().registerListener(updateCurrentMasterRunnable);
            } else if (stationType == 3) {
                // the podcast player (id 25) is looked up on the handler thread
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The lookup is skipped if clear ran between the post and its execution.
                        if (controller == null || state != 2)
                            return;
                        podcastAppPlayer =
                                (NewRadioPlayer) controller.getFactory().getMainActivity().getUiManager().playerOfClass(
                                        UiController.Category.PODCAST_APP_PLAYER, NewRadioPlayer.class);
                        podcastAppPlayer.registerEpisodeChangedListener(sliderListener);
                    }
                });
            }

            LogFactory.get().i(CurrentPlayingBlockData.class, "initialized");

            notifyUpdate();
        }
    }

    /**
     * When the episode changes, it is converted into a slider item, stored in this data's own
     * field, and a refresh is posted.
     */
    private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>()
    {
        @Override
        public void run()
        {
            lastSelectedSlider = AudioServiceController.downloadsItemToSliderItem(getParam());
            notifyUpdate();
        }
    };

    /**
     * The CurrentMaster parameter is not read; the controller fetches the last loaded master
     * itself when it redraws.
     */
    private RunnableWithParams<CurrentMaster> updateCurrentMasterRunnable = new RunnableWithParams<CurrentMaster>()
    {
        @Override
        public void run()
        {
            notifyUpdate();
        }
    };

    private SliderMasterItem getCurrentSliderMasterItem()
    {
        if (podcastAppPlayer != null) {
            if (lastSelectedSlider == null) {
                DownloadItem item = controller.getFactory().getMainActivity().getAudioServiceController().getCurrentEpisode();
                if (item != null) {
                    return NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(), item.getId());
                }
                return null;
            } else {
                return lastSelectedSlider;
            }
        }
        return null;
    }

    public void notifyUpdate()
    {
        LogFactory.get().i(CurrentPlayingBlockData.class, "model updated");
        // The refresh always runs on the handler, whichever thread reported the change.
        controller.getFactory().getHandler().post(new Runnable()
        {
            public void run()
            {
                if (controller == null || state != 2)
                    return;
                state = 2;
                // If the first line is bound to a view holder, only this block's range is
                // refreshed; for example, a first line at position 4 with 1 line notifies position
                // 4 alone. Otherwise the positions are not known and the whole adapter is
                // refreshed.
                if (lines.size() > 0 && lines.get(0).getViewHolder() != null)
                {
                    controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                } else
                {
                    controller.getFactory().notifyAdapterDataChanged();
                }
            }
        });
    }

    public int getStationType() {
        return stationType;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public void clear()
    {
        // clear only acts in state 2, so a second call, or a call before prepare, does nothing.
        if (state == 2)
        {
            state = 0;

            lastSelectedSlider = null;

            // Unsubscribes from the same source that prepare chose, based on the station type
            // stored then.
            if (stationType == 0) {
                if (controller.getFactory().getMainActivity().getCurrentPlayingManager() != null)
                    controller.getFactory().getMainActivity().getCurrentPlayingManager().unregisterListener(updateCurrentMasterRunnable);
            } else if (podcastAppPlayer != null) {
                podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
                podcastAppPlayer = null;
            }

            stationType = 0;
            pageItem = null;
            lines.clear();
            // After this, controller is null, so a notifyUpdate already posted to the handler
            // skips its refresh when it runs.
            controller = null;

            modelAdapter = null;
            uiAdapter = null;
        }
    }


}
