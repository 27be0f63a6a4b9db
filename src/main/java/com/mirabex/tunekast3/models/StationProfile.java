/*
 * Holds one station's configuration as a mutable bean: stream, image and MD5 addresses, ad and
 * alert settings, menu and player colors, and the raw JSON text it came from. Callers fill it
 * through setters and setJsonData. Reading it back is mostly direct field access. The main
 * exceptions are getJsonData, which merges the current streamUrls list and the preroll flag back
 * into the stored JSON before returning it, getAppSharingUrl, which falls back to appVersionUrl,
 * getStreamUrl(int), which returns an empty string for a bad index, and menuTypeFromString, which
 * turns text into a MenuTypes constant. Instances can also travel through Java serialization.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field values are never parsed out of jsonData here. The only link between the fields and the
 * JSON text runs the other way: getJsonData copies streamUrls and prerollVideoPrerollAudioEnabled
 * into that text.
 */
public class StationProfile implements Serializable, JsonStorable {

    /**
     * Integer codes held in menuType. They are not contiguous, since NO is 10, so code that treats
     * them as a range or an array index would misread NO. menuTypeFromString can only produce
     * LEFT_WITH_OLD (equal to DEFAULT), so the other values reach menuType only through
     * setMenuType.
     */
    public static class MenuTypes{
        public static final int OLD_RIGHT = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
        public static final int LEFT_WITH_OLD = 3;
        public static final int RIGHT_WITH_OLD = 4;
        public static final int NO = 10;

        /**
         * Этот тип меню совпадает со старым типом LEFT_WITH_OLD
         */
        public static final int DEFAULT = LEFT_WITH_OLD;
    }

    /**
     * Fixed so that serialized instances stay readable as fields change. Changing this number
     * makes streams written earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3344261374879893492L;

    /**
     * Key string exposed for other classes; nothing in this class reads it.
     */
    public static final String STATION_NAME = "station_name";

    /**
     * Codes compared against stationType. Because LIVE is 0, the same as an int field's default, a
     * profile whose type was never set reads as live.
     */
    public final static int STATION_TYPE_LIVE = 0;
    public final static int STATION_TYPE_PODCAST_PLAYER = 3;
    public final static int STATION_TYPE_DEFAULT = STATION_TYPE_LIVE;


    /**
     * Reference defaults only. The color fields below start at 0, not at these values, so a caller
     * that wants them must apply them through the setters. An Android color int of 0 is fully
     * transparent.
     */
    public final static int DEFAULT_MENU_BG_COLOR = Color.WHITE;
    public final static int DEFAULT_MENU_TEXT_COLOR = Color.BLACK;
    public final static int DEFAULT_PLAYER_BG_COLOR = Color.WHITE;
    public final static int DEFAULT_PLAYER_TEXT_COLOR = Color.WHITE;
    public final static int DEFAULT_PLAYER_TEXT_BG_COLOR = Color.BLACK;


    /**
     * JSON string data
     */
    private String jsonData;

    /**
     * Printed first by toString. It is set only through setStationId, and this class puts no
     * limits on the value.
     */
    private String stationId;

    /**
     * station display name
     */
    private String displayStationName;

    /**
     * station home page url
     */
    private String webSiteUrl;

    /**
     * Holds one of the STATION_TYPE_* codes by convention. setStationType stores any int without
     * checking it.
     */
    private int stationType;

    /**
     * station group name
     */
    private String groupName;

    /**
     * stream type
     */
    private String streamType;

    /**
     * main stream url
     */
    private String streamUrl;
    /**
     * Kept apart from streamUrl with its own accessors. Neither getJsonData nor toString includes
     * it.
     */
    private String streamUrlSrc;


    /**
     * additional stream parameters
     */
    private String streamParameters;

    /**
     * RSS XML config url
     */
    private String rssUrl;

    /**
     * splash screen image url
     */
    private String splashScreenUlr;

    /**
     * splash screen image file md5 summary
     */
    private String splashScreenMd5;

    /**
     * splash screen duration
     */
    private String splashDuration;

    /**
     * logo image url
     */
    private String logoUrl;

    /**
     * logo image file md5 summary
     */
    private String logoMd5;

    /**
     * icon image url
     */
    private String iconUrl;

    /**
     * icon image file md5 summary
     */
    private String iconMd5;

    /**
     * list background image url
     */
    private String listBackgroundUrl;

    /**
     * list background image file md5 summary
     */
    private String listBackgroundMd5;

    /**
     * main screen background image url
     */
    private String mainBackgroundUrl;

    /**
     * main screen background image file md5 summary
     */
    private String mainBackgroundMd5;

