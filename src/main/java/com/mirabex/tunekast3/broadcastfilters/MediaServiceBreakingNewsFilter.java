package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * Breaking news items played before the live stream (filter context 4). When an item ends (or
 * fails) the next one plays; after the last one the audio controller saves the request time and
 * goes on with the start sequence. A user stop ends the news and the sequence.
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start breaking news item");
        audioServiceController.setBreakingNewsPlaying(true);
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        audioServiceController.log("Stop breaking news item, reason : " + stoppingContextToText(stopContext));
        // Contexts 1 and 3 ask the controller for the next item. The class comment places saving
        // the request time after the last item, so that happens inside playBreakingNews and not in
        // this filter.
        switch (stopContext) {
            case 1:
            case 3:
                audioServiceController.playBreakingNews();
                break;
            default:
                // Any other stop ends the news and the start sequence. The time passed is
                // SystemClock.elapsedRealtime(), the clock StateController compares its request
                // times with, so a wall-clock value here would break the interval check.
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
                updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
                break;
        }
        return true;
    }

    @Override
    public int getFilterContext() {
        return 4;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }
}
