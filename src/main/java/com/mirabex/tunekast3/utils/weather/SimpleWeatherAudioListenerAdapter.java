/*
 * Turns the failure and stop callbacks of WeatherAudioListener into one shared reaction: each of
 * the four posts the stored Runnable through the stored HandlerWrapper, and nothing is posted when
 * either of them is null.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.utils.HandlerWrapper;

public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {
    protected Runnable runnable;
    protected HandlerWrapper handler;

    public SimpleWeatherAudioListenerAdapter(Runnable runnable, HandlerWrapper handler) {
        this.runnable = runnable;
        this.handler = handler;
    }

    public void onFailReceiveLocation(int errorCode) {
        if (runnable != null && handler != null)
            handler.post(runnable);
    }

    public void onErrorFromService(String error) {
        if (runnable != null && handler != null)
            handler.post(runnable);
    }

    public void onFailReceiveWeather() {
        if (runnable != null && handler != null)
            handler.post(runnable);
    }

    public void onAudioStopped() {
        if (runnable != null && handler != null)
            handler.post(runnable);
    }

    /**
     * Start and stored-state events trigger nothing; only failures and stops post the runnable.
     */
    public void onAudioStarted() {
    }

    public void setStoredAudioServiceState(Object state) {
    }
}
