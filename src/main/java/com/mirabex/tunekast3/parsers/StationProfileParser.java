/*
 * Builds a StationProfile from parsed JSON and keeps the raw text as its JSON data. Fields are
 * copied in this order: identity, stream settings, feature URLs, image URL and md5 pairs, app
 * version, ad and pre-roll settings, traffic and weather alerts, then menu and player styling.
 * Each colour is stored twice, as the raw string and as an int that color parses with a per-field
 * default. parseWithParams ignores its parameter and hands the text to the inherited parse.
 */
package com.mirabex.tunekast3.parsers;

import android.graphics.Color;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;

import org.json.JSONObject;

/**
 * Reads a station profile: the server's answer, or the copy StorageDAO kept (the same JSON with
 * "stream_urls" and "pre_roll_video_pre_roll_audio" as StationProfile.getJsonData merged them in).
 * The params form takes a Boolean (the app passes FALSE when restoring its copy); both forms read
 * the same keys.
 */
public class StationProfileParser extends JsonModelParser<StationProfile> implements ParserWithParams<StationProfile> {

	@Override
	public StationProfile parseWithParams(String value, Object param) {
		// The param is never read, so TRUE, FALSE, null or any other object give the same result.
		return parse(value);
	}

	@Override
	protected StationProfile parseJson(JSONObject json, String text) {
		StationProfile p = new StationProfile();
		// Keeps the input text as the profile's JSON data, whichever keys below are present.
		p.setJsonData(text);
		p.setStationId(json.optString("station_id"));
		p.setDisplayStationName(json.optString(StationProfile.STATION_NAME));
		p.setCallSign(json.optString("call_sign"));
		p.setMultistationCallSign(json.optString("multistation_call_sign"));
		p.setGroupName(json.optString("group_name"));
		p.setWebSiteUrl(json.optString("web_site_url"));
		// A missing or non-numeric station_type gives StationProfile.STATION_TYPE_DEFAULT rather
		// than 0.
		p.setStationType(json.optInt("station_type", StationProfile.STATION_TYPE_DEFAULT));
		// Defaults to true when the key is absent, because only a present key reaches flag; {}
		// gives true, while an explicit value decides.
		p.setRadioAutoOn(!json.has("radio_auto_on") || flag(json, "radio_auto_on"));

		p.setStreamType(json.optString("stream_type"));
		p.setStreamUrl(json.optString("stream_url"));
		p.setStreamUrlSrc(json.optString("stream_url_src"));
		p.setStreamParameters(json.optString("stream_parameters"));
		// The list form of stream URLs is added alongside the single stream_url set above.
		p.addStreamUrls(strings(json, "stream_urls"));
		p.setChannelCount(json.optInt("channel_count"));
		p.setSampleRate(json.optInt("sample_rate"));

		p.setRssUrl(json.optString("rss_url"));
		p.setRssHeadlines(json.optInt("rss_headlines"));
		p.setPageMasterUrl(json.optString("page_master_url"));
		p.setNavigationControlUrl(json.optString("navigation_control_url"));
		p.setNavigationControlMd5(json.optString("navigation_control_md5"));
		p.setCurrentUrl(json.optString("current_url"));
		p.setSliderUrl(json.optString("slider_url"));
		p.setStationListUrl(json.optString("station_list_url"));
		p.setFullMultistationMenu(flag(json, "full_multistation_menu"));
		p.setPodcastSearchUrl(json.optString("podcast_search_url"));
		p.setPromoUrl(json.optString("promo_url"));
		p.setHdLineUrl(json.optString("hd_line_url"));
		p.setAlertUrl(json.optString("alert_url"));
		p.setStreamAlertUrl(json.optString("stream_alert_url"));
		p.setNextScreenUrl(json.optString("nxt_scrn_url"));
		p.setBreakingNewsUrl(json.optString("breaking_news_url"));
		p.setRegistrationUrl(json.optString("registration_url"));
		p.setAppLogUrl(json.optString("app_log_url"));
		p.setAudioMessageUrl(json.optString("audio_message_url"));
		p.setAudioMessageDuration(json.optLong("audio_message_duration"));
		p.setAlarmUrl(json.optString("alarm_url"));
		p.setAlarmIntro(json.optString("alarm_intro"));

		p.setSplashScreenUlr(json.optString("splash_screen_url"));
		p.setSplashScreenMd5(json.optString("splash_screen_md5"));
		p.setSplashDuration(json.optString("splash_duration"));
		p.setLogoUrl(json.optString("logo_url"));
		p.setLogoMd5(json.optString("logo_md5"));
		p.setIconUrl(json.optString("icon_url"));
		p.setIconMd5(json.optString("icon_md5"));
		p.setListBackgroundUrl(json.optString("list_background_url"));
		p.setListBackgroundMd5(json.optString("list_background_md5"));
		p.setMainBackgroundUrl(json.optString("main_background_url"));
		p.setMainBackgroundMd5(json.optString("main_background_md5"));
		p.setNoCoverUrl(json.optString("no_cover_url"));
		p.setNoCoverMd5(json.optString("no_cover_md5"));

		p.setAppVersion(json.optString("app_version"));
		p.setAppVersionUrl(json.optString("app_version_url"));
		p.setAppVersionText(json.optString("app_version_text"));
		p.setAppVersionCtrl(json.optString("app_version_ctrl"));
		p.setAppSharingUrl(json.optString("app_sharing_url"));
		p.setLoginSkipCounter(json.optInt("login_skip_counter"));

		p.setAdPrerollVideoSiteId(json.optString("ad_pre_roll_video_site_id"));
		p.setAdPrerollVideoPartnerId(json.optString("ad_pre_roll_video_partner_id"));
		p.setAdPrerollVideoParameters(json.optString("ad_pre_roll_video_parameters"));
		p.setAdPrerollVideoWidth(json.optString("ad_pre_roll_video_width"));
		p.setAdPrerollVideoHeight(json.optString("ad_pre_roll_video_height"));
		p.setAdPrerollVideoRestartInBackground(json.optLong("ad_pre_roll_video_restart_in_background"));
		// The fallback is the value the new profile already holds, so a missing key leaves
		// StationProfile's own initial lib type in place.
		p.setAdPrerollLibType(json.optInt("ad_pre_roll_lib_type", p.getAdPrerollLibType()));
		// Read through flag here, while PodcastEpisodeParser and PodcastSearchResultParser read
		// the same key as an int with default -1.
		p.setPrerollVideoPrerollAudioEnabled(flag(json, "pre_roll_video_pre_roll_audio"));
		p.setPrerollAudioUrl(json.optString("pre_roll_audio_url"));
		p.setAdInerstitialDelay(json.optLong("ad_interstitial_delay"));
		p.setAdInerstitialSkip(flag(json, "ad_interstitial_skip"));
		p.setAdInerstitialBackgroundSkip(flag(json, "ad_interstitial_background_skip"));
		p.setAdSync(json.optInt("ad_sync"));
		p.setAdSyncPoll(json.optLong("ad_sync_poll"));
		p.setAdSyncUrl(json.optString("ad_sync_url"));
		p.setAdWifiCheck(json.optString("ad_wifi_check"));
		p.setAnalyticsCode(json.optString("analytics_code"));

		// Traffic and weather each have a page URL, an audio URL, and enabled and pressed alert
		// images with md5s; traffic also has a service URL.
		p.setTrafficUrl(json.optString("traffic_url"));
		p.setTrafficServiceUrl(json.optString("traffic_service_url"));
		p.setTrafficAudioUrl(json.optString("traffic_audio_url"));
		p.setTrafficAlertEnabledImgUrl(json.optString("traffic_alert_enabled_img_url"));
		p.setTrafficAlertEnabledImgMd5(json.optString("traffic_alert_enabled_img_md5"));
		p.setTrafficAlertPressedImgUrl(json.optString("traffic_alert_pressed_img_url"));
		p.setTrafficAlertPressedImgMd5(json.optString("traffic_alert_pressed_img_md5"));
		p.setWeatherUrl(json.optString("weather_url"));
		p.setWeatherAudioUrl(json.optString("weather_audio_url"));
		p.setWeatherAlertEnabledImgUrl(json.optString("weather_alert_enabled_img_url"));
		p.setWeatherAlertEnabledImgMd5(json.optString("weather_alert_enabled_img_md5"));
		p.setWeatherAlertPressedImgUrl(json.optString("weather_alert_pressed_img_url"));
		p.setWeatherAlertPressedImgMd5(json.optString("weather_alert_pressed_img_md5"));

		p.setMenuOpen(json.optString("menu_open"));
		// menu_type goes through the profile's own string conversion rather than a plain setter.
		p.menuTypeFromString(json.optString("menu_type"));
		// optDouble gives 1.0 when the key is missing or not a number, and the double is then
		// narrowed to float.
		p.setMenuLogoScale((float) json.optDouble("menu_logo_scale", 1.0));
		p.setMenuBgColorString(json.optString("menu_bg_color"));
		// The raw string must be set first because this line reads it back through the getter;
		// swapping the two lines would parse whatever the field held before. Example: "336699"
		// becomes the colour of "#336699", and "" gives DEFAULT_MENU_BG_COLOR.
		p.setMenuBgColor(color(p.getMenuBgColorString(), StationProfile.DEFAULT_MENU_BG_COLOR));
		p.setMenuTextColorString(json.optString("menu_text_color"));
		p.setMenuTextColor(color(p.getMenuTextColorString(), StationProfile.DEFAULT_MENU_TEXT_COLOR));
		p.setPlayerBgColorString(json.optString("player_bg_color"));
		p.setPlayerBgColor(color(p.getPlayerBgColorString(), StationProfile.DEFAULT_PLAYER_BG_COLOR));
		p.setPlayerTextColorString(json.optString("player_text_color"));
		p.setPlayerTextColor(color(p.getPlayerTextColorString(), StationProfile.DEFAULT_PLAYER_TEXT_COLOR));
		p.setPlayerTextBackgroundColorString(json.optString("player_text_bg_color"));
		p.setPlayerTextBackgroundColor(color(p.getPlayerTextBackgroundColorString(), StationProfile.DEFAULT_PLAYER_TEXT_BG_COLOR));

		p.setLoadComplete(true);
		return p;
	}

	/** "#RRGGBB" / "#AARRGGBB" (the "#" may be left out), else defaultColor. */
	private static int color(String value, int defaultColor) {
		// Null or empty text skips parsing and returns the default.
		if (!TextUtils.isEmpty(value)) {
			try {
				// A "#" is added when absent, so "80FF0000" becomes "#80FF0000". Because the "#"
				// is always there, a name such as "red" becomes "#red" and falls back to the
				// default.
				return Color.parseColor(value.startsWith("#") ? value : "#" + value);
			} catch (IllegalArgumentException e) {
				// not a colour
			}
		}
		// Also reached for any text parseColor rejects, such as "#FFF", whose length is wrong.
		return defaultColor;
	}
}