    /**
     * master page url
     */
    private String pageMasterUrl;

    /**
     * main audio message length
     */
    private long audioMessageDuration;

    /**
     * main audio  message url
     */
    private String audioMessageUrl;

    /**
     * available app version number.
     */
    private String appVersion;

    /**
     * latest app version download url.
     */
    private String appVersionUrl;

    /**
     * sharing applcation url.
     */
    private String appSharingUrl;

    /**
     * available app version title text .
     */
    private String appVersionText;

    /**
     * update app version control.
     */
    private String appVersionCtrl;

    /**
     * ad video site id for pre-roll video ad
     */
    private String adPrerollVideoSiteId;

    /**
     * ad video partner id for pre-roll video ad
     */
    private String adPrerollVideoPartnerId;

    /**
     * ad video additional display parameters
     */
    private String adPrerollVideoParameters;

    /**
     * ad video player width
     */
    private String adPrerollVideoWidth;

    /**
     * ad video player height
     */
    private String adPrerollVideoHeight;

    /**
     * ad video player restart time in background
     */
    private long adPrerollVideoRestartInBackground;

    /**
     * Written into the JSON by getJsonData as the string "1" or "0", under
     * pre_roll_video_pre_roll_audio. This happens only when streamUrls is non-empty.
     */
    private boolean prerollVideoPrerollAudioEnabled;

    /**
     * Plain address field. No method here relates it to the preroll flag above.
     */
    private String prerollAudioUrl;



    /**
     * ad interstitial display delay
     */
    private long adInerstitialDelay;

    /**
     * ad interstitial skip flags (foreground and background)
     */
    private boolean adInerstitialSkip;
    private boolean adInerstitialBackgroundSkip;


    /**
     * navigation control json format url.
     */
    private String navigationControlUrl;

    /**
     * navigation control file MD5 summary.
     */
    private String navigationControlMd5;

    /**
     * promo screen html url.
     */
    private String promoUrl;

    /**
     * Currently used http-server.
     */
    private String currentUrl;

    /**
     * Hd line xml feed url.
     */
    private String hdLineUrl;

    /**
     * Advert slider url.
     */
    private String sliderUrl;

    /**
     * Alarm audio url
     */
    private String alarmUrl;

    /**
     * Audio intro on alarm play
     */
    private String alarmIntro;

    /**
     * XML stream alert feed
     */
    private String streamAlertUrl;

    /**
     * Alert stream url xml format url.
     */
    private String alertUrl;

    /**
     * Next screen url.
     */
    private String nextScreenUrl;

    /**
     * Json format stationlist url.
     */
    private String stationListUrl;

    /**
     * Podcast search url.
     */
    private String podcastSearchUrl;

    /**
     * Text setting separate from the int menuType, which menuTypeFromString fills. Setting one
     * does not change the other.
     */
    private String menuOpen;

    /**
     * Ad server sync specification.
     */
    private int adSync;

    /**
     * Ad server sync poll interval.
     */
    private long adSyncPoll;

    /**
     * Ad server sync specification url.
     */
    private String adSyncUrl;

    /**
     * Daily Wifi check.
     */
    private String adWifiCheck;

    /**
     * Google analytics code.
     */
    private String analyticsCode;

    /**
     * Url of the traffic service.
     */
    private String trafficUrl;

    /**
     * Url of the traffic alert enabled image.
     */
    private String trafficAlertEnabledImgUrl;

    /**
     * MD5 sum of traffic alert enabled image file.
     */
    private String trafficAlertEnabledImgMd5;

    /**
     * Url of the traffic alert pressed image.
     */
    private String trafficAlertPressedImgUrl;

    /**
     * MD5 sum of traffic alert pressed image file.
     */
    private String trafficAlertPressedImgMd5;

    /**
     * Url of the weather json service.
     */
    private String weatherUrl;

    /**
     * Urls of the traffic and weather alert audio
     */
    private String trafficAudioUrl;
    private String weatherAudioUrl;

    /**
     * Url of the traffic service
     */
    private String trafficServiceUrl;

    /**
     * Url of the weather alert enabled image.
     */
    private String weatherAlertEnabledImgUrl;

    /**
     * MD5 sum of weather alert enabled image file.
     */
    private String weatherAlertEnabledImgMd5;

    /**
     * Url of the weather alert pressed image.
     */
    private String weatherAlertPressedImgUrl;

    /**
     * MD5 sum of weather alert pressed image file.
     */
    private String weatherAlertPressedImgMd5;

    /**
     * Registration server url
     */
    private String registrationUrl;

