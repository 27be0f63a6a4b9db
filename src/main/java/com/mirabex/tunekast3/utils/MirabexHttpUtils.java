/*
 * Builds request URLs for the station's web services, then fetches, parses and delivers their
 * results; it also uploads recorded audio and collected logs and reads or writes local and Base64
 * files. Most typed getters add query parameters through setCommonDynamicParameters, and
 * station-profile and upload calls also use setCommonStaticParameters. The URL and a model class
 * then go to getData, which downloads on a new thread, picks a parser from ParserFactory by class,
 * and calls the DataCallback through the HandlerWrapper when one is given. Every parameter edit
 * goes through replaceParameter, so a later value for the same name wins. Carrier, session, device
 * and store values are cached in fields, and a one-shot flag makes only the next dynamic pass
 * after it is armed send the multistation setting.
 */
package com.mirabex.tunekast3.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;

import com.mirabex.media.MediaServiceAccessor;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.LocaleHelper;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Guice keeps one instance per injector, so the cached telephony, session and store fields and the
 * one-shot multistation flag are shared by every class that gets this injected.
 */
@Singleton
public class MirabexHttpUtils {
    /**
     * Query parameter names written by replaceParameter; RADIO_PARAMETR carries the "1"/"0" flag
     * computed by getRadio.
     */
    public static final String RADIO_PARAMETR = "radio";
    public static final String LANGUAGE_PARAMETR = "lang";
    public static final String LATITUDE_PARAMETR = "lat";
    public static final String LONGTITUDE_PARAMETR = "lon";
    public static final String CARRIER_WIRELESS_PARAMETR = "car";
    public static final String MOBILE_NETWORK_CODE_PARAMETR = "mnc";
    public static final String MOBILE_COUNTRY_CODE_PARAMETR = "mcc";
    public static final String MOBILE_NETWORK_ISO_PARAMETR = "misocc";
    public static final String APP_VER_PARAMETR = "app_ver";
    public static final String SESSTION_ID_PARAMETR = "sess";
    public static final String UNIQUE_ID_PARAMETR = "uid";
    /**
     * Station profile endpoint chosen when TestingHelper.FEATURE_USE_DEV1_STATION is enabled and
     * neither a saved nor a configured custom URL applies.
     */
    public static final String STATION_PROFILE_DEV1_URL = "http://dev1.stationapi.example/ws/getStationPrflMaster.php";
    /**
     * Endpoint used when no saved URL, no customStationProfileUrl config property and no dev
     * testing feature applies.
     */
    public static final String DEFAULT_STATION_PROFILE_URL = "https://ws.stationapi.example/ws/getStationPrflMaster.php";

    /**
     * setCommonDynamicParameters fills this with whole seconds since the epoch, and
     * getLocalSchedule then overwrites it with the caller's hexadecimal local time.
     */
    public static final String LOCAL_TIME_PARAMETR = "lts";
    public static final String UPLOAD_AUDIO_URL = "http://radioadmin.stationapi.example/ws/setAudioMessageMaster.php";
    public static final String EVENTS_URL = "https://ws.stationapi.example/ws/setEventStatMaster.php";
    public static final String ORDER_BY_PARAMETR = "order_by";
    public static final String SCREEN_PARAMETR = "scrn";
    public static final String DEVICE_ID_PARAMENT = "did";
    public static final String STATION_ID_PARAMETR = "sid";
    public static final String STATION_GROUP_PARAMETR = "sgrpid";
    public static final String STREAM_META = "stream_meta";
    /**
     * SharedPreferences key that remembers which call sign updateUserAgent last put in front of
     * http.agent, so a later call can strip that call sign before adding a new one.
     */
    public static final String CALL_SIGN_USED_IN_USER_AGENT = "CALL_SIGN_USED_IN_USER_AGENT";
    public static final boolean useCustomHttpsCertificate = true;

    private static SSLSocketFactory sslSocketFactory;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private Config config;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private LocaleHelper localeHelper;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;
    /**
     * Application context used for preferences, display metrics, telephony, assets, the external
     * cache directory and string resources.
     */
    private Context context;
    @Inject
    private MediaServiceFacade mediaServiceFacade;
    @Inject
    private ParserFactory parserFactory;
    MediaServiceAccessor mediaServiceAccessor;
    /**
     * Lazily filled caches: each getter computes its value while the field is empty and then
     * returns the stored value. An empty result is recomputed on the next call.
     */
    private String car;
    private String mcc;
    private String mnc;
    private String sess;
    private String uid;
    private String misocc;

    /**
     * While true, the next setCommonDynamicParameters call adds multi_station and clears the flag,
     * so only that one request carries it until setFirstRequestForMultistation(true) re-arms it.
     */
    private boolean isFirstRequestForMultistation = true;
    private boolean needAddAdIdToRequest = false;

    /**
     * Cache for the config property store, filled by getStore on first use.
     */
    private String store = null;

    @Inject
    public MirabexHttpUtils(Context context) {
        this.context = context;
    }

    /**
     * Connect timeout shared by openConnection and the OkHttp client in getData: 25 seconds to
     * establish a connection.
     */
    private static final int CONNECTION_TIMEOUT = 25000;// Милисекунды

    /**
     * Read timeout shared by both HTTP paths: 40 seconds without data before the read fails with
     * SocketTimeoutException.
     */
    private static final int READ_TIMEOUT = 40000;// Милисекунды

    /**
     * openConnection counts followed redirects against this: the eleventh redirect response makes
     * it stop and return null.
     */
    private static final int HTTP_MAX_REDIRECTS = 10;

    /**
     * Passing true makes the next URL built by setCommonDynamicParameters carry multi_station
     * again; passing false suppresses it.
     */
    public void setFirstRequestForMultistation(boolean value) {
        isFirstRequestForMultistation = value;
    }

    public void setFirstRequestForAdId(boolean value) {
        needAddAdIdToRequest = value;
    }

    /**
     * The testing helper gets the URL after the dynamic parameters are added, so a substituted
     * test URL for its numbered point replaces the fully built one.
     */
    public void getCurrentMaster(final String url, HandlerWrapper wrapper, DataCallback<CurrentMaster> callback) {
        String finalUrl = url;
        finalUrl = setCommonDynamicParameters(finalUrl);
        finalUrl = testingHelper.prepareTestData(1131, finalUrl);
        getData(finalUrl, CurrentMaster.class, wrapper, callback);
    }

    /**
     * Sent as given: ad sync, weather, YouTube, JSON and geo-IP requests get no common parameters.
     */
    public void getAdSync(String url, HandlerWrapper wrapper, DataCallback<AdSyncData> callback) {
        getData(url, AdSyncData.class, wrapper, callback);
    }

    /**
     * The remaining typed getters follow one pattern: add the dynamic parameters, then hand the
     * URL and the model class to getData, which chooses the parser by that class.
     */
    public void getPageMaster(final String url, HandlerWrapper wrapper, DataCallback<PageMaster> callback) {
        getData(setCommonDynamicParameters(url), PageMaster.class, wrapper, callback);
    }

    public void getBreakingNews(final String url, HandlerWrapper wrapper, DataCallback<BreakingNews> callback) {
        getData(setCommonDynamicParameters(url), BreakingNews.class, wrapper, callback);
    }

    public void getWratherMaster(String url, HandlerWrapper wrapper, DataCallback<WeatherMaster> callback) {
        getData(url, WeatherMaster.class, wrapper, callback);
    }

    public void getSliderMaster(String url, HandlerWrapper wrapper, DataCallback<SliderMaster> callback) {
        getData(setCommonDynamicParameters(url), SliderMaster.class, wrapper, callback);
    }

    public void getLyrics(String url, HandlerWrapper wrapper, DataCallback<Lyrics> callback) {
        getData(setCommonDynamicParameters(url), Lyrics.class, wrapper, callback);
    }

    public void getSchedule(String url, HandlerWrapper wrapper, DataCallback<Schedule> callback) {
        getData(setCommonDynamicParameters(url), Schedule.class, wrapper, callback);
    }

    public void getMultistations(String url, HandlerWrapper wrapper, DataCallback<MultistationMaster> callback) {

        getData(setCommonDynamicParameters(url), MultistationMaster.class, wrapper, callback);
    }

