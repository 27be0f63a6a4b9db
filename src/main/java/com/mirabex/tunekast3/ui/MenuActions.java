/*
 * Translates menu display names and event names into integer menu type codes. Every key string is
 * lowercased once, when the class loads, and the static block fills aliases with name-to-code
 * entries. A lookup therefore matches only a lowercase name. Several names share one code, for
 * example the social feeds that all resolve to the RSS list type.
 */
package com.mirabex.tunekast3.ui;

import java.util.HashMap;

public class MenuActions {
	
	/**
	 * Type codes are plain ints and are not contiguous. TYPE_DEFAULT and TYPE_WEB_ACTIVITY get no
	 * alias below, so they are reached only by using the constant directly.
	 */
	public final static int TYPE_DEFAULT		= 0;
	public final static int TYPE_PLAYLIST 		= 1;
	public final static int TYPE_PODCASTS 		= 2;
	public final static int TYPE_YOUTUBE 		= 3;
	public final static int TYPE_VIDEOS 		= 4;
	public final static int TYPE_SCHEDULE 		= 5;
	public final static int TYPE_WEB_ACTIVITY 	= 6;
	public final static int TYPE_ALARMS 		= 8;
	public final static int TYPE_MULTISTATION 	= 9;
	public final static int TYPE_EXIT 			= 10;
	public final static int TYPE_CALL_STATION	= 11;
	public final static int TYPE_SMS_STATION	= 12;
	public final static int TYPE_TEXT_STATION	= 13;
	public final static int TYPE_OPEN_MENU		= 14;
	public final static int TYPE_WEATHER		= 16;
	public final static int TYPE_SHARE			= 17;
	public final static int TYPE_DOWNLOADS		= 18;
	public final static int TYPE_NIELSEN		= 19;
	public final static int TYPE_RSS_ITEMS		= 20;
	public final static int TYPE_RECORD_AUDIO	= 21;
	public final static int TYPE_TRAFFIC		= 22;
	public final static int TYPE_SETTINGS		= 23;
	public final static int TYPE_HELP			= 24;
    public final static int TYPE_CUSTOM			= 25;
    public final static int TYPE_WEB_SITE		= 26;
    public final static int TYPE_GIGYA_LOGOUT		= 27;
    public final static int TYPE_GIGYA_UPDATE_PROFILE		= 28;    

	
	/**
	 * Filled once in the static block; get returns null for a name with no entry, such as
	 * EVENT_AD.
	 */
	public static HashMap<String,Integer> aliases;
	/**
	 * Event names are camel-case literals lowered here, so "podcastShows" becomes "podcastshows",
	 * and that is the key stored in aliases.
	 */
	public final static String EVENT_CUSTOM 		= "custom".toLowerCase();
	public final static String EVENT_PODCASTS 		= "podcastShows".toLowerCase();
	public final static String EVENT_FACEBOOK 		= "facebook".toLowerCase();
	public final static String EVENT_SMS_STATION 	= "smsStation".toLowerCase();
	public final static String EVENT_ALARM 			= "alarm".toLowerCase();
	public final static String EVENT_RECORD_MESSAGE = "recordMessage".toLowerCase();
	public final static String EVENT_EXIT 			= "exit".toLowerCase();
	public final static String EVENT_VIDEOS 		= "videos".toLowerCase();
	public final static String EVENT_HELP 			= "help".toLowerCase();	
	public final static String EVENT_YOUTUBE 		= "youtube".toLowerCase();	
	public final static String EVENT_YOUTUBE_RSS 	= "youtubeRSS".toLowerCase();
	public final static String EVENT_MOST_PLAYED 	= "playlistMostPlayed".toLowerCase();
	public final static String EVENT_PLAYLIST 		= "playlist".toLowerCase();
	public final static String EVENT_SCHEDULE 		= "schedule".toLowerCase();
	public final static String EVENT_WEATHER 		= "weather".toLowerCase();
	public final static String EVENT_TRAFFIC 		= "traffic".toLowerCase();
	public final static String EVENT_STATIONS 		= "stations".toLowerCase();
	public final static String EVENT_PINTEREST 		= "pinterest".toLowerCase();
	public final static String EVENT_AD 			= "ad".toLowerCase();
	public final static String EVENT_CALL_STUDIO 	= "callStation".toLowerCase();
	public final static String EVENT_DOWNLOADS 		= "downloads".toLowerCase();
	public final static String EVENT_SETTINGS 		= "settings".toLowerCase();
	public final static String EVENT_INSTAGRAM 		= "instagram".toLowerCase();
	public final static String EVENT_TEXT_STATION 	= "textStation".toLowerCase();
	public final static String EVENT_SHARE_APP 		= "shareApp".toLowerCase();
	public final static String EVENT_TWITTER 		= "twitter".toLowerCase();
	public final static String EVENT_NIELSEN 		= "nielsen".toLowerCase();
	public final static String EVENT_WEBSITE 		= "website".toLowerCase();
	public final static String EVENT_GIGYA_LOGOUT 	= "logout".toLowerCase();
	public final static String EVENT_GIGYA_UPDATE_PROFILE 	= "profile".toLowerCase();
	
