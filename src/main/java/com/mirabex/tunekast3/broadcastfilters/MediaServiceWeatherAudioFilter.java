/*
 * Handles native player events while a sequence of weather audio items plays, advancing the shared
 * WeatherState through next(n) and reporting WEATHER UI actions. On a stop it branches on the
 * context: after End (1) or Error (3) the next item plays through playNextWeatherAudio while the
 * state allows it, and otherwise the weather audio listener is told that audio stopped. User (0)
 * and Interrupt (2) advance with next(5) and send STOP without starting another item or calling
 * onAudioStopped. Every path that sends STOP also clears the listener's stored audio service
 * state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.weather.WeatherState;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 6;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        audioServiceController.log("Stop Weather audio, reason : "
                + MediaServiceFilter.stoppingContextToText(stopContext));

        WeatherState state = audioServiceController.getWeatherState();

        switch (stopContext) {
            case 1:
                // The next item plays only when next(3) returns true and the state is not
                // finished; e.g. next(3) true with finished set still ends the sequence.
                if (state.next(3) && !state.finished) {
                    // continue next item
                    audioServiceController.log("Weather item complete - go to next item");
                    audioServiceController.playNextWeatherAudio();
                } else {
                    audioServiceController.log("Weather item complete - no more audios, stop weather");
                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                    updateUi(UiController.Category.WEATHER, UiController.Action.STOP);
                }
                break;
            case 0: {
                // canContinue is only logged; a User stop ends the sequence whatever it is.
                boolean canContinue = state.next(5);
                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                audioServiceController.log("Cancel weather audio, can continue : " + canContinue);
                updateUi(UiController.Category.WEATHER, UiController.Action.STOP);
            }
            break;
            case 3:
                if (state.next(4) && !state.finished) {
                    // continue next item
                    audioServiceController.log("Weather item play error - go to next item");
                    audioServiceController.playNextWeatherAudio();
                } else {
                    audioServiceController.log("Weather item play error - no more audios, stop weather");
                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                    updateUi(UiController.Category.WEATHER, UiController.Action.STOP);
                }
                break;
            case 2: {
                // The result of next(5) is ignored; an Interrupt always ends the sequence.
                state.next(5);
                audioServiceController.log("Stop by interrupt - cancel weather");
                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                updateUi(UiController.Category.WEATHER, UiController.Action.STOP);
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onBufferingNative() {
        updateUi(UiController.Category.WEATHER, UiController.Action.START_BUFFERING);
        return true;
    }

    @Override
    public boolean onStartNative() {
        WeatherState weatherState = audioServiceController.getWeatherState();
        // The result of next(2) only goes to the log.
        boolean cancDlReq = weatherState.next(2);
        audioServiceController.log("Start Weather audio, can continue : " + cancDlReq);
        // The listener may be absent here, so it is checked before onAudioStarted.
        if (audioServiceController.getWeatherAudioListener() != null) {
            audioServiceController.getWeatherAudioListener().onAudioStarted();
        }
        updateUi(UiController.Category.WEATHER, UiController.Action.START_PLAY);
        return true;
    }

    @Override
    public boolean onPauseNative(int currentPos) {
        audioServiceController.log("Paused Weather audio");

        updateUi(UiController.Category.WEATHER, UiController.Action.PAUSE);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");

        updateUi(UiController.Category.WEATHER, UiController.Action.RESUME);
        return true;
    }
}
