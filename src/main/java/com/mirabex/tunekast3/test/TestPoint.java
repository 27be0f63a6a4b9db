/*
 * Collects integer test-point codes as public static final constants, grouped into nested classes
 * by area, with no behaviour of its own. Most groups use a numeric block of their own, from 1 and
 * 2 in BreakingNews up to 20000–20009 in AdBanner. Some groups carry the TestPointTag annotation,
 * one of them with an explicit tag of 2. The values are compile-time constants, so classes that
 * use them hold copies of the numbers, and changing a value means rebuilding those classes too.
 */
package com.mirabex.tunekast3.test;

public class TestPoint {

	/**
	 * Codes run 20000–20009 in pairs: each even value is a SET_LIB_TYPE point and the next odd
	 * value is the CREATE or EXECUTE point of the same stage, for request, view, block, listener
	 * and request execution.
	 */
	public static class AdBanner{
		// AdBanner.TestPoint
		public static final int CREATE_BANNER_REQUEST_SET_LIB_TYPE 	= 20000;
		public static final int CREATE_BANNER_REQUEST_CREATE 		= 20001;

		public static final int CREATE_BANNER_VIEW_SET_LIB_TYPE 	= 20002;
		public static final int CREATE_BANNER_VIEW_CREATE 			= 20003;
		
		public static final int CREATE_BANNER_BLOCK_SET_LIB_TYPE 	= 20004;
		public static final int CREATE_BANNER_BLOCK_CREATE 			= 20005;

		public static final int CREATE_BANNER_LISTENER_SET_LIB_TYPE = 20006;
		public static final int CREATE_BANNER_LISTENER_CREATE 	   	= 20007;
		
		public static final int ON_BANNER_REQUEST_SET_LIB_TYPE 	= 20008;
		public static final int ON_BANNER_REQUEST_EXECUTE 			= 20009;
	}


	/**
	 * A single point, 10200, kept apart from every other block.
	 */
	public static class Locale{
		// Locale.TestPoint
		public static final int HTTP_UTILS_PARAM_LANG 	= 10200;
	}


	/**
	 * Nested one level deeper, so the point is written
	 * TestPoint.Ui.PodcastAppPlayer.CHECK_NEED_SEEK_BAR; its value is 10010.
	 */
	public static class Ui{
		public static class PodcastAppPlayer{
			public static final int CHECK_NEED_SEEK_BAR = 10010;
		}
	}


	/**
	 * The group's own point is 8000, and the nested MainMenuItem group continues at 8100 and 8101.
	 */
	public static class AndroidAuto{
		public static final int CREATE_UI_CONTROLLER 	= 8000;
		
		public static class MainMenuItem{
			public static final int MENU_CREATED 		= 8100;
			public static final int MENU_TRAFFIC_DATA_URL = 8101;
		}

	}

	// Auto.TestPoint
	public static class TestVerticalUi{
		/**
		 * The two points are 50 apart, 7300 and 7350, sitting above the 7200 and 7100 blocks of
		 * the next two groups.
		 */
		public static final int LOAD_PAGE_MASTER 		= 7300;
		public static final int RSS_BLOCK_AFTER_SETUP_CELL 	= 7350;
	}

	public static class TestMirabexHttpUtils{
		public static final int INTERCEPT_URL 	= 7200;
	}

	public static class TestWebActivity{
		public static final int WEB_VIEW_BEFORE_LOAD_URL 	= 7100;
	}

	/**
	 * The JSON point directly follows the data point, 7029 then 7030.
	 */
	public static class TestWeather{
		public static final int PARSE_WEATHER_MASTER_DATA 		= 7029;
		public static final int PARSE_WEATHER_MASTER_JSON 		= 7030;
	}

