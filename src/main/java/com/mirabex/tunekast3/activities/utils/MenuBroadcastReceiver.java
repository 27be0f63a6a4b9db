/*
 * Turns menu broadcasts into app actions. onReceive reads the item name, reference name and
 * analytics event from the intent, maps them to a numeric type through extractItemType, and
 * switches on that type. Depending on the type, it opens a screen, starts a phone or SMS intent,
 * runs a location-gated weather or traffic screen, or drives the login helper. Screens are
 * launched through the private Builder or through openWebActivity, and both pin the intent to this
 * app's own package. A single UriContentController is kept for all broadcasts, and any type
 * without its own case falls through to performWebSiteAction, which picks a web screen by the
 * view_type extra.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;

/**
 * Registered by the main activity with its helpers; every action runs against that one activity,
 * so the receiver is only useful while it is alive.
 */
public class MenuBroadcastReceiver extends BroadcastReceiver {

	private MainActivity activity;
	private OmnitureHelper omnitureHelper;
	private NielsenHelper nielsenHelper;
	private TestingHelper testingHelper;

	/**
	 * Kept across broadcasts, so its flags persist between calls; the phone and SMS cases call
	 * clear() and set every flag they rely on before resolving, while the other cases only use it
	 * to send event requests.
	 */
	private UriContentController uriReslover;