    /**
     * Starts as an empty list rather than null, so addStreamUrls and getJsonData work on a fresh
     * profile. setStreamUrls stores the caller's list reference itself, so later addStreamUrls
     * calls change that caller's list. Storing null disables both addStreamUrls and the merge in
     * getJsonData.
     */
    private List<String> streamUrls = new ArrayList<String>();
    /**
     * Numeric stream settings start at 0 until set. The setters accept any int, including
     * negatives.
     */
    private int channelCount;
    private int sampleRate;
    private boolean fullMultistationMenu;
    /**
     * Count field stored as given. Nothing here limits it or uses it.
     */
    private int rssHeadlines;
    private String callSign;
    private String multistationCallSign;
    private String breakingNewsUrl;

    /**
     * Image address and MD5 pair, like the splash, logo and icon pairs. The two values are set
     * independently and are not checked against each other.
     */
    private String noCoverUrl;
    private String noCoverMd5;

    /**
     * pre-roll ad library type
     */
    private int adPrerollLibType = 2;


    /**
     * Counter kept only as state. No method here increments, resets or bounds it.
     */
    private int loginSkipCounter;

    private String appLogUrl;
    /**
     * Starts at 1.0f, so a profile whose config never sets a scale keeps the menu logo at its
     * natural size.
     */
    private float menuLogoScale = 1.0f;
    /**
     * Starts at MenuTypes.DEFAULT. It changes through setMenuType (any int) or menuTypeFromString
     * (always DEFAULT here, see below).
     */
    private int menuType = MenuTypes.DEFAULT;
    /**
     * Each menu and player color is kept twice, as a parsed int and as its source string. The
     * setters are independent, so whoever sets one must set the matching one, or the two forms
     * drift apart.
     */
    private int menuBgColor;
    private String menuBgColorString;
    private String menuTextColorString;
    private int menuTextColor;
    private String playerBgColorString;
    private int playerBgColor;
    private String playerTextColorString;
    private int playerTextColor;
    /**
     * Int part of the player text background pair. Like the other color ints, it is 0 until set,
     * not DEFAULT_PLAYER_TEXT_BG_COLOR.
     */
    private int playerTextBackgroundColor;
    private String playerTextBackgroundColorString;
    /**
     * True by default, so auto-on holds unless a config clears it.
     */
    private boolean radioAutoOn = true;

    /**
     * true if JSON parse is successful else false
     */
    private boolean isLoadComplete;

    /**
     * JsonStorable accessor. The flag is stored only; nothing in this class sets it from a parse
     * result.
     */
    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    /**
     * Stores whatever callers report. getJsonData does not change this flag even when its own
     * parse fails.
     */
    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * Returns the stored JSON text, first merging in live state when streamUrls is non-null and
     * non-empty. It re-parses jsonData, puts the list as a stream_urls array in list order, puts
     * the preroll flag, then writes the result back into jsonData. For example, {"a":1} with list
     * [u1,u2] and the flag true becomes text holding a:1, stream_urls [u1,u2] and
     * pre_roll_video_pre_roll_audio "1". The Context argument is not used. With an empty or null
     * list, jsonData comes back untouched, so any earlier stream_urls value in it stays.
     */
    @Override
    public String getJsonData(Context context) {
        if (streamUrls != null && !streamUrls.isEmpty()) {
            try {
                // Parsed fresh on each call. Null or non-object text throws here, which skips the
                // whole merge.
                JSONObject json = new JSONObject(jsonData);
                JSONArray streamUrlsJson = new JSONArray();
                for (String streamUrl : streamUrls) {
                    streamUrlsJson.put(streamUrl);
                }
                // put replaces any existing stream_urls key, so repeated calls do not pile up
                // arrays. The array always mirrors the list as it is now.
                json.put("stream_urls", streamUrlsJson);

                // Stored as the string "1" or "0", not as a JSON boolean, so readers of this key
                // must compare strings.
                if (prerollVideoPrerollAudioEnabled) {
                    json.put("pre_roll_video_pre_roll_audio", "1");
                } else {
                    json.put("pre_roll_video_pre_roll_audio", "0");
                }

                // Writing back makes this getter change stored state. Later calls and
                // serialization see the merged text even if streamUrls is emptied afterwards.
                jsonData = json.toString();
                // Asks the VM to collect the parsed tree it just dropped. The VM may ignore the
                // request.
                System.gc();
            } catch (Exception e) {
                // Any exception during parse or put is logged here, and the method falls through
                // to return jsonData unchanged.
                LogFactory.get().e(StationProfile.class, "getJsonDataError", e);
            }

        }
        return jsonData;
    }

