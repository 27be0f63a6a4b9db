/*
 * Tracks playback progress through one weather response so a player can ask which URL to play next
 * and feed back start, end, error and cancel events. The response's data type chooses the mode:
 * type 0 steps through the weather items by index, type 1 plays lead audio, then forecast audio,
 * then preroll audio, and type 2 or any other value has nothing to play. Callers drive it by
 * setWeather, then next with ACTION_INITIALIZE, then currentUrl and further next calls, and reset
 * clears it for reuse. All state lives in public fields plus the private weather and its cached
 * type.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherMaster;

import java.io.Serializable;

public class WeatherState implements Serializable {
    /**
     * Never set true in this class; reset clears it.
     */
    public boolean isRequested = false;
    public int leadAudioState;
    public int forecastAudioState;
    /**
     * Once true, start, end, error and select actions are ignored until ACTION_INITIALIZE or
     * reset.
     */
    public boolean finished = false;
    public PrerollAudio prerollAudio;
    public int prerollAudioState;

    /**
     * Per-stage audio states, on one scale with AUDIO_STARTED below: -1 unknown, 0 not started, 1
     * started, 2 error, 3 finished.
     */
    public static final int AUDIO_ERROR = 2;
    public static final int AUDIO_NOT_STARTED = 0;
    public static final int AUDIO_FINISHED = 3;
    public static final int AUDIO_UNKNOWN_STATE = -1;

    /**
     * Events passed to next; any other value ends the sequence with an error state.
     */
    public static final int ACTION_INITIALIZE = 0;
    public static final int ACTION_SELECT = 1;
    public static final int ACTION_AUDIO_STARTED = 2;
    public static final int ACTION_AUDIO_ENDS = 3;
    public static final int ACTION_AUDIO_ERROR = 4;
    public static final int ACTION_CANCELED = 5;

    public static final int AUDIO_STARTED = 1;
    /**
     * Index into the weather items in type 0 mode; -1 means no item selected.
     */
    public int currentItemIndex;
    public int itemAudioState;

    /**
     * Kept private so weatherDataType stays in step with it through setWeather.
     */
    private WeatherMaster weather;
    private int weatherDataType;

    public WeatherState() {
        reset();
    }

    public int getWeatherDataType() {
        return weatherDataType;
    }

    /**
     * Caches the data type now; a null weather gives type 2, the mode with nothing to play.
     */
    public void setWeather(WeatherMaster weather) {
        this.weather = weather;
        if(weather != null) {
            weatherDataType = weather.getDataType();
        } else {
            weatherDataType = 2;
        }
    }

    public WeatherMaster getWeather() {
        return weather;
    }

    /**
     * Leaves the mode at type 2, so next ends at once until setWeather is called again;
     * prerollAudioState is not touched here.
     */
    public void reset() {
        isRequested = false;
        leadAudioState = AUDIO_NOT_STARTED;
        forecastAudioState = AUDIO_UNKNOWN_STATE;
        currentItemIndex = -1;
        itemAudioState = AUDIO_UNKNOWN_STATE;
        weather = null;
        weatherDataType = 2;
        prerollAudio = null;
        finished = false;
    }

    /**
     * Returns null when nothing is left to play. Type 1 returns the first stage still not started
     * or playing: with lead finished and forecast not started, the forecast URL comes back.
     */
    public String currentUrl() {
        String result = null;

        switch (weatherDataType) {
            case 0:
                // Only the upper bound is checked, so the index must already be at least 0, as
                // ACTION_INITIALIZE leaves it.
                if(currentItemIndex < weather.size()) {
                    result = weather.getWeatherItems().get(currentItemIndex).getAudioUrl();
                }
                break;
            case 1:
                if(leadAudioState == AUDIO_NOT_STARTED || leadAudioState == AUDIO_STARTED) {
                    result = weather.getLeadAudioUrl();
                }
                else if(forecastAudioState == AUDIO_NOT_STARTED || forecastAudioState == AUDIO_STARTED) {
                    result = weather.getForecastAudioUrl();
                }
                else if(prerollAudioState == AUDIO_NOT_STARTED || prerollAudioState == AUDIO_STARTED) {
                    result = prerollAudio.getAudioUrl();
                }
                break;
            case 2:
                break;
        }

        return result;
    }

    /**
     * Item mode: both ending and failing an item move to the next index, so a failed item is
     * skipped. With 3 items, INITIALIZE sets index 0 and returns true, two ACTION_AUDIO_ENDS reach
     * 1 and 2 returning true, and a third reaches 3, returns false and sets finished.
     */
    private boolean itemsSwitchToNext(int action) {
        boolean value = false;

        switch (action) {
            case ACTION_INITIALIZE:
                finished = false;
                if(weather == null || weather.size() <= 0) {
                    currentItemIndex = -1;
                    itemAudioState = AUDIO_ERROR;
                    finished = true;
                }
                else {
                    currentItemIndex = 0;
                    itemAudioState = AUDIO_NOT_STARTED;
                    value = true;
                }
                break;
            case ACTION_SELECT:
                // Reports whether the current index still points at an item, ending the sequence
                // if not.
                if(!finished) {
                    value = weather != null && weather.size() > 0 && currentItemIndex < weather.size();
                    if(!value) {
                        finished = true;
                    }
                }
                break;
            case ACTION_AUDIO_STARTED:
                if(!finished) {
                    itemAudioState = AUDIO_STARTED;
                    value = true;
                }
                break;
            case ACTION_AUDIO_ENDS:
                if(!finished) {
                    currentItemIndex++;
                    itemAudioState = AUDIO_FINISHED;

                    value = weather != null && weather.size() > 0 && currentItemIndex > 0
                            && currentItemIndex < weather.size();
                    if(!value) {
                        finished = true;
                    }
                }
                break;
            case ACTION_AUDIO_ERROR:
                if(!finished) {
                    currentItemIndex++;
                    itemAudioState = AUDIO_ERROR;

                    value = weather != null && weather.size() > 0 && currentItemIndex > 0
                            && currentItemIndex < weather.size();
                    if(!value) {
                        finished = true;
                    }
                }
                break;
            // Cancel applies even after finishing and always returns false.
            case ACTION_CANCELED:
                itemAudioState = AUDIO_FINISHED;
                currentItemIndex = -1;
                finished = true;
                value = false;
                break;
            default:
                finished = true;
                itemAudioState = AUDIO_ERROR;
                currentItemIndex = -1;
                value = false;
                break;
        }

        return value;
    }

    /**
     * Lead, forecast, preroll mode: each action touches the first stage, in that order, that is in
     * the matching state. Starting marks the first NOT_STARTED stage; ending or failing closes the
     * first STARTED stage, where closing lead or forecast returns true to continue and closing
     * preroll finishes the sequence. An action that finds no matching stage sets all three to
     * AUDIO_ERROR and finishes.
     */
    private boolean leadAndForecastSwitchToNext(int action) {
        boolean value = false;

        switch (action) {
            case ACTION_INITIALIZE:
                if(weather == null) {
                    finished = true;
                    leadAudioState = AUDIO_ERROR;
                    forecastAudioState = AUDIO_ERROR;
                    prerollAudioState = AUDIO_ERROR;
                    value = false;
                }
                else {
                    leadAudioState = AUDIO_NOT_STARTED;
                    forecastAudioState = AUDIO_NOT_STARTED;
                    prerollAudioState = AUDIO_NOT_STARTED;
                    finished = false;
                    value = true;
                }
                break;
            case ACTION_SELECT:
                if(!finished) {
                    // A stage that already failed or finished does not keep the sequence alive.
                    value = leadAudioState == AUDIO_NOT_STARTED || forecastAudioState == AUDIO_NOT_STARTED || prerollAudioState == AUDIO_NOT_STARTED;
                    if(!value) {
                        finished = true;
                    }
                }
                break;
            case ACTION_AUDIO_STARTED:
                if(!finished) {
                    if(leadAudioState == AUDIO_NOT_STARTED) {
                        leadAudioState = AUDIO_STARTED;
                        value = true;
                    }
                    else if(forecastAudioState == AUDIO_NOT_STARTED) {
                        forecastAudioState = AUDIO_STARTED;
                        value = true;
                    }
                    else if(prerollAudioState == AUDIO_NOT_STARTED) {
                        prerollAudioState = AUDIO_STARTED;
                        value = true;
                    }
                    else {
                        leadAudioState = AUDIO_ERROR;
                        forecastAudioState = AUDIO_ERROR;
                        prerollAudioState = AUDIO_ERROR;
                        finished = true;
                        value = false;
                    }
                }
                break;
            case ACTION_AUDIO_ENDS:
                if(!finished) {
                    // Example: lead STARTED becomes FINISHED and true is returned, so the next
                    // start targets forecast.
                    if(leadAudioState == AUDIO_STARTED) {
                        leadAudioState = AUDIO_FINISHED;
                        value = true;
                    }
                    else if(forecastAudioState == AUDIO_STARTED) {
                        forecastAudioState = AUDIO_FINISHED;
                        value = true;
                    }
                    else if(prerollAudioState == AUDIO_STARTED) {
                        prerollAudioState = AUDIO_FINISHED;
                        finished = true;
                        value = false;
                    }
                    else {
                        leadAudioState = AUDIO_ERROR;
                        forecastAudioState = AUDIO_ERROR;
                        prerollAudioState = AUDIO_ERROR;
                        finished = true;
                        value = false;
                    }
                }
                break;
            case ACTION_AUDIO_ERROR:
                if(!finished) {
                    if(leadAudioState == AUDIO_STARTED) {
                        leadAudioState = AUDIO_ERROR;
                        value = true;
                    }
                    else if(forecastAudioState == AUDIO_STARTED) {
                        forecastAudioState = AUDIO_ERROR;
                        value = true;
                    }
                    else if(prerollAudioState == AUDIO_STARTED) {
                        prerollAudioState = AUDIO_ERROR;
                        finished = true;
                        value = false;
                    }
                    else {
                        finished = true;
                        leadAudioState = AUDIO_ERROR;
                        forecastAudioState = AUDIO_ERROR;
                        prerollAudioState = AUDIO_ERROR;
                        value = false;
                    }
                }
                break;
            case ACTION_CANCELED:
                leadAudioState = AUDIO_FINISHED;
                forecastAudioState = AUDIO_FINISHED;
                prerollAudioState = AUDIO_FINISHED;
                finished = true;
                value = false;
                break;
            default:
                leadAudioState = AUDIO_ERROR;
                forecastAudioState = AUDIO_ERROR;
                prerollAudioState = AUDIO_ERROR;
                finished = true;
                value = false;
                break;
        }

        return value;
    }

    /**
     * Entry point for every action; types 2 and unknown types return false and mark the state
     * finished without changing stage states.
     */
    public boolean next(int action) {
        boolean result;

        switch (weatherDataType) {
            case 0:
                result = itemsSwitchToNext(action);
                break;
            case 2:
                result = false;
                finished = true;
                break;
            case 1:
                result = leadAndForecastSwitchToNext(action);
                break;
            default:
                result = false;
                finished = true;
                break;
        }

        return result;
    }
}
