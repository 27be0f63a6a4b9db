package com.mirabex.tunekast3.broadcastfilters;

import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.TrafficHelper;

/**
 * Traffic reports (filter context 8, UI target 50). In "play all" the next report follows when one
 * ends or fails; when the last one is over, or the reports were interrupted, the audio that played
 * before comes back. A report interrupted by another report only hands over. A user stop only ends
 * the traffic audio.
 */
public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {

    /** The report whose audio the service took up last. */
    private String playingTrafficId;

    public MediaServiceTrafficAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public boolean onBufferingNative() {
        // The id is taken at buffering because, by the time this audio stops, the helper's current
        // id may already name a newer report.
        playingTrafficId = audioServiceController.getTrafficHelper().getCurrentTrafficId();
        updateUi(UiController.Category.TRAFFIC, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start traffic audio");
        updateUi(UiController.Category.TRAFFIC, UiController.Action.START_PLAY);
        return true;
    }

    @Override
    public boolean onPauseNative(int positionMs) {
        updateUi(UiController.Category.TRAFFIC, UiController.Action.PAUSE);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        updateUi(UiController.Category.TRAFFIC, UiController.Action.RESUME);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        audioServiceController.log("Stop traffic audio, reason : " + stoppingContextToText(stopContext));
        TrafficHelper trafficHelper = audioServiceController.getTrafficHelper();
        switch (stopContext) {
            case 1:
            case 3: {
                // A failed report also moves on to the next one, so one bad report does not end a
                // play-all run. Outside play all there is never a next report.
                TrafficItem next = trafficHelper.isPlayAll() ? trafficHelper.getNextPlayAllItem() : null;
                if (next != null) {
                    audioServiceController.playTraffic(true, next.getId(), next.getAudioUrl());
                } else {
                    updateUi(UiController.Category.TRAFFIC, stopContext == 3 ? UiController.Action.ERROR : UiController.Action.STOP);
                    trafficHelper.onAudioStopped();
                }
            }
            break;
            case 2:
                // A stop counts only if the helper still names the report this audio started with.
                // If another report took over, its own events drive the UI, and onAudioStopped
                // must not run. TextUtils.equals treats two nulls as equal.
                if (!TextUtils.equals(playingTrafficId, trafficHelper.getCurrentTrafficId())) {
                    break;
                }
                updateUi(UiController.Category.TRAFFIC, UiController.Action.STOP);
                trafficHelper.onAudioStopped();
                break;
            default:
                // Any other context clears play all, the current id and the service state.
                // onAudioStopped is not called here.
                trafficHelper.setPlayAll(false);
                trafficHelper.setCurrentTrafficId(null);
                trafficHelper.setServiceState(null);
                updateUi(UiController.Category.TRAFFIC, UiController.Action.STOP);
                break;
        }
        return true;
    }

    @Override
    public int getFilterContext() {
        return 8;
    }

    @Override
    public String getName() {
        return "TrafficAudioFilter";
    }
}