    public int getPlayerTextBackgroundColor() {
        return playerTextBackgroundColor;
    }

    public void setPlayerTextBackgroundColor(int playerTextBackgroundColor) {
        this.playerTextBackgroundColor = playerTextBackgroundColor;
    }

    public String getPlayerTextBackgroundColorString() {
        return playerTextBackgroundColorString;
    }

    public void setPlayerTextBackgroundColorString(String playerTextBackgroundColorString) {
        this.playerTextBackgroundColorString = playerTextBackgroundColorString;
    }

    public boolean isRadioAutoOn() {
        return radioAutoOn;
    }

    public void setRadioAutoOn(boolean radioAutoOn) {
        this.radioAutoOn = radioAutoOn;
    }

    public String getAlarmIntro() {
        return alarmIntro;
    }

    public void setAlarmIntro(String alarmIntro) {
        this.alarmIntro = alarmIntro;
    }

    public String getStreamAlertUrl() {
        return streamAlertUrl;
    }

    public void setStreamAlertUrl(String streamAlertUrl) {
        this.streamAlertUrl = streamAlertUrl;
    }

    public String getTrafficUrl() {
        return trafficUrl;
    }

    public String getTrafficServiceUrl() {
        return trafficServiceUrl;
    }

    public void setTrafficServiceUrl(String trafficServiceUrl) {
        this.trafficServiceUrl = trafficServiceUrl;
    }

    public String getTrafficAudioUrl() {
        return trafficAudioUrl;
    }



    public void setTrafficAudioUrl(String trafficAudioUrl) {
        this.trafficAudioUrl = trafficAudioUrl;
    }

    public void setTrafficUrl(String trafficUrl) {
        this.trafficUrl = trafficUrl;
    }

    public int getLoginSkipCounter() {
        return loginSkipCounter;
    }

    public void setLoginSkipCounter(int loginSkipCounter) {
        this.loginSkipCounter = loginSkipCounter;
    }

    /**
     * Stores the text without parsing it. Malformed JSON shows up only later, as the logged error
     * in getJsonData.
     */
    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Direct field read. The value can be null if no config set it.
     */
    public String getDisplayStationName() {
        return displayStationName;
    }