	/**
	 * Display names are lowered too, with spaces kept, so "Most Played" is stored as "most
	 * played". Several lowered names equal an event name; for example both EXIT and EVENT_EXIT are
	 * "exit".
	 */
	public final static String PLAYLIST_MENU_NAME		= "Playlist".toLowerCase();
	public final static String MOSTPLAYED_MENU_NAME		= "Most Played".toLowerCase();
	public final static String PODCAST_MENU_NAME		= "Podcasts".toLowerCase();
	public final static String PODCAST_SHOWS_MENI_NAME	= "podcast_shows".toLowerCase();
	public final static String YOUTUBE_MENU_NAME		= "Youtube".toLowerCase();
	public final static String VIDEOS_MENU_NAME			= "Videos".toLowerCase();
	public final static String SCHEDULE_MENU_NAME		= "Schedule".toLowerCase();
	public final static String TWITTER_MENU_NAME		= "Twitter".toLowerCase();
	public final static String TWEETS_MENU_NAME			= "Tweets".toLowerCase();
	public final static String NIELSEN_MENU_NAME		= "Nielsen".toLowerCase();
	public final static String DOWNLOADS_MENU_NAME		= "Downloads".toLowerCase();
	public final static String FACEBOOK_MENU_NAME		= "Facebook".toLowerCase();
	public final static String FB_MENU_NAME				= "FB".toLowerCase();
	public final static String ALARM_MENU_NAME			= "Alarm".toLowerCase();
	public final static String MULTI_STATION_MENU_NAME	= "Stations".toLowerCase();
	public final static String WEATHER_MENU_NAME		= "Weather".toLowerCase();
	public final static String RECORD_MESSAGE_NAME		= "Record message".toLowerCase();
	public final static String TRAFFIC_NAME				= "Traffic".toLowerCase();
	public final static String CALL_STATION				= "call station".toLowerCase();
	public final static String CALL_SHOW				= "call show".toLowerCase();
	public final static String SMS_STATION				= "sms station".toLowerCase();
	public final static String TEXT_STATION				= "Text The Station".toLowerCase();
	public final static String SETTINGS_MENU_NAME		= "Settings".toLowerCase();
	public final static String HELP_MENU_NAME			= "Help".toLowerCase();
	public final static String DO_SHARE					= "Share".toLowerCase();
    public final static String CUSTOM_MENU_NAME			= "Custom".toLowerCase();
	public final static String GIGYA_LOGOUT				= "Logout".toLowerCase();
	public final static String GIGYA_UPDATE_PROFILE		= "Profile".toLowerCase();
		
	public final static String OPEN_MENU				= "Open menu".toLowerCase();	
	public final static String EXIT						= "Exit".toLowerCase();
	public final static String RSS_ITEMS				= "rss_list_display".toLowerCase();
	
