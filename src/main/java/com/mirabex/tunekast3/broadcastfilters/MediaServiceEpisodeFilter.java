/*
 * Handles native player callbacks for episode playback, forwarding each as a PODCAST_PLAYER UI
 * action and starting or cancelling the ping timer around play, pause and stop. It also runs a
 * hand-off through the episode info's preroll request value: a stop while the value is 4 sets it
 * to 5, saves the position and starts the episode with callEpisodePlay, and later stops and pauses
 * save the position only when the value is 5. Stop handling branches on the stop context, which
 * the base class labels User (0), End (1), Interrupt (2) and Error (3). Returning true marks an
 * event as handled by this filter.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.UiController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    /**
     * App context, used to start the ping timer.
     */
    private Context context;

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        this.context = audioServiceController.getAppContext();
    }

    @Override
    public boolean onBufferingNative() {
        // Buffering is handled only when isPlayingNotRadio() is false; otherwise false is returned
        // so it is not treated as handled here.
        if (!audioServiceController.isPlayingNotRadio()) {
            //do UI update
            updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.START_BUFFERING);

            return true;
        }

        return false;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        // do UI update
        updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.START_PLAY);

        GoogleAnalytics.startPingTimer(context);
        return true;
    }

    private boolean isPrerolPlay() {
        // True only when the current episode's preroll request is 4.
        return audioServiceController.getEpisodeInfo().getPrerollRequest() == 4;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        // The ping timer is cancelled and STOP sent for every stop context, including 4, 5 and any
        // value the switch does not list.
        GoogleAnalytics.cancelPingTimer();

        updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);

        audioServiceController.log("Stop episode");
        // End (1) and Error (3) may chain playback, User (0) only resets or clears, and 2, 4 and 5
        // only save the position.
        switch (stopContext) {
            case 1:
            case 3:
                if (isPrerolPlay()) {
                    // Setting 5 before callEpisodePlay sends the next stop or pause of the started
                    // episode down the non-4 paths, where saving depends on 5.
                    audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                    audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                    audioServiceController.saveLastEpisodePosition(positionMs);
                    updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP);
                    updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO);
                    audioServiceController.callEpisodePlay();
                } else {
                    // an episode played to its end starts from the beginning next time
                    if (stopContext == 1) {
                        audioServiceController.saveLastEpisodePosition(0);
                    }
                    // With request 5 or 0 the episode audio URL is cleared, and runNextPlay runs
                    // only when the stream-interrupt flag is set; the radio filter sets that flag
                    // on an Interrupt stop and clears it on every radio start.
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                            || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                        // continue only if interrupted
                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay();
                        } else {
                            audioServiceController.log("Stop episode: and call next play");
                        }
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            case 0:
                if (isPrerolPlay()) {
                    // A User stop while the request is 4 resets it to 0, so no episode play is
                    // chained.
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                            || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                        // continue only if interrupted
                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay();
                        } else {
                            audioServiceController.log("Stop episode: and call next play");
                        }
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            case 2:
            case 4:
            case 5:
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    audioServiceController.log("Stop episode: stop context = " + stopContext);
                    // With both ids present, the position is saved when the same episode has
                    // request 5, or when a changed episode's previous info had request 5; if
                    // either id is empty, nothing is saved.
                    String episodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
                    String prevEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
                    if (!TextUtils.isEmpty(episodeId)
                            && !TextUtils.isEmpty(prevEpisodeId)) {
                        if (episodeId.equalsIgnoreCase(prevEpisodeId)) {
                            audioServiceController.log("Stop episode: episode was interupted stop context = " + stopContext);
                            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                                audioServiceController.saveLastEpisodePosition(positionMs);
                            }
                        } else {
                            audioServiceController.log("Stop episode: episode was changed stop context = " + stopContext);
                            if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                                audioServiceController.saveLastEpisodePosition(positionMs);
                            }
                        }
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int positionMs) {
        GoogleAnalytics.cancelPingTimer();
        // Request 4 is reset to 0 and request 5 saves the position; any other value only logs and
        // updates the UI. Case 5 is last, so it needs no break.
        switch (audioServiceController.getEpisodeInfo().getPrerollRequest()) {
            case 4:
                audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                break;
            case 5:
                audioServiceController.saveLastEpisodePosition(positionMs);
        }

        audioServiceController.log("Paused episode");

        updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.PAUSE);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");

        GoogleAnalytics.startPingTimer(context);
        updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.RESUME);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int bufferingPercents) {
        // Only while an episode is playing; e.g. 37 is sent as BUFFER_PERCENT = 37 with
        // PROGRESS_CHANGED.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle bufferingParams = new Bundle();
            bufferingParams.putInt(MediaPlayerService.BUFFER_PERCENT, bufferingPercents);
            updateUi(UiController.Category.PODCAST_PLAYER, UiController.Action.PROGRESS_CHANGED, bufferingParams);
            return true;
        }

        return false;
    }

    @Override
    public int getFilterContext() {
        // 1 identifies this filter; the radio filter returns 0 and the weather filter 6.
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }
}