    public void setDisplayStationName(String displayStationName) {
        this.displayStationName = displayStationName;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public void setWebSiteUrl(String webSiteUrl) {
        this.webSiteUrl = webSiteUrl;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the raw code, 0 (live) unless set. Callers compare it with the STATION_TYPE_*
     * constants.
     */
    public int getStationType() {
        return stationType;
    }

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public long getAudioMessageDuration() {
        return audioMessageDuration;
    }

    public void setAudioMessageDuration(long audioMessageDuration) {
        this.audioMessageDuration = audioMessageDuration;
    }

    public String getAudioMessageUrl() {
        return audioMessageUrl;
    }

    public void setAudioMessageUrl(String audioMessageUrl) {
        this.audioMessageUrl = audioMessageUrl;
    }

    /**
     * Single-address field, separate from the streamUrls list. It is not derived from, and does
     * not feed, getStreamUrl(int).
     */
    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrlSrc() {
        return streamUrlSrc;
    }

    public void setStreamUrlSrc(String streamUrlSrc) {
        this.streamUrlSrc = streamUrlSrc;
    }

    public String getStreamParameters() {
        return streamParameters;
    }

    public void setStreamParameters(String streamParameters) {
        this.streamParameters = streamParameters;
    }

    public String getAlarmUrl() {
        return alarmUrl;
    }

    public void setAlarmUrl(String alarmUrl) {
        this.alarmUrl = alarmUrl;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    /**
     * Keeps the field's spelling, so callers must use this exact name.
     */
    public String getSplashScreenUlr() {
        return splashScreenUlr;
    }

    public void setSplashScreenUlr(String splashScreenUlr) {
        this.splashScreenUlr = splashScreenUlr;
    }

    public String getSplashScreenMd5() {
        return splashScreenMd5;
    }

    public void setSplashScreenMd5(String splashScreenMd5) {
        this.splashScreenMd5 = splashScreenMd5;
    }

    public String getSplashDuration() {
        return splashDuration;
    }

    public void setSplashDuration(String splashDuration) {
        this.splashDuration = splashDuration;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public void setLogoMd5(String logoMd5) {
        this.logoMd5 = logoMd5;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconMd5() {
        return iconMd5;
    }

    public void setIconMd5(String iconMd5) {
        this.iconMd5 = iconMd5;
    }

    public String getListBackgroundUrl() {
        return listBackgroundUrl;
    }

    public void setListBackgroundUrl(String listBackgroundUrl) {
        this.listBackgroundUrl = listBackgroundUrl;
    }

    public String getListBackgroundMd5() {
        return listBackgroundMd5;
    }

    public void setListBackgroundMd5(String listBackgroundMd5) {
        this.listBackgroundMd5 = listBackgroundMd5;
    }

    public String getMainBackgroundUrl() {
        return mainBackgroundUrl;
    }

    public void setMainBackgroundUrl(String mainBackgroundUrl) {
        this.mainBackgroundUrl = mainBackgroundUrl;
    }

    public String getMainBackgroundMd5() {
        return mainBackgroundMd5;
    }

    public void setMainBackgroundMd5(String mainBackgroundMd5) {
        this.mainBackgroundMd5 = mainBackgroundMd5;
    }

    public String getPageMasterUrl() {
        return pageMasterUrl;
    }

    public void setPageMasterUrl(String pageMasterUrl) {
        this.pageMasterUrl = pageMasterUrl;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionUrl() {
        return appVersionUrl;
    }

    public void setAppVersionUrl(String appVersionUrl) {
        this.appVersionUrl = appVersionUrl;
    }

    public String getAppVersionCtrl() {
        return appVersionCtrl;
    }

    public void setAppVersionCtrl(String appVersionCtrl) {
        this.appVersionCtrl = appVersionCtrl;
    }

    /**
     * Falls back when the sharing address is null or empty, which is TextUtils.isEmpty's test. For
     * example, appSharingUrl "" with appVersionUrl "x" logs a warning and returns "x". The
     * fallback value is returned as is, so the result can still be null when both are unset.
     */
    public String getAppSharingUrl() {

        if (TextUtils.isEmpty(appSharingUrl)) {
            Log log = LogFactory.get();
            log.w(StationProfile.class, "Share app url is Empty, use AppVersionUrl=" + appVersionUrl);
            return appVersionUrl;
        } else {
            return appSharingUrl;
        }
    }

    public void setAppSharingUrl(String appSharingUrl) {
        this.appSharingUrl = appSharingUrl;
    }

    public String getAppVersionText() {
        return appVersionText;
    }

    public void setAppVersionText(String appVersionText) {
        this.appVersionText = appVersionText;
    }

    public String getAdPrerollVideoSiteId() {
        return adPrerollVideoSiteId;
    }

    public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
        this.adPrerollVideoSiteId = adPrerollVideoSiteId;
    }

    public String getAdPrerollVideoPartnerId() {
        return adPrerollVideoPartnerId;
    }

    public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
        this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
    }

    public String getAdPrerollVideoParameters() {
        return adPrerollVideoParameters;
    }

    public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
        this.adPrerollVideoParameters = adPrerollVideoParameters;
    }

    public String getAdPrerollVideoWidth() {
        return adPrerollVideoWidth;
    }

    public void setAdPrerollVideoWidth(String adPrerollVideoWidth) {
        this.adPrerollVideoWidth = adPrerollVideoWidth;
    }

    public String getAdPrerollVideoHeight() {
        return adPrerollVideoHeight;
    }

    public void setAdPrerollVideoHeight(String adPrerollVideoHeight) {
        this.adPrerollVideoHeight = adPrerollVideoHeight;
    }

    public long getAdPrerollVideoRestartInBackground() {
        return adPrerollVideoRestartInBackground;
    }

    public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground) {
        this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
    }


    /**
     * Delay stored as a long and returned unchanged. This class does no unit conversion.
     */
    public long getAdInerstitialDelay() {
        return adInerstitialDelay;
    }

    public String getPrerollAudioUrl() {
        return prerollAudioUrl;
    }

    public void setPrerollAudioUrl(String prerollAudioUrl) {
        this.prerollAudioUrl = prerollAudioUrl;
    }

    public void setAdInerstitialDelay(long adInerstitialDelay) {
        this.adInerstitialDelay = adInerstitialDelay;
    }

    public String getNavigationControlUrl() {
        return navigationControlUrl;
    }

    public void setNavigationControlUrl(String navigationControlUrl) {
        this.navigationControlUrl = navigationControlUrl;
    }

    public String getNavigationControlMd5() {
        return navigationControlMd5;
    }

    public void setNavigationControlMd5(String navigationControlMd5) {
        this.navigationControlMd5 = navigationControlMd5;
    }

    public String getPromoUrl() {
        return promoUrl;
    }

    public void setPromoUrl(String promoUrl) {
        this.promoUrl = promoUrl;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getHdLineUrl() {
        return hdLineUrl;
    }

    public void setHdLineUrl(String hdLineUrl) {
        this.hdLineUrl = hdLineUrl;
    }

    public String getSliderUrl() {
        return sliderUrl;
    }

    public void setSliderUrl(String sliderUrl) {
        this.sliderUrl = sliderUrl;
    }

    public String getAlertUrl() {
        return alertUrl;
    }

    public void setAlertUrl(String alertUrl) {
        this.alertUrl = alertUrl;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public String getStationListUrl() {
        return stationListUrl;
    }

    public void setStationListUrl(String stationListUrl) {
        this.stationListUrl = stationListUrl;
    }

    public String getMenuOpen() {
        return menuOpen;
    }

    public void setMenuOpen(String menuOpen) {
        this.menuOpen = menuOpen;
    }

    public int getAdSync() {
        return adSync;
    }

    public void setAdSync(int adSync) {
        this.adSync = adSync;
    }

    public long getAdSyncPoll() {
        return adSyncPoll;
    }

    public void setAdSyncPoll(long adSyncPoll) {
        this.adSyncPoll = adSyncPoll;
    }

    public String getAdSyncUrl() {
        return adSyncUrl;
    }

    public void setAdSyncUrl(String adSyncUrl) {
        this.adSyncUrl = adSyncUrl;
    }

    public String getAdWifiCheck() {
        return adWifiCheck;
    }

    public void setAdWifiCheck(String adWifiCheck) {
        this.adWifiCheck = adWifiCheck;
    }

    public String getAnalyticsCode() {
        return analyticsCode;
    }

    public void setAnalyticsCode(String analyticsCode) {
        this.analyticsCode = analyticsCode;
    }

    public String getTrafficAlertEnabledImgUrl() {
        return trafficAlertEnabledImgUrl;
    }

    public void setTrafficAlertEnabledImgUrl(String trafficAlertEnabledImgUrl) {
        this.trafficAlertEnabledImgUrl = trafficAlertEnabledImgUrl;
    }

    public String getTrafficAlertEnabledImgMd5() {
        return trafficAlertEnabledImgMd5;
    }

    public void setTrafficAlertEnabledImgMd5(String trafficAlertEnabledImgMd5) {
        this.trafficAlertEnabledImgMd5 = trafficAlertEnabledImgMd5;
    }

    public String getTrafficAlertPressedImgUrl() {
        return trafficAlertPressedImgUrl;
    }

    public void setTrafficAlertPressedImgUrl(String trafficAlertPressedImgUrl) {
        this.trafficAlertPressedImgUrl = trafficAlertPressedImgUrl;
    }

    public String getTrafficAlertPressedImgMd5() {
        return trafficAlertPressedImgMd5;
    }

    public void setTrafficAlertPressedImgMd5(String trafficAlertPressedImgMd5) {
        this.trafficAlertPressedImgMd5 = trafficAlertPressedImgMd5;
    }

    public String getWeatherUrl() {
        return weatherUrl;
    }

    public void setWeatherUrl(String weatherUrl) {
        this.weatherUrl = weatherUrl;
    }

    public String getWeatherAudioUrl() {
        return weatherAudioUrl;
    }

    public void setWeatherAudioUrl(String weatherAudioUrl) {
        this.weatherAudioUrl = weatherAudioUrl;
    }

    public String getWeatherAlertEnabledImgUrl() {
        return weatherAlertEnabledImgUrl;
    }

    public void setWeatherAlertEnabledImgUrl(String weatherAlertEnabledImgUrl) {
        this.weatherAlertEnabledImgUrl = weatherAlertEnabledImgUrl;
    }

    public String getWeatherAlertEnabledImgMd5() {
        return weatherAlertEnabledImgMd5;
    }

    public void setWeatherAlertEnabledImgMd5(String weatherAlertEnabledImgMd5) {
        this.weatherAlertEnabledImgMd5 = weatherAlertEnabledImgMd5;
    }

    public String getWeatherAlertPressedImgUrl() {
        return weatherAlertPressedImgUrl;
    }

    public void setWeatherAlertPressedImgUrl(String weatherAlertPressedImgUrl) {
        this.weatherAlertPressedImgUrl = weatherAlertPressedImgUrl;
    }

    public String getWeatherAlertPressedImgMd5() {
        return weatherAlertPressedImgMd5;
    }

    public void setWeatherAlertPressedImgMd5(String weatherAlertPressedImgMd5) {
        this.weatherAlertPressedImgMd5 = weatherAlertPressedImgMd5;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    /**
     * Returns the live list itself, not a copy. Edits through it change what getJsonData writes
     * and what getStreamUrl(int) returns.
     */
    public List<String> getStreamUrls() {
        return streamUrls;
    }

    /**
     * Keeps the given reference. Passing null turns off the getJsonData merge and makes
     * addStreamUrls a no-op.
     */
    public void setStreamUrls(List<String> streamUrls) {
        this.streamUrls = streamUrls;
    }

    /**
     * Appends the given entries in order, keeping duplicates. It does nothing when the stored list
     * is null. A null argument makes ArrayList.addAll throw NullPointerException, since the
     * argument is not checked.
     */
    public void addStreamUrls(List<String> streamUrls) {
        if (this.streamUrls != null) {
            this.streamUrls.addAll(streamUrls);
        }
    }

    /**
     * Bounds-checked lookup that returns an empty string instead of throwing. With a list of size
     * 2, indexes 0 and 1 return entries, while -1 or 2 return "". A null entry inside the list is
     * still returned as null.
     */
    public String getStreamUrl(int streamUrlIndex) {
        if (streamUrls == null || streamUrlIndex < 0 || streamUrlIndex >= streamUrls.size()) {
            return "";
        }
        return streamUrls.get(streamUrlIndex);
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public boolean isFullMultistationMenu() {
        return fullMultistationMenu;
    }

    public void setFullMultistationMenu(boolean fullMultistationMenu) {
        this.fullMultistationMenu = fullMultistationMenu;
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    public void setRssHeadlines(int rssHeadlines) {
        this.rssHeadlines = rssHeadlines;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getMultistationCallSign() {
        return multistationCallSign;
    }

    public void setMultistationCallSign(String multistationCallSign) {
        this.multistationCallSign = multistationCallSign;
    }

    public String getBreakingNewsUrl() {
        return breakingNewsUrl;
    }

    public void setBreakingNewsUrl(String breakingNewsUrl) {
        this.breakingNewsUrl = breakingNewsUrl;
    }


    /**
     * Prints a fixed subset of fields. The stream list, colors, menu settings and the traffic and
     * weather fields are left out, and currentUrl appears under the label getCurrentUrl.
     */
    @Override
    public String toString() {
        return "StationProfile [stationId=" + stationId + " displayStationName=" + displayStationName + ", webSiteUrl="
                + webSiteUrl + ", stationType=" + stationType + ", streamType=" + streamType + ", streamUrl="
                + streamUrl + ", streamParameters=" + streamParameters + ", rssUrl=" + rssUrl + ", splashScreenUlr="
                + splashScreenUlr + ", splashScreenMd5=" + splashScreenMd5 + ", splashDuration=" + splashDuration
                + ", logoUrl=" + logoUrl + ", logoMd5=" + logoMd5 + ", iconUrl=" + iconUrl + ", iconMd5=" + iconMd5
                + ", listBackgroundUrl=" + listBackgroundUrl + ", listBackgroundMd5=" + listBackgroundMd5
                + ", mainBackgroundUrl=" + mainBackgroundUrl + ", mainBackgroundMd5=" + mainBackgroundMd5
                + ", appVersion=" + appVersion + ", appVersionUrl=" + appVersionUrl + ", appVersionCtrl="
                + appVersionCtrl + ", appVersionText=" + appVersionText + ", adPrerollVideoSiteId="
                + adPrerollVideoSiteId + ", adPrerollVideoPartnerId=" + adPrerollVideoPartnerId
                + ", adPrerollVideoParameters=" + adPrerollVideoParameters + ", adPrerollVideoWidth="
                + adPrerollVideoWidth + ", adPrerollVideoHeight=" + adPrerollVideoHeight + ", navigationControlUrl="
                + navigationControlUrl + ", navigationControlMd5=" + navigationControlMd5 + ", promoUrl=" + promoUrl
                + ", getCurrentUrl=" + currentUrl + ", hdLineUrl=" + hdLineUrl + ", sliderUrl=" + sliderUrl
                + ", alertUrl=" + alertUrl + ", nextScreenUrl=" + nextScreenUrl + ", stationListUrl=" + stationListUrl
                + ", podcastSearchUrl=" + podcastSearchUrl + ", menuOpen=" + menuOpen + ", adWifiCheck=" + adWifiCheck
                + ", analyticsCode=" + analyticsCode + "]";
    }

    /**
     * Foreground flag of the pair. It is false unless a config sets it.
     */
    public boolean getAdInerstitialSkip() {
        return adInerstitialSkip;
    }

    public void setAdInerstitialSkip(boolean adInerstitialSkip) {
        this.adInerstitialSkip = adInerstitialSkip;
    }

    /**
     * Background counterpart, read separately from getAdInerstitialSkip. Both default to false.
     */
    public boolean getAdInerstitialBackgroundSkip() {
        return adInerstitialBackgroundSkip;
    }

    public String getNoCoverMd5() {
        return noCoverMd5;
    }

    public void setNoCoverMd5(String noCoverMd5) {
        this.noCoverMd5 = noCoverMd5;
    }

    public String getNoCoverUrl() {
        return noCoverUrl;
    }

    public void setNoCoverUrl(String noCoverUrl) {
        this.noCoverUrl = noCoverUrl;
    }

    /**
     * Returns 2 unless setAdPrerollLibType was called, because the field is initialized to 2
     * rather than 0.
     */
    public int getAdPrerollLibType() {
        return adPrerollLibType;
    }

    public void setAdPrerollLibType(int adPrerollLibType) {
        this.adPrerollLibType = adPrerollLibType;
    }

    public void setAdInerstitialBackgroundSkip(boolean adInerstitialBackgroundSkip) {
        this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
    }

    /**
     * The same flag that getJsonData copies into the JSON text as "1" or "0".
     */
    public boolean isPrerollVideoPrerollAudioEnabled() {
        return prerollVideoPrerollAudioEnabled;
    }

    public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled) {
        this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
    }

    public String getAppLogUrl() {
        return appLogUrl;
    }

    public void setAppLogUrl(String appLogUrl) {
        this.appLogUrl = appLogUrl;
    }

    public String getPodcastSearchUrl() {
        return podcastSearchUrl;
    }

    public void setPodcastSearchUrl(String podcastSearchUrl) {
        this.podcastSearchUrl = podcastSearchUrl;
    }

    public float getMenuLogoScale() {
        return menuLogoScale;
    }

    public void setMenuLogoScale(float menuLogoScale) {
        this.menuLogoScale = menuLogoScale;
    }

    /**
     * Returns the stored code. It is not limited to the MenuTypes constants when it was set
     * through setMenuType.
     */
    public int getMenuType() {
        return menuType;
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public int getMenuBgColor() {
        return menuBgColor;
    }

    public void setMenuBgColor(int menuBgColor) {
        this.menuBgColor = menuBgColor;
    }

    public String getMenuBgColorString() {
        return menuBgColorString;
    }

    public void setMenuBgColorString(String menuBgColorString) {
        this.menuBgColorString = menuBgColorString;
    }

    public String getMenuTextColorString() {
        return menuTextColorString;
    }

    public void setMenuTextColorString(String menuTextColorString) {
        this.menuTextColorString = menuTextColorString;
    }

    public int getMenuTextColor() {
        return menuTextColor;
    }

    public void setMenuTextColor(int menuTextColor) {
        this.menuTextColor = menuTextColor;
    }

    public String getPlayerBgColorString() {
        return playerBgColorString;
    }

    public void setPlayerBgColorString(String playerBgColorString) {
        this.playerBgColorString = playerBgColorString;
    }

    public int getPlayerBgColor() {
        return playerBgColor;
    }

    public void setPlayerBgColor(int playerBgColor) {
        this.playerBgColor = playerBgColor;
    }

    public String getPlayerTextColorString() {
        return playerTextColorString;
    }

    public void setPlayerTextColorString(String playerTextColorString) {
        this.playerTextColorString = playerTextColorString;
    }

    public int getPlayerTextColor() {
        return playerTextColor;
    }

    public void setPlayerTextColor(int playerTextColor) {
        this.playerTextColor = playerTextColor;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Maps config text to menuType. Null or empty gives DEFAULT. Otherwise the text is lowercased,
     * so "List" and "LIST" both match "list" and give LEFT_WITH_OLD, while any other text gives
     * DEFAULT. Since DEFAULT equals LEFT_WITH_OLD, every input currently yields 3. The parameter
     * shadows the field, so the assignments must use this.menuType.
     */
    public void menuTypeFromString(String menuType) {
        if (TextUtils.isEmpty(menuType)) {
            this.menuType = MenuTypes.DEFAULT;
        } else {
            // Lowercasing uses the default locale, and it runs only after the empty check, so
            // menuType is non-null here.
            menuType = menuType.toLowerCase();
            // The switch on a String needs a non-null value, which the isEmpty branch above
            // guarantees.
            switch (menuType) {
                case "list":
                    this.menuType = MenuTypes.LEFT_WITH_OLD;
                    break;

                default:
                    this.menuType = MenuTypes.DEFAULT;
                    break;
            }
        }
    }

}