	public MenuBroadcastReceiver(MainActivity appActivity, OmnitureHelper om, NielsenHelper nh, TestingHelper th) {

		activity = appActivity;
		omnitureHelper = om;
		nielsenHelper = nh;
		testingHelper = th;

		// Built once from the activity's HTTP utilities and handler wrapper, so appActivity must
		// already provide both when this receiver is constructed.
		uriReslover = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null,
				appActivity.getMirabexHttpUtils(), appActivity.getHandlerWrapper());
	}

	@Override
	public void onReceive(Context context, Intent intent) { // handles menu item broadcasts
		// Senders must use exactly these prefixed extra keys; a missing extra reads as null and is
		// handled by the empty checks below.
		final String menuItem = intent.getStringExtra("com.mirabex.tunekast1717_139.menuItemExtras");
		final String eventString = intent.getStringExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT");
		String name = intent.getStringExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME");
		boolean useName = intent.getBooleanExtra("com.mirabex.tunekast1717_139.USE_NAME", false);

		// The analytics event fires before dispatch, so it is sent even when the item type is
		// unknown and the default branch runs.
		if (!TextUtils.isEmpty(eventString)) {
			activity.getAnalyticsHelper().event(eventString);
		}

		// Unknown items map to 0, which has no case. For example, a null reference with useName
		// false gives null, then 0, then performWebSiteAction.
		int type = MenuBroadcastReceiver.extractItemType(menuItem, name, useName, 0);

		switch (type) {
		case 1:
			new Builder(activity, PlaylistActivity.class).extractTitleAndUrlFromBroadcast(intent)
					.andExtra("station_name", activity.getStationProfile().getDisplayStationName()).openActivity();
			break;
		case 2:
			// The search text falls back to an empty string when the extra is absent; case 4 opens
			// the same screen with isVideo true instead.
			new Builder(activity, PodcastActivity.class).extractTitleAndUrlFromBroadcast(intent)
					.andExtra("isVideo", false)
					.andExtra("EXTRA_PODCAST_SEARCH_TEXT", intent.getExtras().getString("com.mirabex.tunekast1717_139.EXTRA_SEARCH_TEXT", ""))
					.openActivity();
			break;
		case 3:
			String nextUrl = intent.getStringExtra("nxt_scrn_url");
			// Without a target URL there is nothing to open, so the user gets a toast and the
			// switch ends.
			if (TextUtils.isEmpty(nextUrl)) {
				CustomToast.showToast(activity, "Sorry this feature not avalable now");
				break;
			}
			String channelId = YoutubeChannelActivity.getChannelId(nextUrl);
			// When no channel id can be taken from the URL, the URL is shown as plain web content;
			// otherwise the channel screen receives the id in the URL slot.
			if (TextUtils.isEmpty(channelId)) {
				new Builder(activity, WebContentActivity.class).andExtra("content_url", nextUrl)
						.andExtra("content_title", intent.getStringExtra("nxt_scrn_title"))
						.openActivity();
			} else {
				new Builder(activity, YoutubeChannelActivity.class)
						.andTitleAndUrl(intent.getStringExtra("nxt_scrn_title"), channelId).openActivity();
			}
			break;
		case 4:
			new Builder(activity, PodcastActivity.class).extractTitleAndUrlFromBroadcast(intent).andExtra("isVideo", true)
					.openActivity();
			break;
		case 5:
			new Builder(activity, ScheduleActivity.class).extractTitleAndUrlFromBroadcast(intent).openActivity();
			break;
		case 6:
			openWebActivity(activity, WebContentActivity.class, intent);
			break;
		case 8:
			activity.openAlarmSetup();
			// The event request is sent after the alarm setup opens; its success and failure
			// callbacks only write to the log.
			uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("alarm", "alarm"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request success"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request fail"));
			break;
		case 9:
			activity.openMultiStations();
			break;
		case 10:
			activity.showContinueInBackgroundDialog();
			break;
		case 11:
			String url = intent.getStringExtra("nxt_scrn_url");
			// The testing helper may substitute test data for the URL under id 5010, and the value
			// it returns is what gets resolved and dialed.
			String phoneNumber = testingHelper.prepareTestData(5010, url);
			testingHelper.test(5010, phoneNumber);
			// Reset first so flags left by an earlier SMS broadcast, such as forcing SMS or
			// resolve-only mode, do not leak into the call.
			uriReslover.clear()
					.setOpenUnknownUrls(true)
					.setAutoCompleteToHttpAndOpen(false)
					.fourceUsePhone(true)
					.sendSmsOrPhoneEvents(true);
			uriReslover.resloverUrl(phoneNumber, activity);
			// Posted to the handler, so the call analytics run after onReceive has returned.
			activity.getHandlerWrapper().post(new Runnable() {

				@Override
				public void run() {

					omnitureHelper.onCall(activity);
				}
			});
			break;
		case 12:
			url = intent.getStringExtra("nxt_scrn_url");
			phoneNumber = testingHelper.prepareTestData(5000, url);
			testingHelper.test(5000, phoneNumber);
			// Defaults used when the resolver cannot handle the number: the scheme is built by
			// hand and the SMS event is assumed.
			String schema = "smsto";
			boolean sms = true;
			boolean tel = false;
			uriReslover.clear()
					.setOpenUnknownUrls(true)
					.setAutoCompleteToHttpAndOpen(false)
					.fourceUseSms(true)
					.sendSmsOrPhoneEvents(false)
					.justReslobeUrl(true);
			// With resolve-only mode the resolver only computes the URL and the sms and tel flags.
			// If it fails, a number such as 5551234 becomes smsto:5551234, and sms stays true.
			if (uriReslover.resloverUrl(phoneNumber, activity)) {
				schema = uriReslover.getReslovedUrl();
				sms = uriReslover.isSmsHandled();
				tel = uriReslover.isTelHandled();
			} else {
				schema += ":" + phoneNumber;
			}
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(schema));
			sendIntent.putExtra("sms_body", "");
			sendIntent.putExtra("compose_mode", true);
			// Starting an intent with no matching app would throw, so the compose screen is opened
			// only when some activity can receive it.
			if (activity.getPackageManager().resolveActivity(sendIntent, 0) != null) {
				activity.startActivity(sendIntent);

				activity.getHandlerWrapper().post(new Runnable() {

					@Override
					public void run() {

						omnitureHelper.onShared(activity);
					}
				});

				// Exactly one of the flags decides which event request and callbacks are used; if
				// both are set, only an error is logged and no request is sent.
				if (sms && tel) {
					LogFactory.get().e(MenuBroadcastReceiver.class, "Error. Tel and Sms handled together!");
				} else if (sms) {
					uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(tel), uriReslover.onSmsSuccess, uriReslover.onSmsFail);
				} else if (tel) {
					uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(tel), uriReslover.onTelSuccess, uriReslover.onTelFail);
				}

			} else { // no app to receive SMS data
				new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.call_device_not_supperted)).setCancelable(true)
						.setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {

					@Override
							public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
			}
			break;
		case 13:

			new Builder(activity, TextStationActivity.class).andExtra("contentUrl", intent.getStringExtra("nxt_scrn_url"))
					.andExtra("stationName", activity.getStationProfile().getDisplayStationName())
					.andExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"))
					.openActivity();

			break;

		case 14:
			// Menu toggling is posted to the handler and skipped silently when the handler or the
			// menu controller is missing.
			if (activity.getHandlerWrapper() != null) {
				activity.getHandlerWrapper().post(new Runnable() {
					@Override
					public void run() {
						if (activity.getMenuController() != null) {
							activity.getMenuController().openCloseMenu();
						}
					}
				});
			}
			break;

		case 16:

			// Defined here but only run from the location callback below, once a location request
			// has succeeded.
			Runnable startWeatherAudio = new Runnable() {
				@Override
				public void run() {

					String weatherUrl = intent.getStringExtra("nxt_scrn_url");
					weatherUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(weatherUrl);

					String audioUrl = activity.getStationProfile().getWeatherAudioUrl();
					audioUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(audioUrl);

					// The location is read again at run time, and a null value shows the location
					// problem message instead of opening the screen.
					LocationPair location = activity.getLocationProvider().location();

					if (location != null) {
						// With the fake-location test feature on, fixed coordinates replace the
						// device position in both URLs; the audio URL is touched only when the
						// station has one.
						if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
							weatherUrl = MirabexHttpUtils.replaceParameter(weatherUrl, "lat", TestingHelper.FAKE_LATITUDE);
							weatherUrl = MirabexHttpUtils.replaceParameter(weatherUrl, "lon", TestingHelper.FAKE_LONNGITUDE);
							if (!TextUtils.isEmpty(audioUrl)) {
								audioUrl = MirabexHttpUtils.replaceParameter(audioUrl, "lat", TestingHelper.FAKE_LATITUDE);
								audioUrl = MirabexHttpUtils.replaceParameter(audioUrl, "lon", TestingHelper.FAKE_LONNGITUDE);
							}
						} else {
							weatherUrl = MirabexHttpUtils.replaceParameter(weatherUrl, "lat", location.getLat());
							weatherUrl = MirabexHttpUtils.replaceParameter(weatherUrl, "lon", location.getLon());
							if (!TextUtils.isEmpty(audioUrl)) {
								audioUrl = MirabexHttpUtils.replaceParameter(audioUrl, "lat", location.getLat());
								audioUrl = MirabexHttpUtils.replaceParameter(audioUrl, "lon", location.getLon());
							}
						}

						Intent weatherIntent = new Intent();

						weatherIntent.putExtra("content_url", weatherUrl);
						weatherIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
						// Audio type 10 marks weather; the traffic case opens the same activity
						// with type 11.
						weatherIntent.putExtra("audio_type", 10);
						weatherIntent.putExtra("audio_url", audioUrl);

						weatherIntent.setClass(activity, WeatherActivity.class);

						MirabexAppUtils.openActivity(activity, WeatherActivity.class, weatherIntent);
					} else {
						DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
					}// end if
				}
			};

			// Only result 0 runs the weather flow and only result 3 shows an error; any other
			// result code does nothing here.
			activity.getLocationProvider().getLastLocation(activity,
					null, activity.getString(R.string.use_your_current_location_message), true, new RunnableWithParams<LocationProvider.RequestResult>() {

						@Override
						public void run() {
							LocationProvider.RequestResult result = getParam();
							switch (result.result) {
							case 0:
								startWeatherAudio.run();
								break;
							case 3:
								DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
								break;
							}// end switch
						}
					});
			break;

		case 17:
			// The menu is closed before the share menu opens, all on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity.getMenuController() != null) {
						activity.getMenuController().closeMenu();
					}
					activity.openShareMenu();
				}
			});
			break;

		case 19:
			String optOutUrl = nielsenHelper.getOupOutUrl();
			// With no opt-out URL configured, a dismissible dialog explains it instead of opening
			// an empty page.
			if (TextUtils.isEmpty(optOutUrl)) {
				new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.nielsen_no_opt_out_url)).setCancelable(true)
						.setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {

					@Override
							public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			} else {
				new Builder(activity, NielsenSetupActivity.class).andExtra("content_url", optOutUrl)
						.andExtra("content_title", activity.getString(R.string.nielsen_no_opt_out_title)).openActivity();
			}
			break;
		case 20:

			// The literal 20 goes through the int overload, and the EXTENDED_DATA value goes
			// through the Serializable one.
			new Builder(activity, RssActivity.class).andExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"))
					.andExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"))
					.andExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName())
					.andExtra("SHARED_RSS_HEADLINES", 20)
					.andExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl())
					.andExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"))
					.andExtra("SHARED_RSS_FOLLOW_US_URL", intent.getStringExtra("src_url")).openActivity();

			break;

		case 21:

			// Devices without a microphone get a dialog instead of the recorder screen.
			boolean hasMic = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

			if (!hasMic) {
				new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.microphone_device_not_supperted)).setCancelable(true)
						.setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {

					@Override
							public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			} else {
				new Builder(activity, AudioRecorderActivity.class)
						.andExtra("SHARED_MAX_RECORD_DURATION", Long.valueOf(activity.getStationProfile().getAudioMessageDuration()))
						.openActivity();
			}
			break;

		case 22:

			final StationProfile profile = activity.getStationProfile();
			final String webUrl = profile.getTrafficUrl();
			final String audioUrl = profile.getTrafficAudioUrl();
			String nextScreenUrl = profile.getTrafficServiceUrl();
			// A configured traffic service URL bypasses the location flow completely and opens the
			// dedicated traffic screen.
			if (!TextUtils.isEmpty(nextScreenUrl)) {
				new Builder(activity, TrafficActivity.class).andExtra("nxt_scrn_url", nextScreenUrl).openActivity();
			} else {

				Runnable startTrafficAudio = new Runnable() {
					@Override
					public void run() {

						String urlWeb = webUrl;
						// Each URL is processed only when present, so a station with just a web
						// URL or just an audio URL still reaches the screen.
						if (!TextUtils.isEmpty(urlWeb)) {
							urlWeb = activity.getMirabexHttpUtils().setCommonDynamicParameters(webUrl);
						}
						String urlAudio = audioUrl;
						if (!TextUtils.isEmpty(urlAudio)) {
							urlAudio = activity.getMirabexHttpUtils().setCommonDynamicParameters(audioUrl);
						}

						LocationPair location = activity.getLocationProvider().location();

						if (location != null) {
							if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
								if (!TextUtils.isEmpty(urlWeb)) {
									urlWeb = MirabexHttpUtils.replaceParameter(urlWeb, "lat", TestingHelper.FAKE_LATITUDE);
									urlWeb = MirabexHttpUtils.replaceParameter(urlWeb, "lon", TestingHelper.FAKE_LONNGITUDE);
								}
								if (!TextUtils.isEmpty(urlAudio)) {
									urlAudio = MirabexHttpUtils.replaceParameter(urlAudio, "lat", TestingHelper.FAKE_LATITUDE);
									urlAudio = MirabexHttpUtils.replaceParameter(urlAudio, "lon", TestingHelper.FAKE_LONNGITUDE);
								}
							} else {
								if (!TextUtils.isEmpty(urlWeb)) {
									urlWeb = MirabexHttpUtils.replaceParameter(urlWeb, "lat", location.getLat());
									urlWeb = MirabexHttpUtils.replaceParameter(urlWeb, "lon", location.getLon());
								}
								if (!TextUtils.isEmpty(urlAudio)) {
									urlAudio = MirabexHttpUtils.replaceParameter(urlAudio, "lat", location.getLat());
									urlAudio = MirabexHttpUtils.replaceParameter(urlAudio, "lon", location.getLon());
								}
							}

							Intent trafficIntent = new Intent();

							// Empty URLs are left out of the intent instead of being stored as
							// empty extras.
							if (!TextUtils.isEmpty(urlWeb)) {
								trafficIntent.putExtra("content_url", urlWeb);
							}
							if (!TextUtils.isEmpty(urlAudio)) {
								trafficIntent.putExtra("audio_url", urlAudio);
							}
							trafficIntent.putExtra("audio_type", 11);
							trafficIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
							trafficIntent.setClass(activity, WeatherActivity.class);
							MirabexAppUtils.openActivity(activity, WeatherActivity.class, trafficIntent);
						} else {
							DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
						}// end if
					}
				};

				activity.getLocationProvider().getLastLocation(activity, null, activity.getString(R.string.use_your_current_location_message),
						true, new RunnableWithParams<LocationProvider.RequestResult>() {

							@Override
							public void run() {
								LocationProvider.RequestResult result = getParam();
								switch (result.result) {
								case 0:
									startTrafficAudio.run();
									break;
								case 3:
									DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
									break;
								}// end switch
							}
						});
			}
			break;

		case 23:
			new Builder(activity, SettingsActivity.class).openActivity();
			// Like the alarm and downloads cases, this opens the screen first and then sends a
			// settings event request whose callbacks only log.
			uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("settings", "settings"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Settings request success"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Settings request fail"));
			break;

		case 26:
			// Case 26 behaves like the default branch, whereas case 24 always opens the plain web
			// content screen whatever the view_type.
			performWebSiteAction(intent);
			break;
		case 24:
			openWebActivity(activity, WebContentActivity.class, intent);
			break;
		case 18:
			new Builder(activity, DownloadsActivity.class).extractTitleAndUrlFromBroadcast(intent).openActivity();
			uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("downloads", "downloads"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request success"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request fail"));
			break;
		case 25:
			performWebSiteAction(intent);
			// The raw menu item name is used as the custom event name and inside both log
			// messages.
			uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("custom", menuItem),
					new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + menuItem + " request success"),
					new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + menuItem + " request fail"));
			break;
		case 27:
			// The menu is refreshed first in every outcome; the stop sequence runs only when the
			// helper reports true.
			activity.getGigiyHelper().logOut(activity, new RunnableWithParams<Boolean>() {

				@Override
				public void run() {
					((MenuController) activity.getUiManager().getPlayer(UiController.Category.MAIN_MENU)).updateMenuInDependOfGigya();

					Boolean exit = getParam();
					if (exit) {
						// do logout
						LogFactory.get().i(MenuBroadcastReceiver.class, "User say: logout");

						// When canSkip(false) is false, pending interstitial requests are cleared
						// and both players are unlocked before any audio is stopped, and then both
						// players are stopped and the overlay is updated.
						if (!activity.getGigiyHelper().canSkip(false)) {
							activity.getInterstitialController().clearRequestsQueue();
							activity.getUiManager().receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);
							activity.getUiManager().receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.UNLOCK_FOR_PREROLL_VIDEO, null);

							activity.getAudioServiceController().stopAnyAudio();

							activity.getUiManager().receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
							activity.getUiManager().receiveMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.STOP, null);
							activity.updateGigyaOverlay();
						} else {
							LogFactory.get().i(MenuBroadcastReceiver.class, "User say: ha-ha s");
						}
					} else {
						LogFactory.get().i(MenuBroadcastReceiver.class, "User say: not logout");
					}
				}
			});
			break;
		case 28:
			// Status 1 leads to the profile update dialog; any other status starts the helper
			// flow, which refreshes the menu when it completes.
			if (activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag() == 1) {
				activity.getGigiyHelper().showUpdateProfileDialog(activity);
			} else {
				activity.getGigiyHelper().start(activity, new RunnableWithParams<Integer>() {

					@Override
					public void run() {
						((MenuController) activity.getUiManager().getPlayer(UiController.Category.MAIN_MENU)).updateMenuInDependOfGigya();
					}
				});
			}
			break;
		default:
			performWebSiteAction(intent);
			break;
		}
	}

	void performWebSiteAction(Intent intent) {
		// The view_type comparison ignores case. An empty or unrecognized value opens the plain
		// web content screen, and so does "web2".
		String viewType = intent.getStringExtra("view_type");
		if (TextUtils.isEmpty(viewType)) {
			openWebActivity(activity, WebContentActivity.class, intent);
		} else if ("web".equalsIgnoreCase(viewType)) {
			openWebActivity(activity, WebInfoActivity.class, intent);
		} else if ("web1".equalsIgnoreCase(viewType)) {
			// "web1" is the only option that leaves out the title extra.
			openWebActivity(activity, WebControlsActivity.class, intent, false);
		} else if ("web2".equalsIgnoreCase(viewType)) {
			openWebActivity(activity, WebContentActivity.class, intent);
		} else if ("web3".equalsIgnoreCase(viewType)) {
			// "web3" leaves the app and hands the raw URL to the external browser.
			String url = intent.getStringExtra("nxt_scrn_url");
			MirabexAppUtils.openBrowser(activity, url);
		} else if ("web4".equalsIgnoreCase(viewType)) {
			openWebActivity(activity, WebControlsActivity.class, intent);
		} else {
			openWebActivity(activity, WebContentActivity.class, intent);
		}
	}

	private void openWebActivity(Activity a, Class clazz, Intent intent) {
		openWebActivity(a, clazz, intent, true);
	}

	/**
	 * Renames the broadcast keys for the target screen: nxt_scrn_title becomes content_title and
	 * nxt_scrn_url becomes content_url. The title is copied only when useTitle is true.
	 */
	private void openWebActivity(Activity a, Class clazz, Intent intent, boolean useTitle) {
		Intent webIntent = new Intent();

		webIntent.setClass(a, clazz);
		// Setting the package keeps the explicit intent inside this application.
		webIntent.setPackage(a.getPackageName());

		if (useTitle) {
			String title = intent.getStringExtra("nxt_scrn_title");
			webIntent.putExtra("content_title", title);
		}
		String url = intent.getStringExtra("nxt_scrn_url");
		webIntent.putExtra("content_url", url);

		MirabexAppUtils.openActivity(a, clazz, webIntent);
	}

	/**
	 * Looks up the reference name first and uses the menu item name only when useName is true and
	 * the reference gave no match. For example, reference "Podcasts" with useName false looks up
	 * "podcasts" only, and a miss returns null.
	 */
	public static Integer extractItemType(String menuItem, String reference, boolean useName) {
		Integer type = null;
		if (!TextUtils.isEmpty(reference)) {
			// Both lookups lowercase their input, so the keys in the alias table must be lowercase
			// to match.
			type = MenuActions.aliases.get(reference.toLowerCase());
			if (useName && type == null && !TextUtils.isEmpty(menuItem)) {
				type = MenuActions.aliases.get(menuItem.toLowerCase());
			}
		} else if (useName && !TextUtils.isEmpty(menuItem)) {
			type = MenuActions.aliases.get(menuItem.toLowerCase());
		}
		return type;
	}

	/**
	 * Wraps the lookup so that callers get a plain number, with defType replacing a null result.
	 */
	public static Integer extractItemType(String menuItem, String reference, boolean useName, int defType) {
		Integer type = extractItemType(menuItem, reference, useName);
		if (type == null) {
			return defType;
		} else {
			return type;
		}
	}

	/**
	 * Collects the extras for one explicit launch; each instance builds a single intent aimed at
	 * one activity class.
	 */
	private static class Builder {
		private Intent intent = new Intent();
		private Class startActivityClass;
		private Activity activity;

		/**
		 * The target class and package are fixed here, so the extras added later are the only part
		 * that varies.
		 */
		public Builder(Activity a, Class startActavity) {
			intent.setClass(a, startActavity);
			intent.setPackage(a.getPackageName());
			startActivityClass = startActavity;
			activity = a;
		}

		/**
		 * Copies the title and URL under their original keys, unlike openWebActivity, which
		 * renames them.
		 */
		public Builder extractTitleAndUrlFromBroadcast(Intent broadCastIntent) {
			intent.putExtra("nxt_scrn_title",
					broadCastIntent.getStringExtra("nxt_scrn_title"));
			intent.putExtra("nxt_scrn_url",
					broadCastIntent.getStringExtra("nxt_scrn_url"));
			return this;
		}

		/**
		 * Used when the URL must be transformed first, such as a channel id in place of the raw
		 * broadcast URL.
		 */
		public Builder andTitleAndUrl(String title, String url) {
			intent.putExtra("nxt_scrn_title", title);
			intent.putExtra("nxt_scrn_url", url);

			return this;
		}

		/**
		 * The overload is chosen by the static type of the value, so a String value, even a null
		 * one, is stored as a string extra.
		 */
		public Builder andExtra(String paramName, String paramValue) {
			intent.putExtra(paramName, paramValue);
			return this;
		}

		public Builder andExtra(String paramName, boolean paramValue) {
			intent.putExtra(paramName, paramValue);
			return this;
		}

		public Builder andExtra(String paramName, int paramValue) {
			intent.putExtra(paramName, paramValue);
			return this;
		}

		/**
		 * Catches boxed values and Serializable objects, such as the Long duration and the style
		 * data passed from the broadcast.
		 */
		public Builder andExtra(String paramName, Serializable paramValue) {
			intent.putExtra(paramName, paramValue);
			return this;
		}

		/**
		 * Hands the finished intent and the target class to the app's launch helper; every call
		 * launches with the same intent.
		 */
		public void openActivity() {
			MirabexAppUtils.openActivity(activity, startActivityClass, intent);
		}
	}
}