	/**
	 * Start, stop, pause, resume and the related points run consecutively from 6110 to 6120; the
	 * two URL points sit at 6130 and 6140, ten apart.
	 */
	public static class TestAudioServiceController{
		public static final int START_NATIVE 			= 6110;
		public static final int STOP_NATIVE 			= 6111;
		public static final int PAUSE_NATIVE 			= 6112;
		public static final int RESUME_NATIVE 			= 6113;
		public static final int START_CLIB 				= 6114;
		public static final int STOP_CLIB 				= 6115;
		public static final int RECONNECTED_STREAM 		= 6116;
		public static final int ERROR_NOTIFY_STOP 		= 6117;
		public static final int NEED_RESTART 			= 6118;
		public static final int VIDEO_START 			= 6119;
		public static final int VIDEO_STOP 				= 6120;
		public static final int EPISODE_SET_URL 		= 6130;
		public static final int PREROLL_AUDIO_SET_URL 	= 6140;
	}

	// Auto.TestPoint
	public static class TestPlayerUiController{
		/**
		 * Four consecutive values, 6000–6003, in the order creation, before the view is set, after
		 * view setup and after initialization.
		 */
		public static final int CREATE_PLAYER 					= 6000;
		public static final int BEFORE_PLAYER_VIEW_SETTED 		= 6001;
		public static final int AFTER_PLAYER_VIEW_SETUP 		= 6002;
		public static final int AFTER_PLAYER_INITIALIZATION 	= 6003;
	}
	// Auto.TestPoint
	public static class TestAutoMusicService{
		/**
		 * Values do not follow declaration order: root 5800, generation 5810–5811 and reload check
		 * 5820, while the display and selection points use 8012 and 8030.
		 */
		public static final int GET_MENU_ROOT 				= 5800;
		public static final int MENU_DISPLAY_ITEMS 			= 8012;
		public static final int MENU_CHECK_NEED_RELOAD 		= 5820;
		public static final int GENERATE_TEST_MENU_ITEM 	= 5810;
		public static final int MENU_GENERATON_COMPLETE 	= 5811;
		public static final int SELECT_TEST_MENU_ITEM 		= 8030;
	}
	// Auto.TestPoint
	public static class TestStationLoaderHelper{
		/**
		 * Spaced in tens: 5600, 5610, 5620.
		 */
		public static final int LOAD_NAVIGATION_CONTROL_COMPLETE 	= 5600;
		
		public static final int PREPARE_CAR_PODCASTS 		= 5610;
		
		public static final int LOAD_SILDER_MASTER_COMPLETE = 5620;
	}

	// Auto.TestPoint
	public static class TestMainActivity{
		/**
		 * 5400 stands alone; the two block points share the 5410 decade as 5410 and 5411.
		 */
		public static final int CAN_MAKE_SOME_WORK 			= 5400;
		
		public static final int TEST_BOCK_ITEM_SELECTED 	= 5410;
		public static final int TEST_BOCK_CREATE_ITEMS 		= 5411;
	}

	// Auto.TestPoint
	@TestPointTag(tag 		= 2)
	public static class TestPlaylist{

		/**
		 * This group carries tag 2 in TestPointTag. Load outcomes 5201–5203 follow the URL point
		 * 5200, and the next-data point jumps to 5210.
		 */
		public static final int ACTIVITY_PREPAE_URL 		= 5200;
		public static final int ACTIVITY_LOAD_COMPLETE 		= 5201;
		public static final int ACTIVITY_LOAD_TIMEOUT 		= 5202;
		public static final int ACTIVITY_LOAD_ERROR 		= 5203;

		public static final int ACTIVITY_NEXT_DATA_LOADED 	= 5210;
	}


	public static class REVEIVE_BROADCAST{
		/**
		 * Two points ten apart, 5000 and 5010.
		 */
		public static final int MENU_SEND_SMS 			= 5000;
		public static final int MENU_CALL_STATION 		= 5010;
	}


