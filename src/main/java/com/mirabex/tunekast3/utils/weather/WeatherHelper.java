/*
 * Builds a weather-audio request URL from the device location, fetches it through MirabexHttpUtils
 * and routes the result to caller-supplied callbacks on the given HandlerWrapper. Before any
 * network call, a missing permission or a null location is reported through gpsErrorCallback with
 * one of the two GPS error codes. Each request takes a fresh number from a static counter, and a
 * response is dropped unless that number is still the latest, so a newer request or
 * incrementRequestCounter silences older ones. Successful responses are packed into a
 * WeatherDataHolder, and type 1 responses first wait on a preroll-audio request.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;

public class WeatherHelper {

    @Inject
    private DataManager dataManager;

	@Inject
    private LocationProvider locationProvider;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    
    @Inject
    private TestingHelper testingHelper;
    
    @Inject
    private PrerollAudioHelper audioHelper;

    @Inject
    private AudioServiceController audioServiceController;

    public static final int GPS_ERROR_DISLLOWED = 0;
    public static final int GPS_ERROR_LOCATION_IS_NULL = 1;

    /**
     * Static, so the latest request number is shared by every WeatherHelper instance; responses
     * compare against it to detect staleness.
     */
    private static int requestId = 0;

    /**
     * Increments before returning, so the id handed out equals the counter's new value.
     */
    private synchronized int getNextRequestId() {
        WeatherHelper.requestId++;

        return WeatherHelper.requestId;
    }

    private synchronized int getCurrentRequestId() {
        return WeatherHelper.requestId;
    }

    /**
     * Bumping the counter without starting a request makes every in-flight response stale: a
     * request holding id 5 is ignored once the counter reads 6.
     */
    public synchronized void incrementRequestCounter() {
        WeatherHelper.requestId++;
    }

    /**
     * Callbacks run through handlerWrapper; values are handed over by setParam on the caller's
     * RunnableWithParams just before it is posted, so that instance carries the latest value.
     */
    public void requestWeatherAudio(Context context,
                                                    String weatherAudioURL, final HandlerWrapper handlerWrapper,
                                                    final RunnableWithParams<Integer> gpsErrorCallback, final Runnable onFailToReceive,
                                                    final RunnableWithParams<String> onErrorFromService,
                                                    final RunnableWithParams<WeatherDataHolder> onReceiveWeather) {

    	if(!locationProvider.isAllowedInSettings()) {
            handlerWrapper.postWithParam(gpsErrorCallback, GPS_ERROR_DISLLOWED);
    	} 
        else {
            LocationPair loc = locationProvider.location();

            if(loc == null) {
                handlerWrapper.postWithParam(gpsErrorCallback, GPS_ERROR_LOCATION_IS_NULL);
            }
            else {
                // An empty or null URL falls back to the station profile's weather audio URL.
                if(TextUtils.isEmpty(weatherAudioURL)) {
                    weatherAudioURL = dataManager.getStationProfile().getWeatherAudioUrl();
                }

                // Common dynamic parameters are applied first, then lat and lon are replaced in
                // the result.
                weatherAudioURL = mirabexHttpUtils.setCommonDynamicParameters(weatherAudioURL);

                // With the fake-location testing feature on, fixed test coordinates replace the
                // real ones, though a non-null location was still required above.
                if(testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                    String lat = TestingHelper.FAKE_LATITUDE;
                    String lon = TestingHelper.FAKE_LONNGITUDE;

                    weatherAudioURL = MirabexHttpUtils.replaceParameter(weatherAudioURL, "lat",
                            lat);
                    weatherAudioURL = MirabexHttpUtils.replaceParameter(weatherAudioURL, "lon",
                            lon);
                }
                else {
                    weatherAudioURL = MirabexHttpUtils.replaceParameter(weatherAudioURL, "lat",
                            loc.getLat());
                    weatherAudioURL = MirabexHttpUtils.replaceParameter(weatherAudioURL, "lon",
                            loc.getLon());
                }

                // Responses of outdated requests are ignored
                final int localRequestId = getNextRequestId();

                mirabexHttpUtils.getWratherMaster(weatherAudioURL, handlerWrapper,
                        new DataCallback<WeatherMaster>() {

                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                // Timeouts and errors reach onFailToReceive only while this
                                // request is still the latest.
                                if(localRequestId == getCurrentRequestId()) {
                                    handlerWrapper.post(onFailToReceive);
                                }
                            }

                            @Override
                            public void onReady(final WeatherMaster data) {
                                if(localRequestId == getCurrentRequestId()) {

                                    // A null body counts as a failure, like a timeout or error.
                                    if(data == null) {
                                        handlerWrapper.post(onFailToReceive);
                                    }
                                    else if(data.hasError()) {
                                        // With no onErrorFromService callback, a service error
                                        // posts nothing at all, not even onFailToReceive.
                                        if(onErrorFromService != null) {
                                            onErrorFromService.setParam(data.getError());
                                            handlerWrapper.post(onErrorFromService);
                                        }
                                    }
                                    else {
                                        // The data type picks the outcome: 2 fails, 1 waits for
                                        // preroll audio, 0 delivers at once, anything else fails.
                                        // Type 1 with a null onReceiveWeather also falls through
                                        // to the final failure branch.
                                        final int type = data.getDataType();

                                        if(type == 2) {
                                            handlerWrapper.post(onFailToReceive);
                                        }
                                        else if(type == 1 && onReceiveWeather != null) {
                                            	// Both callbacks deliver the same kind of holder;
                                            	// the first carries no preroll, the second carries
                                            	// the PrerollAudio handed to it and read by
                                            	// getParam.
                                            	audioHelper.requestPrerollAudio(audioServiceController.getPrerollAudioUrl(),
                                                        handlerWrapper, new Runnable() {

                                                            public void run() {
                                                                onReceiveWeather.setParam(new WeatherDataHolder(data,
                                                                        null,
                                                                        type));
                                                                handlerWrapper.post(onReceiveWeather);
                                                            }
                                                        }, new RunnableWithParams<PrerollAudio>() {

                                                            public void run() {
                                                                onReceiveWeather.setParam(new WeatherDataHolder(data,
                                                                        getParam(),
                                                                        type));
                                                                handlerWrapper.post(onReceiveWeather);
                                                            }
                                                        });
                                        }
                                        else if(type == 0) {
                                            if(onReceiveWeather != null) {
                                                onReceiveWeather.setParam(new WeatherDataHolder(data, null, type));
                                                handlerWrapper.post(onReceiveWeather);
                                            }
                                        }
                                        else {
                                            handlerWrapper.post(onFailToReceive);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                if(localRequestId == getCurrentRequestId()) {
                                    handlerWrapper.post(onFailToReceive);
                                }
                            }

                        });
            }
        }
    }

    /**
     * Serializable bundle of the weather response, an optional preroll (null for type 0 or when
     * the first preroll callback fires) and the response's data type.
     */
    public static class WeatherDataHolder implements Serializable {
        public WeatherMaster weather;
        public PrerollAudio prerollAudio;
        public int type;
        public WeatherDataHolder(WeatherMaster weather, PrerollAudio prerollAudio, int type) {
            this.weather = weather;
            this.prerollAudio = prerollAudio;
            this.type = type;
        }
    }
}
