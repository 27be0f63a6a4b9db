/*
 * Drives the podcast player's single play/pause/stop control. It wires one click handler to three
 * stacked image views and picks which view is visible from the audio service's state. It starts
 * episodes through an optional pre-roll video interstitial and pre-roll audio. A click either
 * sends play, pause or stop to the audio controller when the service belongs to this player and a
 * current episode is set, or runs the pre-roll decision; in both cases it then refreshes the
 * notification player's text and image. The interstitial reports back through onAdStatusChanged,
 * which starts playback after a failure or a close and stores the pre-roll display time that
 * limits how often pre-rolls play.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Each of showPlayButton, showStopButton and showLoadButton sets the visibility of all three child
 * views, so callers never need to hide the other views first.
 */
public class PodcastPlayerPlayButton extends UiControl {

    /**
     * These views are looked up in setupView and stay null until it runs, so the show methods, the
     * animation helpers and listUsedViews depend on setupView having been called first.
     */
    private View playButtonView;
    private View loadButtonView;
    private View stopButtonView;
    /**
     * Parent of the three image views; the children are looked up inside this layout rather than
     * directly in root.
     */
    private ViewGroup buttonLayout;

    public PodcastPlayerPlayButton(UiController parent, int uiControlID) {
        super(parent, uiControlID);
    }

    /**
     * Binds the views, attaches the shared click handler and sets the starting view from the audio
     * service state. State 1 uses showPlayButton and 2 uses showLoadButton. Any other value, or a
     * service not owned by this player's current episode, uses showStopButton.
     */
    @Override
    public void setupView(UiCalculations uiCalculations, View root) {
        super.setupView(uiCalculations, root);
        buttonLayout = (ViewGroup) root.findViewById(R.id.player_play_button_layout);
        playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
        stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
        loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);