    public void getMultistationsMD5(String url, HandlerWrapper wrapper, DataCallback<MultistationMaster> callback) {
        // Same request as getMultistations but with data=md5 appended after the dynamic
        // parameters, for example "...?sid=5" ends as "...?sid=5&...&data=md5".
        getData(replaceParameter(setCommonDynamicParameters(url), "data", "md5"), MultistationMaster.class, wrapper, callback);
    }

    public void getPrerollAudio(String url, HandlerWrapper wrapper, DataCallback<PrerollAudio> callback) {
        getData(setCommonDynamicParameters(url), PrerollAudio.class, wrapper, callback);
    }

    /**
     * The caller's coordinates are written after setCommonDynamicParameters, so they replace any
     * lat and lon taken from the location provider. lts is replaced the same way, and
     * sel=localTime is appended last.
     */
    public void getLocalSchedule(String url, String longitude, String latitude,
                                 String localTimeInHexadecimal, HandlerWrapper wrapper, DataCallback<Schedule> callback) {
        String finalUrl = url;
        finalUrl = setCommonDynamicParameters(finalUrl);
        finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, longitude);
        finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, latitude);
        finalUrl = replaceParameter(finalUrl, LOCAL_TIME_PARAMETR, localTimeInHexadecimal);
        finalUrl = replaceParameter(finalUrl, "sel", "localTime");
        LogFactory.get().i(MirabexHttpUtils.class, "local schedule = " + finalUrl);
        getData(finalUrl, Schedule.class, wrapper, callback);
    }

    /**
     * The caller's coordinates replace provider coordinates because they are applied afterwards,
     * and order_by=dist is added to the request.
     */
    public void getLocalMultistations(final String url, String longitude, String latitude,
                                      final HandlerWrapper wrapper, final DataCallback<MultistationMaster> callback) {
        String finalUrl = url;
        finalUrl = setCommonDynamicParameters(finalUrl);
        finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, longitude);
        finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, latitude);
        finalUrl = replaceParameter(finalUrl, ORDER_BY_PARAMETR, "dist");
        LogFactory.get().i(MirabexHttpUtils.class, "local multistation url = " + finalUrl);
        getData(finalUrl, MultistationMaster.class, wrapper, callback);
    }

    /**
     * If config returns null the field stays null, so config is asked again on each call, and
     * replaceParameter then leaves store out of the URL because a null value is ignored.
     */
    private String getStore() {
        if (store == null) {
            store = config.getProperty("store");
        }
        return store;
    }

    private String getCustomStationProfileUrl() {
        return config.getProperty("customStationProfileUrl");
    }

    /**
     * A URL saved in preferences under SHARED_GET_STATION_PROFILE_URL takes priority. Without one,
     * the choice is the config custom URL, then the dev URL if that testing feature is on, then
     * the default. The result gets the same store, static and dynamic parameters as a fresh
     * profile request.
     */
    public String getLastStationProfileUrl() {
        String finalUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SHARED_GET_STATION_PROFILE_URL", "");

        if (TextUtils.isEmpty(finalUrl)) {
            if (StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
                finalUrl = getCustomStationProfileUrl();
            } else {
                if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
                    finalUrl = STATION_PROFILE_DEV1_URL;
                } else {
                    finalUrl = DEFAULT_STATION_PROFILE_URL;
                }
            }
        }

        // Store first, then static, then dynamic: build_number, lat and lon are written by both
        // passes, and the dynamic pass wins because replaceParameter removes the earlier copy and
        // appends the new one at the end.
        finalUrl = replaceParameter(finalUrl, "store", getStore());
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);
        return finalUrl;
    }

    /**
     * Same endpoint choice as getLastStationProfileUrl but ignoring the URL saved in preferences:
     * custom config URL, then the dev URL under the testing feature, then the default.
     */
    private String prepareAndGetStationProfileUrl() {
        String finalUrl;
        if (StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
            finalUrl = getCustomStationProfileUrl();
        } else {
            if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
                finalUrl = STATION_PROFILE_DEV1_URL;
            } else {
                finalUrl = DEFAULT_STATION_PROFILE_URL;
            }
        }

        finalUrl = replaceParameter(finalUrl, "store", getStore());
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);
        return finalUrl;
    }

    /**
     * Blocks the calling thread until getData reports back; it returns null on a download error, a
     * missing parser, a timeout or an interruption.
     */
    public StationProfile getStationProfileSync(HandlerWrapper wrapper) {
        String finalUrl = prepareAndGetStationProfileUrl();
        return getDataSync(finalUrl, StationProfile.class, wrapper);
    }

    /**
     * Uses the caller's URL instead of the configured endpoint, and adds the same store, static
     * and dynamic parameters in the same order.
     */
    public StationProfile getStationProfileNoInitMasterSync(final String url, HandlerWrapper wrapper) {
        String finalUrl = url;
        finalUrl = replaceParameter(finalUrl, "store", getStore());
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);
        return getDataSync(finalUrl, StationProfile.class, wrapper);
    }

    /**
     * Asynchronous form of getStationProfileSync; the result or error arrives through the
     * callback.
     */
    public void getStationProfile(HandlerWrapper wrapper, DataCallback<StationProfile> callback) {
        String finalUrl = prepareAndGetStationProfileUrl();
        getData(finalUrl, StationProfile.class, wrapper, callback);
    }

    public void getStationProfileNoInitMaster(final String url, HandlerWrapper wrapper, DataCallback<StationProfile> callback) {
        String finalUrl = url;
        finalUrl = replaceParameter(finalUrl, "store", getStore());
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);
        getData(finalUrl, StationProfile.class, wrapper, callback);
    }

    /**
     * Like getCurrentMaster, the testing helper sees the URL only after the dynamic parameters are
     * set.
     */
    public void getNavigationControlUrl(final String url, HandlerWrapper wrapper, DataCallback<NavigationControl> callback) {
        String finalUrl = url;
        finalUrl = setCommonDynamicParameters(finalUrl);
        finalUrl = testingHelper.prepareTestData(1132, finalUrl);
        getData(finalUrl, NavigationControl.class, wrapper, callback);
    }

    /**
     * The URL is used as given, with no common parameters, and the ticker parser takes
     * rssHeadlines as an extra argument. The result goes to onReady on the handler when one is
     * given, otherwise directly on the worker thread.
     */
    public void getTicker(final String finalUrl, final HandlerWrapper handlerWrapper, final DataCallback<Ticker> callback, final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Ticker ticker = (Ticker) parserFactory.getParserWithParams(Ticker.class).parseWithParams(finalUrl, rssHeadlines);
                if (handlerWrapper != null) handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(ticker);
                    }
                });
                else callback.onReady(ticker);
            }
        };
        new Thread(task).start();
    }

    /**
     * Opens the feed with getUrlStream, so test URIs go to the testing helper. The result is null
     * when no stream could be opened, otherwise a new channel filled by RssChannelParser with up
     * to rssHeadlines as passed to it. The stream is closed after parsing.
     */
    private RssChannel internalGetRssChannel(final String finalUrl, final int rssHeadlines) {
        RssChannel rssChannel = null;
        InputStream stream = getUrlStream(finalUrl);
        if (stream != null) {
            RssChannelParser parser = new RssChannelParser();
            rssChannel = new RssChannel();
            parser.parserChannelFromStream(stream, finalUrl, rssChannel, rssHeadlines);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogFactory.get().e(MirabexHttpUtils.class, "GetRssChannel: stream is null, url=" + finalUrl);
        }
        return rssChannel;
    }

    /**
     * Downloads the URL as text and writes it into the directory pathname, creating the directory
     * first. An empty or failed download writes nothing, and any exception is logged rather than
     * thrown.
     */
    public void saveDataToFile(String url, String pathname) {
        try {
            String data = downloadString(url);
            if (!TextUtils.isEmpty(data)) {
                File file = new File(pathname);
                file.mkdirs();
                FileOutputStream out = new FileOutputStream(pathname + "/" + URLEncoder.encode(url));
                out.write(data.getBytes());
                out.flush();
                out.close();
            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Fail to data from: <" + url + ">, Data is empty");
            }
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Fail to data from: <" + url + ">, to file <" + pathname + ">.", e);
        }
    }

    /**
     * Runs on a new thread and posts onReady in both branches, so the caller gets null when the
     * feed could not be opened; handlerWrapper is dereferenced without a null check here.
     */
    public void getRssChannel(final String finalUrl, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback, final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final RssChannel rssChannel = internalGetRssChannel(finalUrl, rssHeadlines);
                if (rssChannel != null) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(rssChannel);
                        }
                    });
                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(rssChannel);
                        }
                    });
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Fetches each non-empty URL in array order on one worker thread and appends its items to a
     * single channel. Feeds that fail are skipped, so the callback can receive a channel with no
     * items.
     */
    public void getRssFromChannels(final String[] finalUrls, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback, final int rssHeadlines) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final RssChannel rssChannel = new RssChannel();
                if (finalUrls != null) {
                    for (String finalUrl : finalUrls) {
                        if (!TextUtils.isEmpty(finalUrl)) {
                            RssChannel newRssChannel = internalGetRssChannel(finalUrl, rssHeadlines);
                            if (newRssChannel != null)
                                rssChannel.getItems().addAll(newRssChannel.getItems());
                        }
                    }
                }

                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(rssChannel);
                    }
                });
            }
        };
        new Thread(task).start();
    }

    public void getPlaylist(final String url, HandlerWrapper wrapper, DataCallback<Playlist> callback) {
        getData(setCommonDynamicParameters(url), Playlist.class, wrapper, callback);
    }

    public void getCommonCells(String url, HandlerWrapper wrapper, DataCallback<CommonCellMaster> callback) {
        getData(setCommonDynamicParameters(url), CommonCellMaster.class, wrapper, callback);
    }

    public void getPodcastCells(String url, HandlerWrapper wrapper, DataCallback<PodcastCellMaster> callback) {
        getData(setCommonDynamicParameters(url), PodcastCellMaster.class, wrapper, callback);
    }

    public void getWebViewCells(String url, HandlerWrapper wrapper, DataCallback<WebViewCellMaster> callback) {
        getData(setCommonDynamicParameters(url), WebViewCellMaster.class, wrapper, callback);
    }

    public void getCarouselCells(final String url, HandlerWrapper wrapper, DataCallback<CarouselCellMaster> callback) {
        getData(setCommonDynamicParameters(url), CarouselCellMaster.class, wrapper, callback);
    }

    public void getAdItemsCells(String url, HandlerWrapper wrapper, DataCallback<AdCellMaster> callback) {
        getData(setCommonDynamicParameters(url), AdCellMaster.class, wrapper, callback);
    }

    public void getSongInfo(String url, HandlerWrapper wrapper, DataCallback<SongInfo> callback) {
        getData(setCommonDynamicParameters(url), SongInfo.class, wrapper, callback);
    }

    public void getPodcast(String url, HandlerWrapper wrapper, DataCallback<Podcast> callback) {
        getData(setCommonDynamicParameters(url), Podcast.class, wrapper, callback);
    }

    public void serachPodcasts(String url, String text, HandlerWrapper wrapper, DataCallback<PodcastSearchResult> callback) {
        getData(replaceParameter(setCommonDynamicParameters(url), "search_text", URLEncoder.encode(text)), PodcastSearchResult.class, wrapper, callback);
    }

    public void serachPodcastsEpisodes(String url, String text, HandlerWrapper wrapper, DataCallback<PodcastEpisode> callback) {
        getData(replaceParameter(setCommonDynamicParameters(url), "search_text", URLEncoder.encode(text)), PodcastEpisode.class, wrapper, callback);
    }

    public void getPodcastEpisodes(String url, HandlerWrapper wrapper, DataCallback<PodcastEpisode> callback) {
        getData(setCommonDynamicParameters(url), PodcastEpisode.class, wrapper, callback);
    }

    public void getYoutubeChannel(String url, HandlerWrapper wrapper, DataCallback<YoutubeChannel> callback) {
        getData(url, YoutubeChannel.class, wrapper, callback);
    }

    public void getTrafficMaster(String url, HandlerWrapper wrapper, DataCallback<TrafficMaster> callback) {
        getData(setCommonDynamicParameters(url), TrafficMaster.class, wrapper, callback);
    }

    /**
     * Mutable holder that lets an anonymous callback hand a value back to the enclosing method,
     * whose captured locals must be effectively final.
     */
    public static class LazyArgument<T> {
        private T arg = null;

        public T getArg() {
            return arg;
        }

        public void setArg(T arg) {
            this.arg = arg;
        }
    }

    /**
     * Adds the message, the current local time and the e-mail as UTF-8 URL-encoded parameters on
     * top of the dynamic ones before posting the request through getData.
     */
    public void sendText(String url, String text, String email, HandlerWrapper wrapper, DataCallback<TextStation> callback) {
        url = setCommonDynamicParameters(url);
        url = replaceParameter(url, "msg", encodeParameter(text));
        // Locale.US keeps the formatted digits and separators ASCII whatever the device locale, so
        // the server gets a stable yyyy-MM-dd HH:mm:ss layout.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        url = replaceParameter(url, "c_datetime", encodeParameter(sdf.format(new Date())));
        url = replaceParameter(url, "email", encodeParameter(email));
        getData(url, TextStation.class, wrapper, callback);
    }

    public static String replaceParameter(String url, String paramName, String newValue) {
        if (url != null && StringUtils.isNotEmpty(paramName) && newValue != null) {
            String newUrl = url;

            if (!url.contains("?")) newUrl += "?";

            // The search is a plain substring match on name followed by '='.
            int position = url.indexOf(paramName + "=");

            // When the old pair is followed by '&', the text up to the name is joined to
            // everything after that '&'. When it is last, the URL is cut at the name, leaving a
            // trailing '?' or '&' that the appended pair follows.
            if (position > -1) {
                int separate = url.indexOf("&", position);
                if (separate == -1) {
                    newUrl = newUrl.substring(0, position);
                } else {
                    newUrl = newUrl.substring(0, position).concat(newUrl.substring(separate + 1));
                }
            }


            newUrl += ("&" + paramName + "=" + newValue);

            url = newUrl;
        }
        return url;
    }

    /**
     * Reads a whole asset as text in 1024-char chunks using the platform default charset; it
     * returns null and logs if opening or reading fails. Reader and stream are closed in nested
     * finally blocks.
     */
    public static String loadStringFromFileInAssets(Context context, String assetsFileName) {
        String result = null;
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(assetsFileName);
            InputStreamReader reader;

            try {
                reader = new InputStreamReader(inputStream);


                try {
                    StringBuilder sb = new StringBuilder();
                    final int BUF_SIZE = 1024;
                    char[] buff = new char[BUF_SIZE];
                    int size = -1;
                    while ((size = reader.read(buff)) != -1) {
                        sb.append(buff, 0, size);
                    }
                    result = sb.toString();
                } finally {
                    reader.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            result = null;
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFileInAssets: Fail to load data!", e);
        }

        return result;
    }

    /**
     * Same chunked whole-file read as the asset loader but from a file path; a missing file or
     * read error gives null.
     */
    public static String loadStringFromFile(String filename) {
        String result = null;
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(filename);
            InputStreamReader reader;

            try {
                reader = new InputStreamReader(inputStream);


                try {
                    StringBuilder sb = new StringBuilder();
                    final int BUF_SIZE = 1024;
                    char[] buff = new char[BUF_SIZE];
                    int size = -1;
                    while ((size = reader.read(buff)) != -1) {
                        sb.append(buff, 0, size);
                    }
                    result = sb.toString();
                } finally {
                    reader.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            result = null;
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFile: Fail to load data!", e);
        }

        return result;
    }

    /**
     * Only 301, 302 and 303 count; any other 3xx response goes to openConnection's error branch.
     */
    public static boolean isItRedirectCode(int code) {
        return (code == HttpURLConnection.HTTP_MOVED_PERM) ||//301
                (code == HttpURLConnection.HTTP_MOVED_TEMP) ||//302
                (code == HttpURLConnection.HTTP_SEE_OTHER);//303
    }

    /**
     * Opens the URL with HttpURLConnection, following redirects by hand from the Location header.
     * It returns the live connection only after a 200 response, and the caller then owns it and
     * must read and disconnect it. Other codes, more than HTTP_MAX_REDIRECTS redirects, or any
     * exception return null.
     */
    public static HttpURLConnection openConnection(String urlPath) {
        HttpURLConnection result = null;
        boolean lookAtTheNextRedirect = true;
        int numberOfRedirects = 0;
        String currentUrlPath = urlPath;

        while (lookAtTheNextRedirect) {
            try {
                URL url = new URL(currentUrlPath);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                int responseCode = conn.getResponseCode();

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        result = conn;
                        lookAtTheNextRedirect = false;
                        break;
                    default:
                        if (isItRedirectCode(responseCode)) {
                            // The connection is disconnected before following the new location. A
                            // missing Location header makes the next new URL(...) throw, which
                            // ends the loop with null.
                            String newUrlPath = conn.getHeaderField("location");
                            conn.disconnect();
                            LogFactory.get().i(MirabexHttpUtils.class, "OpenConnection: Redirect from <" + currentUrlPath + ">, to <" + newUrlPath + ">");
                            currentUrlPath = newUrlPath;
                            lookAtTheNextRedirect = true;
                            numberOfRedirects++;
                            if (numberOfRedirects > HTTP_MAX_REDIRECTS) {
                                LogFactory.get().e("OpenConnection: Too many redirects.");
                                lookAtTheNextRedirect = false;
                            }

                        } else {
                            LogFactory.get().e(MirabexHttpUtils.class, "OpenConnection: Invalid Http response code = " + responseCode + ", for url = " + currentUrlPath);
                            conn.disconnect();
                            lookAtTheNextRedirect = false;
                        }
                }


            } catch (Exception e) {
                LogFactory.get().e(MirabexHttpUtils.class, "OpenConnection: error ", e);
                lookAtTheNextRedirect = false;
            }
        }
        return result;
    }

    /**
     * Returns the body of a 200 response as text decoded with the platform default charset, or
     * null when openConnection fails or reading throws. Timeouts and other errors are logged
     * separately and not rethrown.
     */
    public static String downloadString(String url) {

        String result = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            conn = openConnection(url);
            if (conn != null) {
                inputStream = conn.getInputStream();
                InputStreamReader reader;

                try {
                    reader = new InputStreamReader(inputStream);


                    try {
                        StringBuilder sb = new StringBuilder();
                        final int BUF_SIZE = 1024;
                        char[] buff = new char[BUF_SIZE];
                        int size = -1;
                        while ((size = reader.read(buff)) != -1) {
                            sb.append(buff, 0, size);
                        }
                        result = sb.toString();
                    } finally {
                        reader.close();
                    }
                } finally {
                    conn.disconnect();
                    inputStream.close();
                }
            }
        } catch (SocketTimeoutException e) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Timeout", e);
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Error", e);
        }

        return result;
    }

    /**
     * For test URIs the stream comes from the testing helper, chosen by the integer query
     * parameter point. Otherwise it is the body of a 200 response from openConnection. The caller
     * must close the returned stream, and null means failure.
     */
    public InputStream getUrlStream(String url) {
        InputStream result = null;
        try {
            if (testingHelper.isTestUri(url)) {
                LogFactory.get().i(MirabexHttpUtils.class, "GetUrl stream: Use internalTest url = " + url);
                Uri uri = Uri.parse(url);
                int pointIndex = Integer.parseInt(uri.getQueryParameter("point").trim());
                result = testingHelper.prepareTestData(pointIndex, null, url);
            } else {
                HttpURLConnection conn;
                conn = openConnection(url);

                if (conn != null) {
                    result = conn.getInputStream();
                }
            }
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Error, url=" + url, e);
        }
        return result;
    }

    /**
     * Turns the asynchronous getData into a blocking call: the callback stores the value in a
     * LazyArgument and releases a zero-permit semaphore that this thread waits on. If the wrapper
     * delivers callbacks onto the calling thread itself, acquire never returns.
     */
    public <T> T getDataSync(final String finalUrl, final Class<T> type, HandlerWrapper wrapper) {
        final LazyArgument<T> result = new LazyArgument<>();
        boolean interrupted = false;
        final Semaphore semaphore = new Semaphore(0);
        getData(finalUrl, type, wrapper, new DataCallback<T>() {
            @Override
            public void onReady(final T value) {
                result.setArg(value);
                semaphore.release();
            }

            @Override
            public void onError(Exception e) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + type.getSimpleName() + " from: " + finalUrl + ", Error ", e);
                semaphore.release();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + type.getSimpleName() + " from: " + finalUrl + ", Timeout ", e);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            interrupted = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + type.getSimpleName() + " from: " + finalUrl + ", Interrupted ", e);
        }
        // An interrupted wait returns null even if a value arrives later.
        return interrupted ? null : result.getArg();
    }

    /**
     * Raw URL with no common parameters; the JSONObject parser from ParserFactory turns the body
     * into the object.
     */
    public void getJSONData(String url, HandlerWrapper wrapper, DataCallback<JSONObject> callback) {
        getData(url, JSONObject.class, wrapper, callback);
    }

    /**
     * Runs each request on its own new thread. The body comes either from the testing helper for
     * test URIs or from a GET through a freshly built OkHttp client, and a parser chosen by type
     * then turns it into the result. Success, HTTP failure, missing parser and thrown exceptions
     * each end in one callback, posted through handlerWrapper when it is non-null or called on the
     * worker thread otherwise.
     */
    private <T> void getData(final String finalUrl, final Class<T> type, final HandlerWrapper handlerWrapper, final DataCallback<T> callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String url = finalUrl;
                try {
                    boolean isFinalEror = false;
                    StringBuilder dataSB = new StringBuilder();
                    // Test URIs never touch the network; the integer point query parameter selects
                    // the test data that fills dataSB.
                    if (testingHelper.isTestUri(url)) {
                        LogFactory.get().i(MirabexHttpUtils.class, "Use internalTest url = " + url);
                        Uri uri = Uri.parse(url);
                        int pointIndex = Integer.parseInt(uri.getQueryParameter("point"));
                        dataSB = testingHelper.prepareTestData(pointIndex, dataSB, url);
                    } else {
                        // The testing helper may substitute the URL for its numbered test point
                        // before the request is built.
                        url = testingHelper.prepareTestData(7200, url);
                        // Under the testing feature only URLs that start with https and contain
                        // the dev host are rewritten to plain http; every other URL is kept.
                        if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_HTTP_IN_REQUESTS)) {
                            if (url.startsWith("https") && url.contains("dev1.stationapi.example")) {
                                url = url.replace("https://", "http://");
                            }
                        }

                        // OkHttp follows redirects itself here, unlike openConnection, and uses
                        // the same connect and read timeouts.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .followRedirects(true)
                                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                                .build();

                        Request request = new Request.Builder()
                                .url(url)
                                .build();


                        try {
                            Response response = client.newCall(request).execute();
                            // Any non-2xx status is treated as a failure without reading the body;
                            // response.body().string() reads the whole body into memory.
                            if (response.isSuccessful()) {
                                dataSB.append(response.body().string());
                            } else {
                                isFinalEror = true;
                            }
                        } catch (Exception e) {
                            LogFactory.get().e(MirabexHttpUtils.class, "getData error: url: " + url, e);
                            isFinalEror = true;
                        }

                    }
                    // A failed download goes to onError with a generic message; the specific cause
                    // is only in the earlier log entry.
                    if (isFinalEror) {
                        final String message = "getData error: Fail to get data for url = " + url + ", reason should be in previous logs";
                        LogFactory.get().e(MirabexHttpUtils.class, message);
                        if (handlerWrapper != null) {

                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new Exception(message));
                                }
                            });
                        } else {
                            callback.onError(new Exception(message));
                        }
                    } else {
                        // The parser is looked up by the requested class. A missing parser becomes
                        // a RuntimeException on onError instead of a null result.
                        final Parser<T> parser = parserFactory.getParser(type);

                        if (parser != null) {
                            final T data = parser.parse(dataSB.toString());
                            if (handlerWrapper != null) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onReady(data);
                                    }
                                });
                            } else {
                                callback.onReady(data);
                            }
                        } else {
                            LogFactory.get().e(MirabexHttpUtils.class, "Parser not found for class : " + String.valueOf(type) + ", url: " + url);
                            if (handlerWrapper != null) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(new RuntimeException("Parser not found for class : " + String.valueOf(type)));
                                    }
                                });
                            } else {
                                callback.onError(new RuntimeException("Parser not found for class : " + String.valueOf(type) + ", url : " + url));
                            }
                        }
                    }
                } catch (final Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "GetData error, url : " + url + ", exception : " + String.valueOf(e), e);
                    e.printStackTrace();

                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    } else {
                        callback.onError(e);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Writes the values that identify station, device, app and carrier: station and group ids from
     * config, screen size, the fixed device type andr, uid, app version, build number, location if
     * known, msg_fmt=json, language, carrier, mcc, mnc, network ISO and session. Each value except
     * the app version is UTF-8 URL-encoded, and the finished URL is logged.
     */
    public String setCommonStaticParameters(String url) {
        String finalUrl = url;
        finalUrl = replaceParameter(finalUrl, STATION_ID_PARAMETR, encodeParameter(getStationId()));
        finalUrl = replaceParameter(finalUrl, STATION_GROUP_PARAMETR, encodeParameter(getStationGroupId()));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The screen value is the size string MirabexAppUtils.convertToSupportSize derives from
        // the display's pixel width and height.
        finalUrl = replaceParameter(finalUrl, SCREEN_PARAMETR, encodeParameter(MirabexAppUtils.convertToSupportSize(dm.widthPixels, dm.heightPixels).size));
        finalUrl = replaceParameter(finalUrl, DEVICE_ID_PARAMENT, encodeParameter("andr"));
        finalUrl = replaceParameter(finalUrl, UNIQUE_ID_PARAMETR, encodeParameter(getUIDValue()));
        finalUrl = replaceParameter(finalUrl, APP_VER_PARAMETR, "6.6.6.63-d");
        finalUrl = replaceParameter(finalUrl, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));

        // Location is skipped when the provider has none, so those parameters stay as they were in
        // the incoming URL.
        LocationPair locationPair = locationProvider.location();
        if (locationPair != null) {
            finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, encodeParameter(locationPair.getLat()));
            finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, encodeParameter(locationPair.getLon()));
        }

        finalUrl = replaceParameter(finalUrl, "msg_fmt", encodeParameter("json"));

        String lang = localeHelper.getRequestLang();
        // The testing helper may replace the language for its numbered test point; an empty result
        // falls back to LocaleHelper.DEFAULT_SERVICE_LANGUAGE.
        lang = (String) testingHelper.prepareTestData(10200, lang);

        finalUrl = replaceParameter(finalUrl, LANGUAGE_PARAMETR, encodeParameter(TextUtils.isEmpty(lang) ? LocaleHelper.DEFAULT_SERVICE_LANGUAGE : lang));
        finalUrl = replaceParameter(finalUrl, CARRIER_WIRELESS_PARAMETR, encodeParameter(getCarValue()));
        finalUrl = replaceParameter(finalUrl, MOBILE_COUNTRY_CODE_PARAMETR, encodeParameter(getMCCValue()));
        finalUrl = replaceParameter(finalUrl, MOBILE_NETWORK_CODE_PARAMETR, encodeParameter(getMNCValue()));
        finalUrl = replaceParameter(finalUrl, MOBILE_NETWORK_ISO_PARAMETR, encodeParameter(getMisoccValue()));
        finalUrl = replaceParameter(finalUrl, SESSTION_ID_PARAMETR, encodeParameter(getSessValue()));


        LogFactory.get().w(getClass(), finalUrl);
        return finalUrl;
    }

    private String getStationId() {
        return config.getProperty("stationId");
    }

    private String getStationGroupId() {
        return config.getProperty("stationGroupId");
    }

    /**
     * Writes the values that change per request: build number, current time in seconds, playback
     * flag, background flag, location, the one-shot multistation setting and an advertising or
     * generated id. Each value is UTF-8 URL-encoded, and the finished URL is logged.
     */
    public String setCommonDynamicParameters(String url) {
        String finalUrl = url;

        finalUrl = replaceParameter(finalUrl, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));
        // Milliseconds are divided down to whole seconds, for example 1234567 ms gives lts=1234.
        finalUrl = replaceParameter(finalUrl, MirabexHttpUtils.LOCAL_TIME_PARAMETR, Long.toString(System.currentTimeMillis() / 1000));
        finalUrl = replaceParameter(finalUrl, RADIO_PARAMETR, encodeParameter(getRadio()));
        finalUrl = replaceParameter(finalUrl, "bg", encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())));

        LocationPair locationPair = locationProvider.location();
        if (locationPair != null) {
            finalUrl = replaceParameter(finalUrl, LATITUDE_PARAMETR, encodeParameter(locationPair.getLat()));
            finalUrl = replaceParameter(finalUrl, LONGTITUDE_PARAMETR, encodeParameter(locationPair.getLon()));
        }

        // The flag is cleared before the parameter is written, so concurrent or later calls skip
        // multi_station until it is re-armed.
        if (isFirstRequestForMultistation) {
            isFirstRequestForMultistation = false;
            finalUrl = replaceParameter(finalUrl, "multi_station", encodeParameter(getIsMultistation()));
        }

        // Exactly one of adid or adid_gen is sent. When the advertising id is empty, a generated
        // id requested with prefix adid_gen_ goes under adid_gen instead.
        String adId = adIdProviderHelper.getAdId();
        if (TextUtils.isEmpty(adId)) {
            adId = adIdProviderHelper.getGeneratedId("adid_gen_");
            finalUrl = replaceParameter(finalUrl, "adid_gen", encodeParameter(adId));
        } else {
            finalUrl = replaceParameter(finalUrl, "adid", encodeParameter(adId));
        }

        LogFactory.get().w(getClass(), finalUrl + "");
        return finalUrl;
    }

    /**
     * URL-encodes text as UTF-8, for example "a b&c" becomes "a+b%26c". If encoding throws for any
     * reason, the parameter is sent as an empty value.
     */
    private String encodeParameter(String text) {
        String result = "";

        try {
            result = java.net.URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(this.getClass(), "", e);
        } catch (Exception e) {
            LogFactory.get().e(this.getClass(), "encodeParameter problem.", e);
        }
        return result;
    }

    /**
     * The carrier value comes from MirabexAppUtils.getCarValue and is cached while non-empty.
     */
    public String getCarValue() {
        if (StringUtils.isEmpty(car)) {
            car = MirabexAppUtils.getCarValue(context);
        }
        return car;
    }

    /**
     * The network operator string is the country code followed by the network code, for example
     * "310260" gives mcc 310. Strings shorter than four characters, or null, give "".
     */
    public String getMCCValue() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mcc)) {
            String networkOperatior = telephonyManager.getNetworkOperator();
            if (networkOperatior != null && networkOperatior.length() >= 4) {
                mcc = networkOperatior.substring(0, 3);
            } else mcc = "";
        }
        return mcc;
    }

    /**
     * Everything after the first three characters of the operator string is the network code, for
     * example "310260" gives 260 and "23415" gives 15.
     */
    public String getMNCValue() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mnc)) {
            String networkOperatior = telephonyManager.getNetworkOperator();
            if (networkOperatior != null && networkOperatior.length() >= 4) {
                mnc = networkOperatior.substring(3);
            } else mnc = "";
        }
        return mnc;
    }

    /**
     * Country ISO from TelephonyManager, cached; null becomes "" so the encoder gets a string.
     */
    public String getMisoccValue() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(misocc)) {
            misocc = telephonyManager.getNetworkCountryIso();
            if (misocc == null) {
                misocc = "";
            }
        }
        return misocc;
    }

    /**
     * A random UUID created on first use and kept for the life of this instance, so all requests
     * from it share one session value.
     */
    public String getSessValue() {
        if (StringUtils.isEmpty(sess)) {
            sess = UUID.randomUUID().toString();
            if (sess == null) {
                sess = "";
            }
        }
        return sess;
    }

    /**
     * Reads the multistation config property; a missing or empty value is sent as "0".
     */
    public String getIsMultistation() {
        String isMult = config.getProperty("multistation");
        if (TextUtils.isEmpty(isMult)) isMult = "0";
        return isMult;
    }

    /**
     * Uses the telephony device id when it is available (on Android M and later only with
     * READ_PHONE_STATE granted). Otherwise it uses an id stored in preferences, creating a random
     * non-negative int and saving it the first time.
     */
    public String getUIDValue() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(uid)) {
            // check permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    uid = telephonyManager.getDeviceId();
                }
            } else {
                uid = telephonyManager.getDeviceId();
            }

            // commit() writes synchronously, so the generated id is on disk before it is returned
            // and later processes reuse the same value.
            if (uid == null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                uid = sharedPreferences.getString("generated_device_id", "");
                if (StringUtils.isEmpty(uid)) {
                    uid = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("generated_device_id", uid);
                    editor.commit();
                }
            }
        }
        return uid;
    }

    /**
     * Returns "1" only when the media service is ready and its state code is 1 or 2, otherwise
     * "0".
     */
    public String getRadio() {
        return mediaServiceFacade.isReady() && (mediaServiceFacade.getState() == 2 || mediaServiceFacade.getState() == 1)
                ? "1" : "0";
    }

    /**
     * Geo-IP lookups against fixed public endpoints, sent without common parameters; the first
     * appends the given IP to the path.
     */
    public void getGeoIpInfo_freegeoip(String ip, HandlerWrapper wrapper, DataCallback<GeoIpInfo> callback) {
        String url = "https://freegeoip.net/json/" + ip;
        getData(url, GeoIpInfo.class, wrapper, callback);
    }

    public void getGeoIpInfo_telize(HandlerWrapper wrapper, DataCallback<GeoIpInfo> callback) {
        String url = "http://www.telize.com/geoip";
        getData(url, GeoIpInfo.class, wrapper, callback);
    }

    /**
     * Streams fileName into tmpFilename as Base64 without line breaks, 1024 bytes at a time. If
     * either file cannot be opened, onError runs at once. Read, write or close failures run
     * onError, and otherwise onSuccess runs, each on the calling thread.
     */
    public void encodeFileToBase64(String fileName, String tmpFilename, Runnable onSuccess, Runnable onError) {
        boolean wasError = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(fileName);
            fos = new FileOutputStream(tmpFilename, false);
        } catch (FileNotFoundException e) {
            onError.run();
            return;
        }

        // NO_WRAP makes the output one unbroken line; each 3 input bytes become 4 characters, so a
        // 1024-byte input yields 1368 characters.
        Base64OutputStream base64OutputStream = new Base64OutputStream(fos, Base64.NO_WRAP);
        try {
            byte[] buffer = new byte[1024];
            int length = fis.read(buffer);
            while (length != -1) {
                base64OutputStream.write(buffer, 0, length);
                length = fis.read(buffer);
            }
            // Closing the Base64 stream writes the final partial group and padding, so it must
            // come before the underlying file stream is closed.
            base64OutputStream.close();
        } catch (IOException e) {
            wasError = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", e);
        } finally {
            try {
                fis.close();
                fos.close();
            } catch (IOException e) {
                wasError = true;
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", e);
            }
        }

        if (wasError) {
            if (onError != null) {
                onError.run();
            }
        } else {
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    /**
     * Reverse of encodeFileToBase64: decodes fileNameIn through a Base64 input stream into
     * fileNameOut in 1024-byte reads, with the same onSuccess and onError rules.
     */
    public void decodeFileFromBase64(String fileNameIn, String fileNameOut, Runnable onSuccess, Runnable onError) {
        boolean wasError = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(fileNameIn);
            fos = new FileOutputStream(fileNameOut, false);
        } catch (FileNotFoundException e) {
            onError.run();
            return;
        }
        Base64InputStream base64InputStream = new Base64InputStream(fis, Base64.NO_WRAP);
        try {

            byte[] buffer = new byte[1024];
            int length = base64InputStream.read(buffer);
            while (length != -1) {
                fos.write(buffer, 0, length);
                length = base64InputStream.read(buffer);
            }
            base64InputStream.close();
        } catch (IOException e) {
            wasError = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", e);
        } finally {
            try {
                fos.close();
                fis.close();
            } catch (IOException e) {
                wasError = true;
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", e);
            }
        }

        if (wasError) {
            if (onError != null) {
                onError.run();
            }
        } else {
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    /**
     * On a new thread named UploadAudioThread, encodes the recording to a Base64 file and then
     * uploads it with user fields through uploadFile. An encoding failure posts onFileError. A
     * server result that is not a success, or a network or parse failure, posts onNetworkError.
     * Success posts onSuccess.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper, final UserInfo userInfo, final String url, final String pathFileIn, final String pathFileOut, final Runnable onSuccess, final Runnable onFileError, final Runnable onNetworkError) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File inFile = new File(pathFileIn);
                File outFile = new File(pathFileOut);
                encodeFileToBase64(inFile.getAbsolutePath(),
                        outFile.getAbsolutePath(), new Runnable() {
                            @Override
                            public void run() {
                                // First name, last name, e-mail and phone are always sent when
                                // userInfo is present; tag fields only when non-empty.
                                // audio_fmt=aac is always added last, before the file part.
                                ArrayList<Pair<String, String>> params = new ArrayList<>();
                                if (userInfo != null) {
                                    params.add(new Pair<>("fname", userInfo.getFirstName()));
                                    params.add(new Pair<>("lname", userInfo.getLastName()));
                                    params.add(new Pair<>("email", userInfo.getEmail()));
                                    params.add(new Pair<>("phone", userInfo.getTelephone()));
                                    if (!TextUtils.isEmpty(userInfo.getTagType())) {
                                        params.add(new Pair<>("tag_type", userInfo.getTagType()));
                                    }
                                    if (!TextUtils.isEmpty(userInfo.getTagTime())) {
                                        params.add(new Pair<>("tag_time", userInfo.getTagTime()));
                                    }
                                    if (!TextUtils.isEmpty(userInfo.getTag())) {
                                        params.add(new Pair<>("tag", userInfo.getTag()));
                                    }
                                }
                                params.add(new Pair<>("audio_fmt", "aac"));
                                // uploadFile blocks this worker thread for the whole POST; its
                                // result callback runs on the handler and posts the caller's
                                // runnable again from there.
                                uploadFile(url, params, outFile, handlerWrapper, new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                    @Override
                                    public void run() {
                                        UploadAudioResultParser.UploadAudioResult result = getParam();
                                        if (result.isSuccess()) {
                                            handlerWrapper.post(onSuccess);
                                        } else {
                                            LogFactory.get().e(MirabexHttpUtils.class, "Failt to upload audio, error: " + result.getResultDescription());
                                            handlerWrapper.post(onNetworkError);
                                        }
                                    }
                                }, onNetworkError);

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                handlerWrapper.post(onFileError);
                            }
                        });
            }
        };
        Thread thread = new Thread(task, "UploadAudioThread");
        thread.start();
    }

    /**
     * Uses fixed file names in the external cache directory, so each upload reads the same
     * recording path and overwrites the previous Base64 file.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper, final UserInfo userInfo, final String url, final Runnable onSuccess, final Runnable onFileError, final Runnable onNetworkError) {
        String pathFileIn = new File(context.getExternalCacheDir(), "record_for_upload.m4a").getAbsolutePath();
        String pathFileOut = new File(context.getExternalCacheDir(), "record_for_upload.base64").getAbsolutePath();
        uploadRecordedAudio(handlerWrapper, userInfo, url, pathFileIn, pathFileOut, onSuccess, onFileError, onNetworkError);
    }

    /**
     * Reads a whole file as UTF-8 text; it returns null when the file is missing or a read fails,
     * and the stream is always closed.
     */
    public static String readFileData(String filename) {
        String result = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            return result;
        }
        try {
            InputStreamReader reader;
            reader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
            try {
                StringBuilder sb = new StringBuilder();
                final int BUF_SIZE = 1024;
                char[] buff = new char[BUF_SIZE];
                int size = -1;
                while ((size = reader.read(buff)) != -1) {
                    sb.append(buff, 0, size);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            result = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                //nothing
            }
        }

        return result;
    }

    /**
     * Sends the parameters as a multipart/form-data POST to the URL after adding the static and
     * dynamic parameters. On a 200 response the body is passed to onSuccess on the calling thread,
     * and any other status or exception runs onError. The network work is blocking, so this
     * belongs off the main thread.
     */
    public void uploadString(String url, ArrayList<Pair<String, String>> parameters, RunnableWithParams<String> onSuccess, Runnable onError) {
        String finalUrl = url;
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);

        try {
            URL url1 = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // The boundary is a fixed prefix plus the current time in milliseconds, so it changes
            // per request and is unlikely to occur in the field values.
            final String BOUNDARY = "Asrf" + Calendar.getInstance().getTimeInMillis();

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream outputStream = connection.getOutputStream();
            StringBuilder postDataBuilder = new StringBuilder();
            // Every part except the last is followed by a boundary line. The last value is
            // followed only by the closing boundary, so two parameters give --B, part1, --B,
            // part2, then --B--.
            if (parameters != null && parameters.size() > 0) {
                postDataBuilder.append("--" + BOUNDARY + "\r\n");
                for (int i = 0; i < parameters.size() - 1; i++) {
                    Pair<String, String> param = parameters.get(i);
                    postDataBuilder.append("Content-Disposition: form-data; name=\"" + param.getLeftValue() + "\"" + "\r\n");
                    postDataBuilder.append("\r\n");
                    postDataBuilder.append(param.getRightValue());
                    postDataBuilder.append("\r\n");
                    postDataBuilder.append("--" + BOUNDARY + "\r\n");
                }
                Pair<String, String> lastParam = parameters.get(parameters.size() - 1);
                postDataBuilder.append("Content-Disposition: form-data; name=\"" + lastParam.getLeftValue() + "\"" + "\r\n");
                postDataBuilder.append("\r\n");
                postDataBuilder.append(lastParam.getRightValue());
            }
            // Also written when the list is empty or null, so the body is then just a closing
            // boundary.
            postDataBuilder.append("\r\n--" + BOUNDARY + "--\r\n");
            outputStream.write(postDataBuilder.toString().getBytes());
            outputStream.flush();

            // A failure while reading the body runs onError, but a failure opening the reader is
            // only logged.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader reader;

                try {
                    reader = new InputStreamReader(inputStream);


                    try {
                        StringBuilder sb = new StringBuilder();
                        final int BUF_SIZE = 1024;
                        char[] buff = new char[BUF_SIZE];
                        int size = -1;
                        while ((size = reader.read(buff)) != -1) {
                            sb.append(buff, 0, size);
                        }
                        onSuccess.setParam(sb.toString());
                        onSuccess.run();
                    } catch (Exception e) {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: read error", e);
                        onError.run();
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: open input stream", e);
                } finally {
                    inputStream.close();
                }

            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: Http responce !=OK, = " + connection.getResponseCode());
                onError.run();
            }

        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem", e);
            onError.run();
        }
    }

    /**
     * Copies the parameters so the caller's list is not changed, then adds the data as the last
     * form field. The response is parsed into an UploadAudioResult, and either result or error is
     * posted to handlerWrapper.
     */
    public void uploadAudio(String url, ArrayList<Pair<String, String>> parameters, String dataContent, String dataContentName, final HandlerWrapper handlerWrapper, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onSuccess, final Runnable onError) {
        ArrayList<Pair<String, String>> params = new ArrayList<>(parameters);
        params.add(new Pair<>(dataContentName, dataContent));
        String finalUrl = url;
        uploadString(finalUrl, params, new RunnableWithParams<String>() {
            @Override
            public void run() {
                String responseCode = getParam();
                UploadAudioResultParser parser = (UploadAudioResultParser) parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                final UploadAudioResultParser.UploadAudioResult result = parser.parse(responseCode);
                onSuccess.setParam(result);
                handlerWrapper.post(onSuccess);
            }
        }, new Runnable() {
            @Override
            public void run() {
                handlerWrapper.post(onError);
            }
        });
    }


    /**
     * Wraps uploadFileTo and parses its text response into an UploadAudioResult. A parse exception
     * posts onError instead of onSuccess.
     */
    public void uploadFile(String url, ArrayList<Pair<String, String>> list, File file, final HandlerWrapper handlerWrapper, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onSuccess, final Runnable onError) {
        uploadFileTo(url, list, file, handlerWrapper, new RunnableWithParams<String>() {
            @Override
            public void run() {
                try {
                    UploadAudioResultParser parser = (UploadAudioResultParser) parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                    final UploadAudioResultParser.UploadAudioResult result = parser.parse(getParam());
                    onSuccess.setParam(result);
                    handlerWrapper.post(onSuccess);
                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Fail to parse result: " + getParam());
                    handlerWrapper.post(onError);
                }
            }
        }, onError);
    }

    /**
     * Like uploadString, but after all parameter parts it adds one part named audio holding the
     * file's UTF-8 text, for example the Base64 recording. Every outcome is posted through
     * handlerWrapper, so it must not be null. The POST runs on the calling thread.
     */
    public void uploadFileTo(String url, ArrayList<Pair<String, String>> parameters, File file, final HandlerWrapper handlerWrapper, final RunnableWithParams<String> onSuccess, final Runnable onError) {
        String finalUrl = url;
        finalUrl = setCommonStaticParameters(finalUrl);
        finalUrl = setCommonDynamicParameters(finalUrl);

        try {
            URL url1 = new URL(finalUrl);
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            final String BOUNDARY = "Asrf" + Calendar.getInstance().getTimeInMillis();

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream outputStream = connection.getOutputStream();
            StringBuilder postDataBuilder = new StringBuilder();

            postDataBuilder.append("--" + BOUNDARY + "\r\n");

            // Unlike uploadString, each parameter is followed by a boundary line, because the
            // audio part always follows; a null list throws and ends in onError.
            for (Pair<String, String> param : parameters) {
                postDataBuilder.append("Content-Disposition: form-data; name=\"" + param.getLeftValue() + "\"" + "\r\n");
                postDataBuilder.append("\r\n");
                postDataBuilder.append(param.getRightValue());
                postDataBuilder.append("\r\n");

                postDataBuilder.append("--" + BOUNDARY + "\r\n");
            }
            String postData = readFileData(file.getAbsolutePath());
            postDataBuilder.append("Content-Disposition: form-data; name=\"audio\"" + "\r\n");
            postDataBuilder.append("\r\n");
            postDataBuilder.append(postData);

            postDataBuilder.append("\r\n--" + BOUNDARY + "--\r\n");

            outputStream.write(postDataBuilder.toString().getBytes());
            outputStream.flush();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader reader;
                StringBuilder sb = null;
                try {
                    reader = new InputStreamReader(inputStream);

                    try {
                        sb = new StringBuilder();
                        final int BUF_SIZE = 1024;
                        char[] buff = new char[BUF_SIZE];
                        int size = -1;
                        while ((size = reader.read(buff)) != -1) {
                            sb.append(buff, 0, size);
                        }

                    } catch (Exception e) {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", e);
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", e);
                } finally {
                    inputStream.close();
                }

                // sb stays null only if creating the reader failed, and then onError is posted
                // instead of an empty success.
                if (sb != null) {
                    String response = sb.toString();
                    onSuccess.setParam(response);
                    handlerWrapper.post(onSuccess);
                } else {
                    LogFactory.get().e(MirabexHttpUtils.class, "Fail to read post data");
                    handlerWrapper.post(onError);
                }

            } else {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + connection.getResponseCode());
                handlerWrapper.post(onError);
            }

        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", e);
            handlerWrapper.post(onError);
        }
    }

    /**
     * Rewrites the http.agent system property so it starts with the current call sign, taken from
     * preferences key SHARED_LAST_CALL_SIGN when none is passed. A different call sign added
     * earlier is removed first, and the one added is saved in preferences. Nothing changes when
     * http.agent is empty.
     */
    public static void updateUserAgent(Context context, String newCallSign) {

        String newUserAgent;
        String defaultUserAgent = System.getProperty("http.agent");

        if (!TextUtils.isEmpty(defaultUserAgent)) {
            String previousCallSign;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            previousCallSign = sharedPreferences.getString(CALL_SIGN_USED_IN_USER_AGENT, null);

            if (StringUtils.isEmpty(newCallSign)) {
                newCallSign = sharedPreferences.getString("SHARED_LAST_CALL_SIGN", null);
            }
            if (!TextUtils.isEmpty(previousCallSign) && defaultUserAgent.contains(previousCallSign)
                    && !previousCallSign.equalsIgnoreCase(newCallSign)) {

                // Removal splits on '/' and drops segments containing the old call sign: with
                // previous ABC and new XYZ, "ABC/Agent/2.1 (X)" becomes "Agent/2.1 (X)" and then
                // "XYZ/Agent/2.1 (X)".
                String[] agentSplited = defaultUserAgent.split("/");
                StringBuilder newUA = new StringBuilder();
                if (agentSplited != null && agentSplited.length > 0) {
                    for (int i = 0; i < agentSplited.length - 1; i++) {
                        if (!agentSplited[i].contains(previousCallSign)) {
                            newUA.append(agentSplited[i]).append("/");
                        }
                    }

                    if (!agentSplited[agentSplited.length - 1].contains(previousCallSign)) {
                        newUA.append(agentSplited[agentSplited.length - 1]);
                    }

                }
                defaultUserAgent = newUA.toString();

            }
            // The prefix is skipped when the agent already starts with the call sign and '/', so
            // repeated calls do not stack "XYZ/XYZ/".
            if (!TextUtils.isEmpty(newCallSign) && !defaultUserAgent.startsWith(newCallSign + "/")) {
                newUserAgent = newCallSign + "/" + defaultUserAgent;
                sharedPreferences.edit().putString(CALL_SIGN_USED_IN_USER_AGENT, newCallSign).commit();
            } else {
                newUserAgent = defaultUserAgent;
            }

            System.setProperty("http.agent", newUserAgent);
        }
    }


    public static boolean sendEmailWithFiles(final Context context, String[] emails, String subject, String text, List<File> attachList) {
        boolean result;
        if (attachList != null && attachList.size() > 0) {
            ArrayList<Uri> uriList = new ArrayList<>();
            for (File file : attachList) {
                uriList.add(Uri.fromFile(file));
            }
            result = sendEmail(context, emails, subject, text, uriList);

        } else {
            result = sendEmail(context, emails, subject, text, null);
        }
        return result;
    }

    /**
     * Opens a chooser for an ACTION_SEND_MULTIPLE mail intent. It returns true only when there is
     * at least one recipient and the chooser started without ActivityNotFoundException.
     */
    public static boolean sendEmail(final Context context, String[] emails, String subject, String text, List<Uri> attachments) {
        boolean wasSendIntentCreated = false;
        if (emails != null && emails.length > 0) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);


            if (attachments != null && attachments.size() > 0) {
                ArrayList<Uri> listUris;
                // putParcelableArrayListExtra needs an ArrayList, so other List types are copied
                // into one.
                if (!(attachments instanceof ArrayList<?>)) {
                    listUris = new ArrayList(attachments);
                } else {
                    listUris = (ArrayList) attachments;
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUris);
            }

            try {
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_send_title)));
                wasSendIntentCreated = true;
            } catch (ActivityNotFoundException ex) {
            }
        }

        return wasSendIntentCreated;
    }

    /**
     * Count of space bytes written before and after the log content inside the Base64 part; 2100
     * bytes encode to 2800 characters.
     */
    private static final int ADDITIONAL_LOGS_SPACES = 2100;

    /**
     * On a new thread, POSTs a multipart body whose log_type part is logsFrom and whose log_file
     * part is Base64 of the collected logs. The logs come from the file logger's files, else the
     * in-memory last logs, else a localized failure text, with ad logs appended when present. The
     * parsed result or error is posted through handlerWrapper.
     */
    public void uploadLogs(final HandlerWrapper handlerWrapper, String url, String logsFrom, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onSuccess, final Runnable onError) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String finalUrl = url;
                finalUrl = setCommonStaticParameters(finalUrl);
                finalUrl = setCommonDynamicParameters(finalUrl);

                try {
                    URL url1 = new URL(finalUrl);
                    HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                    // Timeouts are 10 minutes here, far longer than the request timeouts, because
                    // the whole log set is sent in one request.
                    connection.setConnectTimeout(1000 * 60 * 10);// 10 min
                    connection.setReadTimeout(1000 * 60 * 10);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");

                    final String BOUNDARY = "Asrf" + Calendar.getInstance().getTimeInMillis();

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    OutputStream outputStream = connection.getOutputStream();

                    // The header parts go to the raw stream unencoded, and only what follows the
                    // log_file header goes through the Base64 wrapper.
                    String defaultData = "--" + BOUNDARY + "\r\n" +
                            "Content-Disposition: form-data; name=\"log_type\"" + "\r\n" + "\r\n" +
                            logsFrom + "\r\n" +
                            "--" + BOUNDARY + "\r\n" +
                            "Content-Disposition: form-data; name=\"log_file\"" + "\r\n" + "\r\n";

                    outputStream.write(defaultData.getBytes());

                    LogFactory.get().close();

                    Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);

                    Log logger = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                    List<File> logFileList = new ArrayList<>();

                    if (logger != null && logger instanceof ToFileLoggerNoEncrypt) {
                        logFileList.addAll(Arrays.asList(((ToFileLoggerNoEncrypt) logger).listLogFiles()));
                    }

                    byte[] spaceSymbol = " ".getBytes();
                    for (int i = 0; i < ADDITIONAL_LOGS_SPACES; i++) {
                        base64OutputStream.write(spaceSymbol);
                    }
                    base64OutputStream.flush();

                    // Set as soon as any one log file has been copied completely; a later file
                    // that fails to read does not clear it.
                    boolean fileListFull = false;
                    if (logFileList.size() > 0) {
                        byte[] localBuffer = new byte[1024];
                        for (File f : logFileList) {
                            base64OutputStream.write(("\n\n ---" + f.getName() + "--- \n").getBytes());
                            InputStream is = null;
                            try {
                                is = new FileInputStream(f);
                                int len;
                                while ((len = is.read(localBuffer)) != -1) {
                                    base64OutputStream.write(localBuffer, 0, len);
                                }
                                fileListFull = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The in-memory last logs are used only when no log file was copied.
                    if (!fileListFull) {
                        Log lastLogger = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);//try last by in memory
                        if (lastLogger != null && lastLogger instanceof SaveLastLogger) {
                            String lastLogs = ((SaveLastLogger) lastLogger).getLastLogs();
                            if (!TextUtils.isEmpty(lastLogs)) {
                                String label = "20kb";
                                String head = "\n\n --- Dump last logs " + label + " --- \n";
                                base64OutputStream.write(head.getBytes());
                                base64OutputStream.write(lastLogs.getBytes());
                                fileListFull = true;
                            }
                        }
                    }

                    // Without file or in-memory logs, the localized text
                    // email_fail_to_collect_logs_text is sent so the part is not empty.
                    if (!fileListFull) {
                        base64OutputStream.write(context.getString(R.string.email_fail_to_collect_logs_text).getBytes());
                    }

                    // Ad logs are appended in their own labelled section whichever earlier source
                    // was used.
                    Log lastAdLogger = LogFactory.getBy(LogFactory.LogNames.SPECIAL_AD);//try last by in memory
                    if (lastAdLogger != null && lastAdLogger instanceof SaveLastLogger) {
                        String lastLogs = ((SaveLastLogger) lastAdLogger).getLastLogs();
                        if (!TextUtils.isEmpty(lastLogs)) {
                            String label = "20kb";
                            String head = "\n\n --- last ads logs " + label + " --- \n";
                            base64OutputStream.write(head.getBytes());
                            base64OutputStream.write(lastLogs.getBytes());
                        }
                    }

                    base64OutputStream.flush();
                    for (int i = 0; i < ADDITIONAL_LOGS_SPACES; i++) {
                        base64OutputStream.write(spaceSymbol);
                    }
                    base64OutputStream.flush();

                    // The closing boundary goes to the raw stream, outside the Base64 encoding.
                    outputStream.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
                    outputStream.flush();
                    base64OutputStream.close();

                    // On 200 the body is parsed as an UploadAudioResult and posted to onSuccess. A
                    // read or parse failure posts onError, and any other status or exception also
                    // posts onError.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        InputStreamReader reader;
                        StringBuilder sb;
                        String response;
                        try {
                            reader = new InputStreamReader(inputStream);
                            try {
                                sb = new StringBuilder();
                                final int BUF_SIZE = 1024;
                                char[] buff = new char[BUF_SIZE];
                                int size = -1;
                                while ((size = reader.read(buff)) != -1) {
                                    sb.append(buff, 0, size);
                                }
                                response = sb.toString();

                                UploadAudioResultParser parser = (UploadAudioResultParser) parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                                final UploadAudioResultParser.UploadAudioResult result = parser.parse(response);
                                onSuccess.setParam(result);
                                handlerWrapper.post(onSuccess);

                            } catch (Exception e) {
                                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", e);
                                handlerWrapper.post(onError);
                            } finally {
                                reader.close();
                            }
                        } catch (Exception e) {
                            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", e);
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + connection.getResponseCode());
                        handlerWrapper.post(onError);
                    }

                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", e);
                    handlerWrapper.post(onError);
                }
            }
        };
        Thread thread = new Thread(task, "UploadAudioThread");
        thread.start();
    }


}
