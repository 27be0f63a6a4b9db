package com.mirabex.tunekast3.utils.weather;

/**
 * Told by AudioServiceController.startWeatherAudio how a weather (or traffic) audio request goes:
 * why it failed, when its audio starts and stops, and what was playing before it, so that the
 * listener can restore that once the weather audio has stopped.
 */
public interface WeatherAudioListener {

    /** The location could not be had: 0 - not allowed, 1 - could not be obtained. */
    void onFailReceiveLocation(int errorCode);

    /** The weather service answered with an error meant for the user. */
    void onErrorFromService(String error);

    /** The weather service could not be reached or its answer was not understood. */
    void onFailReceiveWeather();

    /**
     * The weather audio has stopped. The listener can now restore the state it got through
     * setStoredAudioServiceState.
     */
    void onAudioStopped();

    /**
     * The weather audio has begun playing.
     */
    void onAudioStarted();

    /** The audio service's state from before the weather audio (to hand to restoreCurrent later). */
    void setStoredAudioServiceState(Object state);
}