        // One listener serves all three views, so the action depends only on the audio service
        // state at click time, not on which view was tapped.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw service state is only acted on when the service context is this player's
                // and the player holds a current episode; otherwise a fresh start through the
                // pre-roll logic is made.
                if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                                && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()) {

                    // States 0 and 3 start playback and log a Podcast_Play analytics event, 1
                    // pauses and 2 stops; any other value does nothing here, although the
                    // notification below is still refreshed.
                    switch (player.getAudioController().getRawAudioServiceState()) {
                        case 0:
                        case 3:
                            ((PodcastPlayer) player).getAnalyticsHelper().event("Podcast_Play");
                            player.getAudioController().playEpisode(false);
                            break;
                        case 1:
                            player.getAudioController().pauseEpisode();
                            break;
                        case 2:
                            player.getAudioController().stopEpisode();
                            break;
                        default:
                            break;
                    }
                } else {
                    // The called method stops any audio already playing before it decides about
                    // pre-rolls.
                    checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }

                // The notification is refreshed after every click, whichever branch ran above, so
                // it follows the player's current download item.
                final DownloadItem downloadItem = ((PodcastPlayer)player).getDownloadItem();
                if (downloadItem != null) {
                    // The id is registered before the text and image updates, and all three calls
                    // pass the download item's id together with the value 1.
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), downloadItem.getId());

                    final String textNotification = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(
                            downloadItem.getEpisode().getEpisodeTitle(),
                            downloadItem.getEpisode().getEpisodeDescription());

                    NotificationPlayer.updateNotificationText(
                            player.getAppContext(), textNotification, downloadItem.getId(), 1);

                    NotificationPlayer.updateNotificationImage(player.getAppContext(),
                            downloadItem.getPodcastImgUrl(), downloadItem.getPodcastImgMd5(), downloadItem.getId(), 1
                    );
                } else {
                    // Without a download item, the notification is reset with an empty id, empty
                    // texts and null image URL and checksum.
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), "");
                    NotificationPlayer.updateNotificationText(
                            player.getAppContext(), "","", 1);

                    NotificationPlayer.updateNotificationImage(player.getAppContext(),
                            null, null, "", 1
                    );
                }
            }
        };
        playButtonView.setOnClickListener(onClickListener);
        stopButtonView.setOnClickListener(onClickListener);
        loadButtonView.setOnClickListener(onClickListener);

        if (
                player.isMyContext(player.getAudioController().getRawAudioServiceContext())
                        && ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer()
                ) {
            // The state is read once and compared against both values, so both checks see the same
            // reading.
            final int audioServiceState = player.getAudioController().getRawAudioServiceState();
            if (audioServiceState == 1) {
                showPlayButton();
            } else if (audioServiceState == 2) {
                showLoadButton();
            } else {
                showStopButton();
            }
        } else {
            showStopButton();
        }
    }

    //check, it's time to show pre-rolls
    private boolean isItTimeToPlayPreRollVideoAudioBeforeEpisode() {
        // Compares the current wall-clock time with the stored time of the last displayed
        // pre-roll. That stored value is written only in onAdStatusChanged on status 5.
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        final long now_time = Calendar.getInstance().getTimeInMillis();
        final long last_play_time = (Long) podcastPlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().get();
        // The interval is kept in seconds and turned into milliseconds here; the 1000L literal
        // makes the product a long. Example: an interval of 300 gives 300000 ms. With the last
        // play at 1000000 and now at 1200000, the gap is 200000, so the method returns false.
        final long pre_roll_play_interval = podcastPlayer.getPreRollVideoInterval() * 1000L;

        //never played, clock moved back, or interval elapsed
        return last_play_time <= 0 || (now_time < last_play_time)
                || (now_time - last_play_time >= pre_roll_play_interval);
    }

    //check state and start music episode
    public void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
        // With state 0 or 1 and video parameters present, the interstitial is requested only once
        // the interval has elapsed. With no video parameters, the pre-roll URL is used once the
        // interval has elapsed. Otherwise the episode plays without a pre-roll. Any other state
        // goes to defaultPlayNoStates.
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        // Stopping other audio first keeps the episode or the ad from overlapping whatever was
        // already playing.
        podcastPlayer.getAudioController().stopAnyAudio();
        //state 0 is BOTH, state 1 is ONE
        final boolean bothOrOnePreRolls = (podcastPlayer.getPreRollAudioVideoState() == 0
                || podcastPlayer.getPreRollAudioVideoState() == 1);

        //Video and(or) audio pre roll
        if (bothOrOnePreRolls) {
            if (podcastPlayer.getPreRollVideoParameters() != null) {
                //check , it's need or not, need to show pre roll video
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    //change button to loading
                    showLoadButton();
                    // The loading view stays until an ad status leads to playback or a message
                    // from the controller changes it. The anonymous listener forwards every status
                    // to onAdStatusChanged and hands its result back to the interstitial
                    // controller.
                    podcastPlayer.getInterstitialController().createInterstitial(
                            "episode",
                            podcastPlayer.getEpisodeActivity(),
                            podcastPlayer.getPreRollVideoParameters().mapParameters(),
                            podcastPlayer.getPreRollVideoParameters().getPartnerId(),
                            podcastPlayer.getPreRollVideoParameters().getSiteId(),
                            new AdStatusListener() {
                                @Override
                                public int onStatusChanged(int status, Object... data) {
                                    return onAdStatusChanged(status, data);
                                }
                            });
                } else {
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, but it is not time for pre roll video or audio - play without of pre rolls.");
                    // When the interval has not elapsed, neither video nor audio pre-roll is used,
                    // even in state 0.
                    playEpisodeWithoutPreRollAudio();
                }
            } else {
                //try to play Pre Roll Audio
                if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">. No parameters for pre roll video - try to play pre roll audio.");
                    playEpisodeWithPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and there is no Video Parameters and is not time for pre roll audio - use play without of pre rolls");
                    playEpisodeWithoutPreRollAudio();
                }
            }
        } else {
            LogFactory.get().i(PodcastPlayer.class,
                    "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, state is not ONE or BOTH - use default play without of states");
            defaultPlayNoStates();
        }
    }

    /**
     * Plays the download item with the player's pre-roll URL. This is the same call as
     * playEpisodeWithPreRollAudio, so states other than 0 and 1 still pass whatever pre-roll URL
     * the player supplies.
     */
    private void defaultPlayNoStates() {
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(),
                podcastPlayer.getPrerollUrl(),
                1, false);
    }

    private void playEpisodeWithPreRollAudio() {
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(),
                podcastPlayer.getPrerollUrl(),
                1, false);
    }

    /**
     * Passing null as the pre-roll URL is the only difference from the two methods above.
     */
    private void playEpisodeWithoutPreRollAudio() {
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(),
                null,
                1, false);
    }

    //callback when ad status was received
    private int onAdStatusChanged(int status, Object[] data) {
        String adStatusText = Status.print(status);
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        // Returns 101 only for status 1 and 100 for every other status. Statuses 2 and 4 fall back
        // to playing with the pre-roll URL so a failed ad still leads to playback. Status 5
        // records the display time, and 6 continues the start that the ad came before.
        switch (status) {
            case 1: //ad received
            {
                LogFactory.get().i(PodcastPlayer.class, adStatusText + ": Video Interstitial (PodcastPlayer) received, display");
            }

            return 101;

            case 2: //ad failed to load
            {
                LogFactory.get().i(PodcastPlayer.class, "Fail to receive Video Interstitial (PodcastPlayer)");
                // After a load failure, the episode is stopped first only when the audio
                // controller reports an episode or podcast context; playback then starts with the
                // pre-roll URL.
                if (podcastPlayer.getAudioController().isEpisodeOrPodcastApp()) {
                    podcastPlayer.getAudioController().stopEpisode();
                }
                podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(),
                        podcastPlayer.getPrerollUrl(),
                        1, false);
            }
            break;

            case 4: //ad failed to show
                LogFactory.get().i(PodcastPlayer.class, adStatusText + ": Fail to show Video Interstitial for (PodcastPlayer)");
                podcastPlayer.getAudioController().playDownloadItem(podcastPlayer.getDownloadItem(),
                        podcastPlayer.getPrerollUrl(),
                        1, false);
                break;

            case 5: //ad displayed
                LogFactory.get().i(PodcastPlayer.class, adStatusText + ": Video Interstitial displayed for : (PodcastPlayer)");
                // The timestamp is stored when the ad is displayed, not when it closes, so the
                // next interval is measured from display.
                podcastPlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().set(Calendar.getInstance().getTimeInMillis());
                break;

            case 6: //ad closed
                LogFactory.get().i(PodcastPlayer.class, "Video Interstitial closed for (PodcastPlayer)");
                //if we played before video and audio add then - start episode after Ad
                if (podcastPlayer.getPreRollAudioVideoState() == 0) {
                    // State 0 continues with the pre-roll audio after the video, state 1 plays the
                    // episode without pre-roll audio, and any other state uses the default call.
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - try to start Pre Roll audio");
                    //if video is over - try to start Pre Roll audio
                    playEpisodeWithPreRollAudio();
                } else if (podcastPlayer.getPreRollAudioVideoState() == 1) {
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, and ad video complete - start episode without Pre Roll audio");
                    //if video complete - then play episode without pre roll audio
                    playEpisodeWithoutPreRollAudio();
                } else {
                    LogFactory.get().i(PodcastPlayer.class,
                            "PreRollVideo. State is : <" + PodcastEpisode.stateName(podcastPlayer.getPreRollAudioVideoState()) + ">, not BOTH or ONE - use default play audio");
                    defaultPlayNoStates();
                }
                break;

            default:
                LogFactory.get().i(PodcastPlayer.class, adStatusText + ": Video Interstitial (PodcastPlayer), status does not processed");
                break;
        }

        return 100;
    }

    /**
     * Used on START_PLAY and RESUME and for service state 1. It makes the stop image visible,
     * hides the play and load images and stops the spinner.
     */
    public void showPlayButton() {
        stopLoadingAnimation();
        stopButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        playButtonView.setVisibility(View.GONE);
        fadeOutInView(playButtonView);
    }

    /**
     * Used on PAUSE and STOP, and for every starting state other than 1 and 2. It makes the play
     * image visible and stops the spinner.
     */
    public void showStopButton() {
        stopLoadingAnimation();
        playButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        fadeOutInView(stopButtonView);
    }

    /**
     * Shows the load image and starts its rotation. startLoadingAnimation skips the start when an
     * animation is already set, so repeated buffering messages do not restart the spin.
     */
    public void showLoadButton() {
        playButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        loadButtonView.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        fadeOutInView(loadButtonView);
    }

    @Override
    public void onMessage(int senderUiControlID, int messageID, Bundle parameters) {
        final PodcastPlayer podcastPlayer = (PodcastPlayer) player;
        switch (messageID) {
            case UiController.Action.START_PLAY:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    showPlayButton();
                }
                break;

            case UiController.Action.PAUSE:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    showStopButton();
                }
                break;

            case UiController.Action.RESUME:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    showPlayButton();
                }
                break;

            case UiController.Action.STOP:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    showStopButton();
                }
                break;

            case UiController.Action.START_BUFFERING:
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                    showLoadButton();
                }
                break;
        }
    }

    //region Used views
    @Override
    public HashMap<String, View> listUsedViews() {
        // Maps a label to each view this control uses; the values are null if setupView has not
        // run yet.
        HashMap<String, View> result = new HashMap<String, View>();
        result.put("Root layout", buttonLayout);
        result.put("Play button", playButtonView);
        result.put("Load button", loadButtonView);
        result.put("Stop button", stopButtonView);
        return result;
    }
    //endregion

    //region Animation
    private void startLoadingAnimation() {
        // Checking for an existing animation keeps a running spin from jumping back to its start.
        if (loadButtonView.getAnimation() == null) {
            loadButtonView.startAnimation(getRotationAnimation(2000));
        }
    }

    private void stopLoadingAnimation() {
        // Clearing only when an animation is set makes repeated calls from showPlayButton and
        // showStopButton harmless.
        if (loadButtonView.getAnimation() != null) {
            loadButtonView.clearAnimation();
        }
    }

    private Animation getRotationAnimation(int duration) {
        // Rotates from 360 to 0 degrees around the view's centre, so the spin runs
        // counter-clockwise. With a duration of 2000, one turn takes two seconds and repeats until
        // stopLoadingAnimation clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(
                360, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    private void fadeOutInView(View v) {
    }
    //endregion

    @Override
    public String getName() {
        return "Play-Pause control";
    }

}
