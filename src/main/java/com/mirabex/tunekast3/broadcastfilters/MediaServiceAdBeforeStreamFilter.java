package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The audio ad played before the live stream (filter context 2). When it ends the request time is
 * saved (so the next ad waits its interval) and the start sequence goes on to the stream; a failed
 * ad is skipped; a user stop ends the sequence.
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start audio ad before stream");
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        audioServiceController.log("Stop audio ad before stream, reason : " + stoppingContextToText(stopContext));
        // Only context 1 records the current time for the next ad's interval; context 3 goes on
        // without a time, and every other context ends the sequence and shows a stop.
        switch (stopContext) {
            case 1:
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true, true);
                break;
            case 3:
                audioServiceController.onPreRollAudioFinished(-1, false, true, false);
                break;
            default:
                audioServiceController.onPreRollAudioFinished(-1, false, false, false);
                updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
                break;
        }
        return true;
    }

    @Override
    public int getFilterContext() {
        return 2;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }
}