	public static class URI_TEST{
		/**
		 * Consecutive values 3000–3005.
		 */
		public static final int HTTP_UTILS_GET_AD_SYNC 		= 3000;
		public static final int HTTP_UTILS_GET_PRE_ROLL_AUDIO = 3001;
		public static final int HTTP_UTILS_NAVIGATION_CONTROL = 3002;
		public static final int HTTP_PAUSE_APP_START_FOR_IMAGES_TEST = 3003;
		public static final int LOAD_PAGE_MASTER_ITEM_MODEL   = 3004;
		public static final int USE_CUSTOM_RSS                = 3005;
		/**
		 * Defined as USE_CUSTOM_RSS, so both names are 3005 and a check against either one matches
		 * the other.
		 */
		public static final int USE_DATA_FOR_WEB_VIEW 		  = USE_CUSTOM_RSS;
	}


	// Auto.TestPoint
	public static class Parser{
		/**
		 * Values are declared out of order within 2000–2095; the serialize and deserialize pair
		 * are neighbours at 2075 and 2076.
		 */
		public static final int AD_SYNC_DATA_PARSER 		= 2000;
		
		public static final int PREROLL_AUDIO_PARSER 		= 2055;
		
		public static final int NAVIGATION_CONTROL_PARSER 	= 2080;
		
		public static final int STATION_PROFILE_PARSER 		= 2050;
		
		public static final int MULTISTATION_MASTER_PARSER 		= 2090;
		public static final int MULTISTATION_ITEM_PARSER 		= 2095;
		
		public static final int PODCAST_EPISODE_PARSER 		= 2070;
		public static final int EPISODE_PARSER 				= 2060;
		
		public static final int PAGE_MASTER_PARSER 			= 2065;
		public static final int PAGE_MASTER_ITEM_PARSER 	= 2066;
		
		public static final int PLAYLIST_SERIALIZE			= 2075;
		public static final int PLAYLIST_DESERIALIZE		= 2076;
	}

	// Auto.TestPoint
	/*
	 * Please update method getPointName if update points list
	 */
	public static class Data{
		/**
		 * Sub-blocks by topic: 1000–1002, 1100–1102, 1111, 1120–1124 and 1130–1132.
		 */
		public static final int MODEL_AD_SYNC_DATA_INPUT 	= 1000;	
		public static final int MODEL_AD_SYNC_DATA_PARSER_TYPE = 1001;		
		public static final int MODEL_AD_SYNC_DATA 			= 1002;

		public static final int STATION_PROFILE_PARSER_INPUT = 1100;		
		public static final int STATION_PROFILE_PARSER_JSON = 1101;		
		public static final int STATION_PROFILE_LOAD_COMPLETE= 1102;
		
		public static final int MULTISTATION_MASTER_PARSER_JSON= 1111;
		
		public static final int TRAFFIC_MASTER_PLAY_ALL_PARSER_DATA 	= 1120;
		public static final int TRAFFIC_MASTER_LOAD_DATA      	= 1121;
		public static final int TRAFFIC_MASTER_PLAY_ALL_LOAD_DATA 	= 1122;
		
		public static final int PLAYLIST_DATA      				= 1123;
		
		
		public static final int WEATHER_AUDIO_DATA      		= 1124;
		
		
		
		public static final int CURRENT_MASTER_LOAD_DATA            = 1130;
		public static final int CURRENT_MASTER_UPDATE_URL           = 1131;
		public static final int NAVIGATION_CONTROL_UPDATE_URL       = 1132;
		
	}
	
