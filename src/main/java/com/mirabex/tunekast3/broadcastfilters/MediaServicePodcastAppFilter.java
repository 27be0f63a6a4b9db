/*
 * Handles the native player's events for the podcast app player: each event is passed on to the
 * PODCAST_APP_PLAYER part of the UI, and while audio plays an analytics ping timer and a
 * position-store timer run. When the episode info's preroll request is 4, the audio playing is
 * treated as a pre-roll. Such a pre-roll that ends or fails sets the request to 5 and calls
 * callEpisodePlay. A regular episode that ends normally asks the controller for the next episode
 * and plays it. Any other stop shows STOP or ERROR.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The podcast player of a podcast station (filter context 9, UI target 25): the episode position
 * is stored while it plays, a pre-roll hands over to its episode, and when an episode ends the next
 * one of the list plays.
 */
public class MediaServicePodcastAppFilter extends MediaServiceFilter {

    /**
     * The application context from the controller, used by the ping timer and to save the last
     * played podcast.
     */
    private Context context;

    public MediaServicePodcastAppFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        this.context = audioServiceController.getAppContext();
    }

    /**
     * Reads the shared episode info on each call, so a request changed by the controller or by
     * this class is seen at once.
     */
    private boolean isPrerolPlay() {
        return audioServiceController.getEpisodeInfo().getPrerollRequest() == 4;
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start podcast app audio");
        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_PLAY);
        audioServiceController.startStorePodacstAppPositionTimer();
        GoogleAnalytics.startPingTimer(context);
        return true;
    }

    /**
     * Pausing a pre-roll resets its request to 0 and stores no position; pausing an episode stores
     * the current position.
     */
    @Override
    public boolean onPauseNative(int positionMs) {
        GoogleAnalytics.cancelPingTimer();
        if (isPrerolPlay()) {
            audioServiceController.getEpisodeInfo().setPrerollRequest(0);
        } else {
            audioServiceController.storePodcastAppCurrentPosition(true);
        }
        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.PAUSE);
        return true;
    }

    /**
     * Starts the ping timer and the position timer again, since pause cancelled the ping timer.
     */
    @Override
    public boolean onResumeNative() {
        GoogleAnalytics.startPingTimer(context);
        audioServiceController.startStorePodacstAppPositionTimer();
        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.RESUME);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int bufferingPercents) {
        // The percentage travels to the UI in a Bundle under MediaPlayerService.BUFFER_PERCENT.
        Bundle bufferingParams = new Bundle();
        bufferingParams.putInt(MediaPlayerService.BUFFER_PERCENT, bufferingPercents);
        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.PROGRESS_CHANGED, bufferingParams);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int positionMs) {
        // Both timers stop first, whatever the stop reason.
        GoogleAnalytics.cancelPingTimer();
        audioServiceController.stopStorePodacstAppPositionTimer();
        audioServiceController.log("Stop podcast app audio, reason : " + stoppingContextToText(stopContext));
        // For example, stopContext 3 with request 4 takes this branch and sets 5, while
        // stopContext 3 with request 0 falls to the last branch and shows ERROR.
        if ((stopContext == 1 || stopContext == 3) && isPrerolPlay()) {
            audioServiceController.getEpisodeInfo().setPrerollRequest(5);
            updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO);
            audioServiceController.callEpisodePlay();
        } else if (stopContext == 1) {
            audioServiceController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    // A null nextEpisode means the list has no next episode, so the player shows
                    // STOP.
                    if (getParam().nextEpisode != null) {
                        NotificationPlayer.saveLastPlayerPodcast(context, getParam().nextEpisode);
                        // The episode is saved as the last player podcast before it is played with
                        // filter context 9, the same context this filter returns.
                        audioServiceController.playDownloadItem(getParam().nextEpisode, null, 9, false);
                    } else {
                        updateUi(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.STOP);
                    }
                }
            }, true);
        } else {
            // Any other stop, such as stopContext 2 during a pre-roll, drops the pre-roll request
            // so that the next play does not treat the episode as a pre-roll.
            if (isPrerolPlay()) {
                audioServiceController.getEpisodeInfo().setPrerollRequest(0);
            }
            updateUi(UiController.Category.PODCAST_APP_PLAYER, stopContext == 3 ? UiController.Action.ERROR : UiController.Action.STOP);
        }
        return true;
    }

    @Override
    public int getFilterContext() {
        return 9;
    }

    @Override
    public String getName() {
        return "PodcastAppFilter";
    }
}
