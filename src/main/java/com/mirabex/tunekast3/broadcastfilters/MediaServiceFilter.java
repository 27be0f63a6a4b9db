/*
 * Base for filters that receive audio service callbacks: each subclass overrides the callbacks it
 * needs and returns true when it handled one, while every default here returns false. Subclasses
 * share the audioServiceController given at construction and push UI changes through updateUi,
 * whose two-argument form passes null extras. Each filter reports a numeric context and a name.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public abstract class MediaServiceFilter {

    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    protected void updateUi(int context, int uiState, Bundle extras) {
        audioServiceController.updateUi(context, uiState, extras);
    }

    protected void updateUi(int context, int uiState) {
        audioServiceController.updateUi(context, uiState, null);
    }

    /**
     * Labels stop contexts 0 to 3 for logs; any other value, e.g. 4 or 5, gives "Unknown".
     */
    public static String stoppingContextToText(int stoppingContext) {
        String stopContextStr = "Unknown";
        switch (stoppingContext) {
            case 0:
                stopContextStr = "User";
                break;
            case 1:
                stopContextStr = "End";
                break;
            case 3:
                stopContextStr = "Error";
                break;
            case 2:
                stopContextStr = "Interrupt";
                break;
        }

        return stopContextStr;
    }

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stopContext) {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    public boolean onStopNative(int stopContext, int positionMs) {
        return false;
    }

    public boolean onPauseNative(int positionMs) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }

    public boolean onStreamBuffering(int bufferingPercents) {
        return false;
    }

    public boolean onBufferingPercentNative(int bufferingPercents) {
        return false;
    }

    public abstract int getFilterContext();

    public abstract String getName();
}
