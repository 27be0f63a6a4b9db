/*
 * Handles radio stream (Clib) callbacks, mirroring them as RADIO_PLAYER UI actions and keeping
 * analytics events, the ping timer and nielsenHelper's play and stop in step. It also owns the
 * stream-interrupt flag on the audio controller: every radio start clears it and a stop with
 * context 2 sets it, and the episode filter reads it when deciding whether to run the next play.
 * setNielsenHelper must be called before any buffering, start or stop callback, since those use
 * the helper.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.axhive.logging.LogFactory;

/**
 * Responsible for radio play events
 */

public class MediaServiceRadioFilter extends MediaServiceFilter {

    private NielsenHelper nielsenHelper;
    private Context context;

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);

        this.context = audioServiceController.getAppContext();
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    public boolean onBufferingClib() {
        // update UI
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);

        // stop nielsen
        nielsenHelper.stop();

        return true;
    }

    @Override
    public boolean onStreamBuffering(int bufferingPercents) {
        // A negative percent sends PROGRESS_CHANGED with null extras; a receiver that reads
        // BUFFER_PERCENT with default 0, as StreamMediaItemController does, sees 0.
        Bundle bufferingParams = bufferingPercents >= 0 ? new Bundle() : null;
        if (bufferingParams != null) {
            bufferingParams.putInt(MediaPlayerService.BUFFER_PERCENT, bufferingPercents);
        }

        // update UI
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.PROGRESS_CHANGED, bufferingParams);

        return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");

        GoogleAnalytics.startPingTimer(context);

        // do UI update
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY);

        nielsenHelper.play();

        return true;
    }

    @Override
    public boolean onStopClib(int stopContext) {

        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        // if stopping context is interrupt
        if (stopContext == 2) {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }

        // The start sequence is reset on every stop, whatever its context.
        audioServiceController.resetStartSequence();

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        GoogleAnalytics.cancelPingTimer();
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP);
        nielsenHelper.stop();

        return true;
    }

    @Override
    public int getFilterContext() {
        return 0;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }
}