	static {
		// HashMap put replaces the value for an existing key. Where a display name and an event
		// name lower to the same string (help, custom, logout, profile and others), the second put
		// only rewrites the same code. Giving such a pair different codes would leave the later
		// put in effect.
		aliases = new HashMap<String, Integer>();
		
		// Both playlist names and both most-played names resolve to TYPE_PLAYLIST.
		aliases.put(PLAYLIST_MENU_NAME, TYPE_PLAYLIST);
		aliases.put(MOSTPLAYED_MENU_NAME, TYPE_PLAYLIST);
		aliases.put(EVENT_MOST_PLAYED, TYPE_PLAYLIST);
		aliases.put(EVENT_PLAYLIST, TYPE_PLAYLIST);
		
		aliases.put(PODCAST_MENU_NAME, TYPE_PODCASTS);
		aliases.put(PODCAST_SHOWS_MENI_NAME, TYPE_PODCASTS);
		aliases.put(EVENT_PODCASTS, TYPE_PODCASTS);
		
		aliases.put(YOUTUBE_MENU_NAME, TYPE_YOUTUBE);
		aliases.put(EVENT_YOUTUBE, TYPE_YOUTUBE);
		// The YouTube RSS event goes to the RSS list type, not to TYPE_YOUTUBE.
		aliases.put(EVENT_YOUTUBE_RSS, TYPE_RSS_ITEMS);
		
		aliases.put(VIDEOS_MENU_NAME, TYPE_VIDEOS);
		aliases.put(EVENT_VIDEOS, TYPE_VIDEOS);
	
		aliases.put(SCHEDULE_MENU_NAME, TYPE_SCHEDULE);
		aliases.put(EVENT_SCHEDULE, TYPE_SCHEDULE);
		
		// Twitter and tweets, like the Pinterest, Instagram and Facebook entries below, all map to
		// TYPE_RSS_ITEMS.
		aliases.put(TWITTER_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(TWEETS_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(EVENT_TWITTER, TYPE_RSS_ITEMS);
		
		aliases.put(EVENT_PINTEREST, TYPE_RSS_ITEMS);
		aliases.put(EVENT_INSTAGRAM, TYPE_RSS_ITEMS);
		
		aliases.put(FACEBOOK_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(FB_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(EVENT_FACEBOOK, TYPE_RSS_ITEMS);
		
		// Only the event name maps to TYPE_WEB_SITE; no display-name alias is added for it.
		aliases.put(EVENT_WEBSITE, TYPE_WEB_SITE);
		
		aliases.put(ALARM_MENU_NAME, TYPE_ALARMS);
		aliases.put(EVENT_ALARM, TYPE_ALARMS);
		
		aliases.put(MULTI_STATION_MENU_NAME, TYPE_MULTISTATION);
		aliases.put(EVENT_STATIONS, TYPE_MULTISTATION);
		
		aliases.put(EXIT, TYPE_EXIT);
		aliases.put(EVENT_EXIT, TYPE_EXIT);
			
		// Open menu has only a display-name alias.
		aliases.put(OPEN_MENU, TYPE_OPEN_MENU);
		
		aliases.put(CALL_STATION, TYPE_CALL_STATION);
		// Calling the show and calling the station both lead to TYPE_CALL_STATION.
		aliases.put(CALL_SHOW, TYPE_CALL_STATION);
		aliases.put(EVENT_CALL_STUDIO, TYPE_CALL_STATION);
		
		aliases.put(SMS_STATION, TYPE_SMS_STATION);
		aliases.put(EVENT_SMS_STATION, TYPE_SMS_STATION);
		
		aliases.put(TEXT_STATION, TYPE_TEXT_STATION);
		aliases.put(EVENT_TEXT_STATION, TYPE_TEXT_STATION);
		
		aliases.put(WEATHER_MENU_NAME, TYPE_WEATHER);
		aliases.put(EVENT_WEATHER, TYPE_WEATHER);

		// The share display name gives TYPE_SHARE, while the shareApp event gives TYPE_CUSTOM, so
		// the two sharing names resolve to different codes.
		aliases.put(DO_SHARE, TYPE_SHARE);
		aliases.put(EVENT_SHARE_APP, TYPE_CUSTOM);
		
		aliases.put(DOWNLOADS_MENU_NAME, TYPE_DOWNLOADS);
		aliases.put(EVENT_DOWNLOADS, TYPE_DOWNLOADS);
		
		aliases.put(NIELSEN_MENU_NAME, TYPE_NIELSEN);
		aliases.put(EVENT_NIELSEN, TYPE_NIELSEN);
		
		// The rss_list_display name maps straight to the RSS list type.
		aliases.put(RSS_ITEMS, TYPE_RSS_ITEMS);
		
		aliases.put(RECORD_MESSAGE_NAME, TYPE_RECORD_AUDIO);
		aliases.put(EVENT_RECORD_MESSAGE, TYPE_RECORD_AUDIO);
	
		aliases.put(TRAFFIC_NAME, TYPE_TRAFFIC);
		aliases.put(EVENT_TRAFFIC, TYPE_TRAFFIC);

		aliases.put(SETTINGS_MENU_NAME, TYPE_SETTINGS);
		aliases.put(EVENT_SETTINGS, TYPE_SETTINGS);
		
		aliases.put(EVENT_HELP, TYPE_HELP);
		aliases.put(HELP_MENU_NAME, TYPE_HELP);
        
        // The custom, logout and profile event names lower to the same strings as their display
        // names, so each pair below writes one entry.
        aliases.put(EVENT_CUSTOM, TYPE_CUSTOM);
		aliases.put(CUSTOM_MENU_NAME, TYPE_CUSTOM);        
		
		aliases.put(EVENT_GIGYA_LOGOUT, TYPE_GIGYA_LOGOUT);
		aliases.put(GIGYA_LOGOUT, TYPE_GIGYA_LOGOUT);
		
		aliases.put(EVENT_GIGYA_UPDATE_PROFILE, TYPE_GIGYA_UPDATE_PROFILE);
		aliases.put(GIGYA_UPDATE_PROFILE, TYPE_GIGYA_UPDATE_PROFILE);
	}

	
}