	// Auto.TestPoint
	public static class Application{
		/**
		 * Values 500–503 are declared starting from the highest, so declaration order does not
		 * give numeric order.
		 */
		public static final int CREATE_HANDLEWR_WRAPPER_INTERFACE   = 503;
		public static final int TEST_MODULE_INITIALIZED             = 502;
		public static final int FIRST_REQUEST                       = 500;
		public static final int FIRST_LOAD_STATION_PROFILE          = 501;
	}
	// Auto.TestPoint
	public static class BaseAdActivityTest{
		/**
		 * Consecutive values 400–407.
		 */
		public static final int GO_BACKGROUND = 400;
		public static final int GO_FORAGROUND = 401;
		public static final int GO_FORAGROUND_AUDIO_SEERVICE_READY = 402;
		public static final int GO_FORAGROUND_IS_AUDIO_STOPPED = 403;
		public static final int GO_FORAGROUND_NEED_SPLASH = 404;
		public static final int GO_FORAGROUND_AFTER_SPLASH = 405;
		public static final int CREATE_VIDEO_REQUEST = 406;
		public static final int REQUEST_INTERSTITIAL_CREATE_REQUEST = 407;
	}
	// Auto.TestPoint
	public static class Interstitial{
		/**
		 * Values run from 300 to 331 with 316 unused; the POLL_ points occupy 323–330.
		 */
		public static final int CREATE_INTERSTITIAL              = 300;
		public static final int CALL_REQUEST_NEW_INTERSTITIAL    = 301;
		public static final int INITIALIZE_INTERSTITIAL_CONTROLLER= 302;
		public static final int LISTENER_AD_VIDEO_ACTIBITY_LAUNCHED = 303;
		public static final int LISTENER_AD_ACTIBITY_LAUNCHED    = 304;
		public static final int LISTENER_ON_CLICK_AD             = 305;
		public static final int LISTENER_ON_CLOSE                = 306;
		public static final int LISTENER_ON_FAIL_TO_RECEIVE      = 307;
		public static final int LISTENER_ON_RECEIVE_AD           = 308;
		public static final int LISTENER_ON_REQUEST              = 309;
		public static final int TRY_TO_DISPLAY                   = 310;
		public static final int CALL_DISPLAY_INTERSTITIAL        = 311;
		public static final int FIRE_METADATA_RECEIVED           = 312;
		public static final int START_METADATA_RECEIVER          = 313;
		public static final int STOP_METADATA_RECEIVER           = 314;
		public static final int CALL_RESUME                      = 315;
		public static final int ACTIVITY_CHANGED                 = 317;
		public static final int DISPOSE_CONTROLLER               = 318;
		public static final int START_AD_SYNC                    = 319;
		public static final int STOP_AD_SYNC                     = 320;
		public static final int AD_SYNC_UI_ADAPTER               = 321;
		public static final int METADATA_REEIVER_RECEIVE         = 322;
		public static final int POLL_STOP_TIMER                  = 323;
		public static final int POLL_PRE_START_TIMER             = 324;
		public static final int POLL_START_TIMER_IF_NO           = 325;
		public static final int POLL_CAN_START_TIMER             = 326;
		public static final int POLL_START_TIMER                 = 327;
		public static final int POLL_TIMER_STATE_NOT_STARTED     = 328;
		public static final int POLL_TIMER_WAIT                  = 328;
		public static final int POLL_TIMER_REQUEST               = 329;
		public static final int POLL_REQUEST_INTERSTITIAL        = 330;
		public static final int CREATE_INTERSTITIAL_SELECT_AD_LIB= 331;
	}
	// Auto.TestPoint
	@TestPointTag
	public static class TestControls{
		/**
		 * A single point, 200.
		 */
		public static final int SINGLE_TEST_COMPLE = 200;
	}
	// Auto.TestPoint
	@TestPointTag
	public static class Activity{
		/**
		 * Values 100–106, with 102 unused.
		 */
		public static final int ON_CREATE = 100;
		public static final int ON_RESUME = 101;
		public static final int ON_PAUSE = 103;
		public static final int ON_PAUSE_FINISHING = 104;
		public static final int ON_DESTROY = 105;
		public static final int NEED_STOP = 106;
	}
	// Auto.TestPoint
	@TestPointTag
	public static class BreakingNews {
		/**
		 * The lowest codes in the class, 1 and 2.
		 */
		public static final int INITIALIZE_SET_NEWS_URL = 1;
		public static final int INITIALIZE_CHECK_NEWS_URL = 2;
	}
}
