package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The voice intro played when an alarm goes off (filter context 7): its end hands over to the
 * alarm's listener, as complete when it played to the end and as an error otherwise.
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start alarm intro");
        updateUi(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        audioServiceController.log("Stop alarm intro, reason : " + stoppingContextToText(stopContext));
        // Only context 1 counts as complete; every other stop context, a user stop included, is
        // passed on as an error.
        audioServiceController.continueAlarmIntro(stopContext != 1);
        return true;
    }

    @Override
    public int getFilterContext() {
        return 7;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }
}
