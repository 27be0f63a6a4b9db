/*
 * Static helpers for an Android radio app. They parse the app's versionName and compare it with a
 * version sent by the server, pick a background image by screen aspect ratio, launch activities,
 * decode bitmaps, parse URL and ad parameters, and build a device report. The background and
 * ad-showing flags live in static fields, and each of the three private setters also commits them
 * to the default SharedPreferences, so restore(Context) has to run before the getters can be
 * trusted after a process start. Background tracking works as a debounce:
 * setRadioInBackground(activity, true) starts a 10 s Timer, and a later false call cancels it.
 * Only a timer that fires while the flag is still set marks the app as backgrounded and notifies
 * the activity through its handler.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ImageUtils;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MirabexAppUtils {

	public static final String			SHARED_LAST_CALL_SIGN			= "SHARED_LAST_CALL_SIGN";
	/**
	 * Default SharedPreferences keys that mirror the three static state fields below; restore
	 * reads them back.
	 */
	private static final String			SHARED_RADIO_IN_BACKGROUND	= "AppUtils.RADIO_IN_BACKGROUND";
	private static final String			SHARED_IS_SHOWING_AD			= "AppUtils.SHARED_IS_SHOWING_AD";
	private static final String			SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND	= "AppUtils.SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND";

	public static final String			PLAYLIST_BACKGROUND_NAME	= "playlist";
	public static final String			DEFAULT_BACKGROUND_NAME	= "default";

	/**
	 * Preference key, not an intent action, under which getRunningInstance and setRunningInstance
	 * store a boolean.
	 */
	public static final String			RUNNING_INSTANCE			= "com.mirabex.tunekast1717_139.IsRunningApp";
	/**
	 * Return codes of checkAppVersionSync: no newer server version, an optional update (control
	 * value 0), or a mandatory update (any other control value).
	 */
	public static final int				CHECK_VERSION_RESULT_NEW						= 0;
	public static final int				CHECK_VERSION_RESULT_NEED_UPDATE				= 1;
	public static final int				CHECK_VERSION_RESULT_CAN_NOT_CONTINUE		= 2;

	/**
	 * True from a background report until the next foreground report; volatile because the Timer
	 * thread reads it when the debounce task fires.
	 */
	private static volatile boolean _internalIsRadioInBackground = false;
	/**
	 * Set to 1 once the debounce timer has confirmed the background state, otherwise 0; it is
	 * persisted so that a restarted process still knows to run the foreground handling.
	 */
	private static int _radioInBackground = 0;

	/**
	 * How long the app must stay in background before it is treated as backgrounded; a foreground
	 * report inside this window cancels the timer, and nothing is sent.
	 */
	private static final int	BG_TIMEOUT   = 10000; // 10s

	private static boolean _isShowingAd = false;

	/**
	 * Updates the field first and then commits synchronously, so the preference and the in-memory
	 * copy match once the call returns; the two setters below follow the same pattern.
	 */
	private static void setInternalIsRadioInBackground(boolean value, Context context) {
		_internalIsRadioInBackground = value;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND, _internalIsRadioInBackground).commit();
	}

	private static void setRadioInBackground(int value, Context context) {
		_radioInBackground = value;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putInt(SHARED_RADIO_IN_BACKGROUND, _radioInBackground).commit();
	}

	private static void setIsShowingAd(boolean value, Context context) {
		_isShowingAd = value;
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putBoolean(SHARED_IS_SHOWING_AD, _isShowingAd).commit();
	}

	/**
	 * Reloads the three persisted flags. A stored value wins, and a key that was never written
	 * leaves the field unchanged because the field's current value is passed as the default.
	 */
	public static void restore(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		_internalIsRadioInBackground = sharedPref.getBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND,
																			_internalIsRadioInBackground);
		_radioInBackground = sharedPref.getInt(SHARED_RADIO_IN_BACKGROUND, _radioInBackground);
		_isShowingAd = sharedPref.getBoolean(SHARED_IS_SHOWING_AD, _isShowingAd);
	}

	/**
	 * Picks the bundled asset whose aspect ratio is closest to the display's. For example,
	 * 1080x1920 has ratio 1.78, which selects the 720x1280 entry and the asset
	 * name+"720x1280.jpg". The picture is downscaled only when the display is smaller than the
	 * asset in both dimensions. 480x800 (ratio 1.67, 0.07 away from 1.60) maps to 800x1280 and is
	 * resized to 480x800, while 1080x1920 keeps the 720x1280 bitmap unscaled. If the asset loader
	 * returns null, null is returned.
	 */
	public static Drawable getBackground(Context context, String name) {
		final int widgth = context.getResources().getDisplayMetrics().widthPixels;
		final int hight = context.getResources().getDisplayMetrics().heightPixels;
		final SupportSreenSize size = MirabexAppUtils.convertToSupportSize(widgth, hight);
		Drawable background = ImageUtils.loadDrawableFromAssets(context, name + size.size + ".jpg");
		if (background != null && widgth < size.width && hight < size.height) {
			// Resizing works on the underlying bitmap, so the drawable loaded from assets is
			// treated as a BitmapDrawable here.
			Bitmap sbm = ImageUtils.getResizedBitmap(((BitmapDrawable) background).getBitmap(), widgth, hight);
			background = new BitmapDrawable(sbm);
		}
		return background;
	}

	/**
	 * Before starting the intent, sends a local broadcast with activityClass.toString() under
	 * "activity", so in-process receivers registered for that action can close other copies of the
	 * same screen. activityClass only feeds that extra; the intent decides what actually starts.
	 */
	public static void openActivity(Context context, Class<?> activityClass, Intent intent) {
		final Bundle extras = new Bundle();
		extras.putString("activity", activityClass.toString());
		final Intent intentToClose = new Intent("com.mirabex.tunekast1717_139.CLOSE_ANOTHER_COPY_ACTIVITIES");
		intentToClose.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentToClose);
		context.startActivity(intent);
	}

	/**
	 * Sends the same broadcast as openActivity, then starts the activity for a result. context
	 * must be an Activity, or the cast throws ClassCastException after the broadcast has already
	 * gone out.
	 */
	public static void openActivityForResult(Context context, Class<?> activityClass, Intent intent, int requestCode) {
		final Bundle extras = new Bundle();
		extras.putString("activity", activityClass.toString());
		final Intent intentToClose = new Intent("com.mirabex.tunekast1717_139.CLOSE_ANOTHER_COPY_ACTIVITIES");
		intentToClose.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentToClose);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens uri with ACTION_VIEW. When no app can handle it, logs the error and shows a cancelable
	 * dialog with a single OK button instead of throwing, so context must be able to host a
	 * dialog.
	 */
	public static void openBrowser(final Context context, String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't open browser", e);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.cant_open_web_browser));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * The getVersionFor* methods choose a format for each screen or request. Debug builds
	 * (versionName ending in "-d") mostly get the raw versionName, and release builds get either a
	 * string template or the trimmed version from getAppVersion.
	 */
	public static String getVersionForSplash(Context context) {
		return getTextAppVersion(context);
	}

	public static String getVersionForAbout(Context context) {
		return getFullTextAppVersion(context);
	}

	/**
	 * Release builds send only the part before the last dot, so "3.2.15" becomes "3.2".
	 */
	public static String getVersionForHttpUtils(Context context) {
		if (isDebugVersion(context)) {
			return getVersionAsIs(context);
		} else {
			return getAppVersion(context);
		}
	}

	public static String getVersionForEmailBodyFooter(Context context) {
		if (isDebugVersion(context)) {
			return getVersionAsIs(context);
		} else {
			return getTextAppVersion(context);
		}
	}

	public static String getVersionForEmailProblem(Context context) {
		if (isDebugVersion(context)) {
			return getVersionAsIs(context);
		} else {
			return getTextAppVersion(context);
		}
	}

	public static String getVersionForEmailQuestionFeedback(Context context) {
		if (isDebugVersion(context)) {
			return getVersionAsIs(context);
		} else {
			return getTextAppVersion(context);
		}
	}

	/**
	 * Always returns the trimmed form without the build number, debug builds included, because
	 * this is the value compareVersions receives in both version checks.
	 */
	public static String getVersionForCheckVersion(Context context) {
		return getAppVersion(context);
	}

	public static String getVersionForMessageBoxCheckVersion(Context context) {
		if (isDebugVersion(context)) {
			return getVersionAsIs(context);
		} else {
			return getTextAppVersion(context);
		}
	}

	/**
	 * A failed package lookup yields "", which doesn't end in "-d", so a lookup failure counts as
	 * a release build.
	 */
	private static boolean isDebugVersion(Context context) {
		return getVersionAsIs(context).endsWith("-d");
	}

	/**
	 * Returns versionName untouched, including any "-d" suffix, or "" if the lookup throws.
	 */
	private static String getVersionAsIs(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version", e);
			return "";
		}
	}

	/**
	 * Puts the version prefix string before the same template text that getTextAppVersion builds;
	 * both templates get the trimmed version and the build number as format arguments.
	 */
	private static String getFullTextAppVersion(Context context) {
		if (isDebugVersion(context)) {
			return context.getString(R.string.version_prefix) +
					context.getString(R.string.debug_version_template, getAppVersion(context), getAppBuildNumber(context));
		} else {
			return context.getString(R.string.version_prefix) +
					context.getString(R.string.release_version_template, getAppVersion(context), getAppBuildNumber(context));
		}
	}

	private static String getTextAppVersion(Context context) {
		if (isDebugVersion(context)) {
			return context.getString(R.string.debug_version_template, getAppVersion(context), getAppBuildNumber(context));
		} else {
			return context.getString(R.string.release_version_template, getAppVersion(context), getAppBuildNumber(context));
		}
	}

	/**
	 * Drops a trailing "-d", finds the last dot and returns what comes before it. For example,
	 * "3.2.15-d" becomes "3.2.15", the last dot is at index 3, and the result is "3.2". With no
	 * dot, vs is returned as read; any lookup failure gives "".
	 */
	private static String getAppVersion(Context context) {
		try {
			final String vs = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String version;
			if (vs.endsWith("-d")) {
				version = vs.substring(0, vs.length() - 2);
			} else {
				version = vs;
			}
			int numbers = -1, sym;
			// Each pass searches from just after the previous hit, so when the loop ends, numbers
			// holds the index of the last dot or is still -1.
			do {
				sym = version.indexOf('.', numbers+1);
				if (sym > -1) {
					numbers = sym;
				}
			} while (sym > -1);
			if (numbers > -1) {
				return version.substring(0, numbers);
			}
			return vs;
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version", e);
			return "";
		}
	}

	/**
	 * Strips only the "-d" suffix and keeps every dot segment, so "3.2.15-d" gives "3.2.15".
	 */
	private static String getPlainVersion(Context context) {
		try {
			final String vs = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String version;
			if (vs.endsWith("-d")) {
				version = vs.substring(0, vs.length() - 2);
			} else {
				version = vs;
			}
			return version;
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version", e);
			return "";
		}
	}

	/**
	 * Returns the text after the last dot once any "-d" suffix is removed, so "3.2.15-d" gives
	 * "15". A versionName without a dot gives "", and so does a failed lookup.
	 */
	public static String getAppBuildNumber(Context context) {
		try {
			final String vs = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String version;
			if (vs.endsWith("-d")) {
				version = vs.substring(0, vs.length() - 2);
			} else {
				version = vs;
			}
			int numbers = -1, sym;
			do {
				sym = version.indexOf('.', numbers+1);
				if (sym > -1) {
					numbers = sym;
				}
			} while (sym > -1);
			String buildNumber = "";
			if (numbers >= 0) {
				buildNumber = version.substring(numbers+1);
			}
			return buildNumber;
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class, "can't retrieve package version", e);
			return "";
		}
	}

	/**
	 * Parses "key=>value" pairs separated by "||"; for example, "zone=>12||pos=>top" gives
	 * {zone=12, pos=top}. Pieces without "=>" are skipped, "a=>b=>c" keeps only "b", a repeated
	 * key keeps its last value, and input rejected by StringUtils.isNotEmpty gives an empty map.
	 * Values are stored as Strings despite the Object type.
	 */
	public static HashMap<String, Object> createMapFromAdParameters(String extend) {
		final HashMap<String, Object> params = new HashMap<>();
		if (StringUtils.isNotEmpty(extend)) {
			// split takes a regex, so both pipes are escaped; a single '|' does not separate
			// entries.
			final String[] kvList = extend.split("\\|\\|");
			for (int i = 0; i < kvList.length; i++) {
				final String[] kv = kvList[i].split("=>");
				if (kv.length > 1) {
					params.put(kv[0], kv[1]);
				}
			}
		}
		return params;
	}

	/**
	 * Reads the boolean stored under RUNNING_INSTANCE, or false if it was never set.
	 */
	public static boolean getRunningInstance(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MirabexAppUtils.RUNNING_INSTANCE, false);
	}

	public static void setRunningInstance(Context context, boolean value) {
		final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(MirabexAppUtils.RUNNING_INSTANCE, value);
		ed.commit();
	}

	/**
	 * Aspect ratio (long side over short side) for each supported background size, filled in by
	 * the static block at the end of the class. Keys compare by identity because SupportSreenSize
	 * doesn't override equals or hashCode, so get only works with the instances taken from keySet.
	 */
	public static final HashMap<MirabexAppUtils.SupportSreenSize, Double>	suportScreenSizes;
	/**
	 * Returns the entry whose ratio is nearest to long side divided by short side; orientation
	 * doesn't matter because the larger dimension is always divided by the smaller. When the ratio
	 * isn't finite, as with a zero dimension, no difference falls below Integer.MAX_VALUE, so null
	 * is logged and returned. HashMap order is unspecified, so an exact tie between two ratios can
	 * go to either entry.
	 */
	public static SupportSreenSize convertToSupportSize(double width, double height) {
		final double work = (width > height) ? width / height : height / width;
		SupportSreenSize returnValue = null;
		double minimal = Integer.MAX_VALUE;
		for (SupportSreenSize definition : suportScreenSizes.keySet()) {
			final double val = suportScreenSizes.get(definition).doubleValue();
			final double esty = Math.abs(val - work);
			if (esty < minimal) {
				minimal = esty;
				returnValue = definition;
			}
		}
		if (returnValue == null) {
			LogFactory.get().e(MirabexAppUtils.class, "Unknown resolution = " + width + "x" + height + "!");
		}
		return returnValue;
	}

	/**
	 * Returns 0 or 1 (see the field); the value survives a restart only after restore has run.
	 */
	public static int getRadioInBackground() {
		return 	_radioInBackground;
	}

	/**
	 * At most one pending debounce timer; it is cancelled before a new one is scheduled.
	 */
	private static Timer radioInBackgroundTimer = null;
	/**
	 * Debounces background and foreground reports from activities. A true call starts the 10 s
	 * timer unless a background report is already pending, then sets the internal flag; repeated
	 * true calls keep the first timer. A false call cancels the timer and clears the flag. If the
	 * background state had been confirmed (1), it also runs the return-to-foreground work, and in
	 * every case it resets the state to 0.
	 */
	public static void setRadioInBackground(final BaseActivity activity, boolean internalValue) {
		if (internalValue) {
			// если уже в фоне, то тестировать не надо
			if (!_internalIsRadioInBackground) {
				// Clears any leftover timer so that two tasks never race on the same flags.
				destroyRadioInBackgroundTimer();
				radioInBackgroundTimer = new Timer("RadioInBackgroundTimer");
				// The task runs on the Timer's own thread, so UI work is posted to the activity's
				// handler. The flag is read again because a false call may have cleared it during
				// the 10 s.
				radioInBackgroundTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// таймер завершился и за это время прилетело сообщение о фоне и
						// поэтому проверим еще раз on the fly значени _internalIsRadioInBackground
						if (_internalIsRadioInBackground) {
							// Confirmed background: 1 is persisted first, so a later foreground
							// report, even from a restarted process after restore, knows to run
							// the foreground branch.
							MirabexAppUtils.setRadioInBackground(1, activity);
							LogFactory.get().i(MirabexAppUtils.class, "Radio In background #1");
							// в этом место мы уходим в фон
							// для начала надо послать сообщение в гугл, что мы ушли в фон
							GoogleAnalytics.sendEvent(activity, "appInBackground_android");
							// а дальше закрыть все диалоги
							activity.getHandlerWrapper().post(new Runnable() {
								@Override
								public void run() {
									// надо выключить локацию, если она была
									activity.getLocationProvider().stopUpdate();
									// закрыть диалоги
									activity.onGoBackground();
								}
							});
						} else {
							// проверим, было ли приложение в фоне
							if (_radioInBackground == 1) {
								// Reached only if the flag was cleared but the task still ran; it
								// repeats the foreground work of the false branch below.
								LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1 was in background");
								GoogleAnalytics.sendEvent(activity, "appInForeground_android");
								// The refetch of the last station profile is delayed by 2 s. When
								// a profile arrives, the start event is sent only if it has a call
								// sign, but the analytics session is reset for any non-null
								// profile.
								activity.getHandlerWrapper().postDelayed(new Runnable() {
									@Override
									public void run() {
										final String url = activity.getMirabexHttpUtils().getLastStationProfileUrl();
										activity.getMirabexHttpUtils().getStationProfileNoInitMaster(url, activity.getHandlerWrapper(), new DataCallback<StationProfile>() {

											@Override
											public void onTimeout(SocketTimeoutException e) {
												LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", e);
											}

											@Override
											public void onReady(StationProfile data) {
												if (data != null) {
													if (data.getCallSign() != null) {
														activity.getOmnitureHelper().onAppStart(activity, data.getCallSign());
													}
													activity.getAnalyticsHelper().resetSession(activity);
												}
											}

											@Override
											public void onError(Exception e) {
												LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", e);
											}
										});
									}
								}, 1000 * 2);
								// Posted without delay, so onGoForaground runs before the 2 s
								// profile refresh above.
								activity.getHandlerWrapper().post(new Runnable() {
									@Override
									public void run() {
										// выведем диалоги на экран
										activity.onGoForaground();
									}
								});
							}
							// The state is reset to 0 on both paths of this branch, including when
							// the app was never confirmed as backgrounded.
							MirabexAppUtils.setRadioInBackground(0, activity);
							LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1");
						}
					}
				}, BG_TIMEOUT);
			}
			// Set after scheduling; a repeated true call just writes true again.
			setInternalIsRadioInBackground(true, activity);
		} else {
			// в фоне ли?
			destroyRadioInBackgroundTimer();
			// The timer is cancelled before the flag is cleared, so a task that hasn't started
			// never fires; a task that is already running takes the foreground path above.
			setInternalIsRadioInBackground(false, activity);
			// Only a confirmed background state (1) triggers the foreground event, the delayed
			// profile refresh and onGoForaground; a return within 10 s skips all three.
			if (_radioInBackground == 1) {
				LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2 was in background");
				GoogleAnalytics.sendEvent(activity, "appInForeground_android");
				activity.getHandlerWrapper().postDelayed(new Runnable() {
					@Override
					public void run() {
						final String url = activity.getMirabexHttpUtils().getLastStationProfileUrl();
						activity.getMirabexHttpUtils().getStationProfileNoInitMaster(url, activity.getHandlerWrapper(), new DataCallback<StationProfile>() {

							@Override
							public void onTimeout(SocketTimeoutException e) {
								LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", e);

							}

							@Override
							public void onReady(StationProfile data) {
								if (data != null) {
									if (data.getCallSign() != null) {
										activity.getOmnitureHelper().onAppStart(activity, data.getCallSign());
									}
									activity.getAnalyticsHelper().resetSession(activity);
								}
							}

							@Override
							public void onError(Exception e) {
								LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", e);
							}
						});
					}
				}, 1000 * 2);
				activity.getHandlerWrapper().post(new Runnable() {
					@Override
					public void run() {
						activity.onGoForaground();
					}
				});
			}
			// The persisted state always ends at 0 after a foreground report.
			MirabexAppUtils.setRadioInBackground(0, activity);
			LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2");
		}

	}

	/**
	 * Timer.cancel discards scheduled tasks but doesn't interrupt one that is already running. The
	 * reference is dropped so that the next true call creates a fresh Timer.
	 */
	public static void destroyRadioInBackgroundTimer() {
		if (radioInBackgroundTimer != null) {
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	}

	/**
	 * Compares the server version from the station profile with the trimmed app version. If the
	 * server version is not newer, doAfterCheck runs on the caller's thread. If it is newer, a
	 * non-cancelable dialog is built and shown through handlerWrapper, so the caller may be off
	 * the UI thread. Control 0 offers Yes/No, where No runs doAfterCheck on a new thread; any
	 * other control shows only OK, and doAfterCheck never runs. Yes or OK opens getAppVersionUrl
	 * and then runs forStore; if opening fails, a message box carrying forStore is posted.
	 */
	public static void checkAppVersion(final Context context, final StationProfile stationProfile,
													final Runnable doAfterCheck, final Runnable forStore,
													final HandlerWrapper handlerWrapper) {
		final String currentVersion = MirabexAppUtils.getVersionForCheckVersion(context);
		LogFactory.get().i(MirabexAppUtils.class, currentVersion);
		final String serverVersion = stationProfile.getAppVersion();
		if (serverVersion != null && MirabexAppUtils.compareVersions(serverVersion, currentVersion) > 0) {
			// есть версия
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			// A missing control value counts as 0 (optional update); a non-numeric value is logged
			// and also treated as 0.
			String ctrl = stationProfile.getAppVersionCtrl();
			if (TextUtils.isEmpty(ctrl)) {
				ctrl = "0";
			}
			int control = 0;
			try {
				control = Integer.valueOf(ctrl);
			} catch (Exception e1) {
				LogFactory.get().e(MirabexAppUtils.class, "serviceVersionCtrl is not Integer =" + ctrl + ", use value = 0");
			}
			if (control == 0) {
				// отдельная ссылка для кнопки
				builder.setMessage(stationProfile.getAppVersionText()).setCancelable(false);

				builder.setPositiveButton(context.getString(R.string.yes_button_small), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						final Uri uri = Uri.parse(stationProfile.getAppVersionUrl());
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							context.startActivity(intent);
							forStore.run();
						} catch (Exception e2) {
							LogFactory.get().e(MirabexAppUtils.class, "Fail to open store", e2);
							// попытка сообщить
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(context, context.getString(R.string.fail_to_open_app_store), forStore);
								}
							});

						}
					}
				});
				builder.setNegativeButton(context.getString(R.string.no_button_small), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
						new Thread(doAfterCheck).start();
					}
				});
			} else {
				// обновление обязательно, только кнопка OK
				final StringBuilder userVersionText = new StringBuilder(stationProfile.getAppVersionText());
				final int spaceIndex = userVersionText.indexOf("  ");
				if (spaceIndex > 0) {
					userVersionText.replace(spaceIndex, spaceIndex+1, MirabexAppUtils.getVersionForMessageBoxCheckVersion(context));
				}
				builder.setMessage(userVersionText.toString()).setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.ok_button_small), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						final Uri uri = Uri.parse(stationProfile.getAppVersionUrl());
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							context.startActivity(intent);
							forStore.run();
						} catch (Exception e) {
							LogFactory.get().e(MirabexAppUtils.class, "Fail to open store", e);
							// попытка сообщить
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(context, context.getString(R.string.fail_to_open_app_store), forStore);
								}
							});
						}
					}
				});
			}
			// Shown through the handler because this method may run on a worker thread, while
			// dialogs have to be shown on the UI thread.
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			});
		} else {
			// нет версии или вписывается, можно продолжаться
			doAfterCheck.run();
		}
	}

	/**
	 * Makes the same decision as checkAppVersion without any UI. It returns
	 * CHECK_VERSION_RESULT_NEW when the server version is null or not newer, NEED_UPDATE when
	 * control is 0 or unusable, and CAN_NOT_CONTINUE otherwise.
	 */
	public static int checkAppVersionSync(final Context context, final StationProfile stationProfile) {
		final String currentVersion = MirabexAppUtils.getVersionForCheckVersion(context);
		LogFactory.get().i(MirabexAppUtils.class, currentVersion);
		int returnCode = CHECK_VERSION_RESULT_NEW;
		final String serverVersion = stationProfile.getAppVersion();
		if (serverVersion != null && MirabexAppUtils.compareVersions(serverVersion, currentVersion) > 0) {
			// есть версия
			String ctrl = stationProfile.getAppVersionCtrl();
			if (TextUtils.isEmpty(ctrl)) {
				ctrl = "0";
			}
			int control = 0;
			try {
				control = Integer.valueOf(ctrl);
			} catch (Exception e1) {
				LogFactory.get().e(MirabexAppUtils.class, "serviceVersionCtrl is not Integer =" + ctrl + ", use value = 0");
			}
			if (control == 0) {
				returnCode = CHECK_VERSION_RESULT_NEED_UPDATE;
			} else {
				returnCode = CHECK_VERSION_RESULT_CAN_NOT_CONTINUE;
			}
		}
		return returnCode;
	}

	/**
	 * Returns a positive number when serviceVersion is newer. Both strings are normalized, a
	 * trailing ".d" is removed, and the rest is split on dots; each part is parsed as an int, and
	 * empty or non-numeric parts count as 0. The first differing part decides, so "3.3" against
	 * "3.2" gives 3-2 = 1. If all shared parts match, the part count decides: "3.2.0" counts as
	 * newer than "3.2", and "3.2" against "3.2" gives 0.
	 */
	public static int compareVersions(String serviceVersion, String currentVersion) {
		currentVersion = prepareVersionString(currentVersion);
		serviceVersion = prepareVersionString(serviceVersion);
		// After normalization, a debug suffix "-d" has become ".d"; for example, "3.2.15-d" turns
		// into "3.2.15.d" and then "3.2.15".
		if (currentVersion.endsWith(".d")) {
			currentVersion = currentVersion.substring(0, currentVersion.length() - 2);
		}
		// для сервисной версии убираем, так как это не надо
		if (serviceVersion.endsWith(".d")) {
			serviceVersion = serviceVersion.substring(0, serviceVersion.length() - 2);
		}
		final String[] currentVersionIndexes = currentVersion.split("\\.");
		final String[] serviceVersionIndexes = serviceVersion.split("\\.");
		final int[] currentNumbers = new int[currentVersionIndexes.length];
		final int[] serviceNumbers = new int[serviceVersionIndexes.length];
		for (int i = 0; i < currentVersionIndexes.length; i++) {
			try {
				if (!TextUtils.isEmpty(currentVersionIndexes[i])) {
					currentNumbers[i] = Integer.parseInt(currentVersionIndexes[i]);
				} else {
					LogFactory.get().e(MirabexAppUtils.class, "can't parse version item: is empty or null");
					currentNumbers[i] = 0;
				}
			} catch (Exception e) {
				LogFactory.get().e(MirabexAppUtils.class, "can't parse version item", e);
				currentNumbers[i] = 0;
			}
		}
		for (int i = 0; i < serviceVersionIndexes.length; i++) {
			try {
				if (!TextUtils.isEmpty(serviceVersionIndexes[i])) {
					serviceNumbers[i] = Integer.parseInt(serviceVersionIndexes[i]);
				} else {
					LogFactory.get().e(MirabexAppUtils.class, "can't parse version item: is empty or null");
					serviceNumbers[i] = 0;
				}
			} catch (Exception e) {
				LogFactory.get().e(MirabexAppUtils.class, "can't parse version item", e);
				serviceNumbers[i] = 0;
			}
		}
		// positive when the service version is newer than the current one
		for (int i = 0; i < Math.min(currentVersionIndexes.length, serviceVersionIndexes.length); i++) {
			if (currentNumbers[i] != serviceNumbers[i]) {
				return serviceNumbers[i] - currentNumbers[i];
			}

		}
		return serviceVersionIndexes.length - currentVersionIndexes.length;
	}

	private static String prepareVersionString(String version) {
		String preparedVersion = version.replace("beta", ".-2.");
		preparedVersion = preparedVersion.replace("build", ".-1.");
		preparedVersion = preparedVersion.replace(" ", ".");
		preparedVersion = preparedVersion.replace("-", ".");
		// Each pass roughly halves every run of dots, so 1000 passes reduce any run to a single
		// dot.
		for (int i = 1000; i > 0; i--) {
			preparedVersion = preparedVersion.replace("..", ".");
		}
		return preparedVersion;
	}

	/**
	 * Form-encodes value as UTF-8, so "a b&c" becomes "a+b%26c". null gives null, and if the
	 * charset were rejected the result would be "".
	 */
	public static String encodeParameter(String value) {
		String encoded = "";
		if (value == null) {
			return null;
		}
		try {
			encoded = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(MirabexAppUtils.class, "Can't encode " + value, e);
		}
		return encoded;
	}

	/**
	 * Asks the loader for the file and decodes its raw bytes with purgeable options; returns null
	 * when the loader has no raw image or decoding fails.
	 */
	public static Bitmap loadPurgeableBitmap(String packageName, String folder ,String imageFileName, ImageLoader imageLoader) {
		final ImageLoader.ImageLoaderResult imageLoaderResult = imageLoader.loadImage(packageName, folder, imageFileName, true);
		Bitmap result = null;
		if (imageLoaderResult.hasRawImage()) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;
			result = BitmapFactory.decodeByteArray(imageLoaderResult.getRawImage(), 0, imageLoaderResult.getRawImage().length, options);
		}

		return result;
	}

	/**
	 * Null or empty input returns null without decoding; otherwise this is the same purgeable
	 * decode as above.
	 */
	public static Bitmap loadPurgeableBitmap(byte[] rawImageData) {
		Bitmap result = null;
		if (rawImageData != null && rawImageData.length > 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;
			result = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length, options);
		}
		
		return result;
	}

	/**
	 * Same as the byte-array loadPurgeableBitmap, but with inPurgeable turned off.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] rawImageData) {
		Bitmap result = null;
		if (rawImageData != null && rawImageData.length > 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = false;
			result = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length, options);
		}
		return result;
	}
	
	/**
	 * Clears the confirmed background state and the ad flag and persists both; the internal flag
	 * and any pending timer are left alone.
	 */
	public static void resetRadioInBackground(Context context) {
		setRadioInBackground(0, context);
		setIsShowingAd(false, context);
	}

	public static boolean isShowingAd() {
		return _isShowingAd;
	}

	/**
	 * Also persists the flag, so restore brings it back after a restart.
	 */
	public static void setShowingAd(boolean value, Context context) {
		setIsShowingAd(value, context);
	}

	/**
	 * Returns the current network operator name reported by TelephonyManager, or "" when it is
	 * null.
	 */
	public static String getCarValue(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tm.getNetworkOperatorName();
		if (carrierName == null) {
			carrierName = "";
		}
		return carrierName;
	}

	/**
	 * Returns the raw, undecoded value of param from url, up to the next '&' or the end; for
	 * example, ("a=1&b=2", "b") gives "2". The lookup is a plain substring search for "param=", so
	 * the first such occurrence anywhere in url is used. Returns "" when either argument fails
	 * StringUtils.isNotEmpty or the parameter is absent.
	 */
	public static String getUrlParam(String url, String param) {
		String returnValue = "";
		if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(param)) {
			final int start = url.indexOf(param + "=");
			if (start > -1) {
				final int finish = url.indexOf("&", start);
				if (finish == -1) {
					returnValue = url.substring(start + param.length() + 1);
				} else {
					returnValue = url.substring(start + param.length() + 1, finish);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Builds a one-string device report in which each entry ends with ";" and a tab, and a newline
	 * starts each section (package, device, memory, application, config). Any Throwable stops
	 * collection: the text gathered so far is kept, with a prefix and the error appended, so the
	 * method returns a string rather than throwing. config may be null, in which case the config
	 * section is left out.
	 */
	public static String collectSystemInformation(Context context, ApplicationModuleFactory appModuleFactory, Config config) {
		final StringBuilder builder = new StringBuilder();
		final String BR = "\t";
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss SSSZ");
			final Date d = Calendar.getInstance().getTime();
			final String format = sdf.format(d);
			builder.append("System: NOW=" + format + ";" + BR);

			builder.append("ID=" + Build.ID + ";" + BR);

			builder.append("SDK=" + Build.VERSION.RELEASE + ";" + BR);
			builder.append("Api level=" + Build.VERSION.SDK_INT + ";" + BR);
			builder.append("SDK INCREMENTAL=" + Build.VERSION.INCREMENTAL + ";" + BR);

			builder.append("\njava package: ");
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			builder.append("App Version=" + pInfo.versionName + ";" + BR);
			builder.append("App name=" + pInfo.applicationInfo.name + ";" + BR);
			builder.append("App package=" + pInfo.applicationInfo.packageName + ";" + BR);
			builder.append("Used for Actions Package = `com.mirabex.tunekast1717_139`" + BR);
			builder.append("Java package = `" + context.getClass().getPackage().getName() + "`" + BR);

			builder.append("\nDevice: ");
			builder.append("Model=" + Build.MODEL + ";" + BR);
			builder.append("Device=" + Build.DEVICE + ";" + BR);
			builder.append("Product=" + Build.PRODUCT + ";" + BR);
			builder.append("User=" + Build.USER + ";" + BR);
			// информация про процессор
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.append("Abis : " + Arrays.toString(Build.SUPPORTED_ABIS) + ";" + BR);
			} else {
				builder.append("CPU: " + Build.CPU_ABI + ";" + BR);
				builder.append("CPU-2: " + Build.CPU_ABI2 + ";" + BR);
			}

			// информация о дисплее

			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			final Configuration configuration = context.getResources().getConfiguration();

			final int density = metrics.densityDpi;
			final String hDpi = getDeviceDensityName(density);

			final int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			final String screen = getDeviceScreenSizeName(screenSize);

			// Display line, for example "hdpi(240)-normal(2);" for a 240 dpi screen of normal
			// size.
			builder.append(hDpi).append("(").append(density).append(")-" + screen).append("(").append(screenSize).append(")" + ";").append(BR);

			builder.append("\nMemory: ");
			// Total and max memory are reported in megabytes, free memory in kilobytes.
			builder.append("Total Memory=" + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "mb;" + BR);
			builder.append("Free Memory=" + (Runtime.getRuntime().freeMemory() / (1024)) + "kb;" + BR);
			builder.append("Max Memory=" + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "mb;" + BR);
			builder.append("Context Package = `" + context.getPackageName() + "`" + BR);

			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				builder.append("SD card installed;" + BR);
				final File path = Environment.getExternalStorageDirectory();
				final StatFs stat = new StatFs(path.getPath());
				final long availableBlocks = stat.getAvailableBlocks();
				final long blockSize = stat.getBlockSize();
				// Available space is available blocks times block size, both as long, divided by 1
				// MiB; for example, 1000 blocks of 4096 bytes give "3mb".
				final String sdAval = (long) availableBlocks * blockSize / (1024 * 1024) + "mb";
				builder.append("Avalable on SD Card=" + sdAval + ";" + BR);
			} else {
				builder.append("SD card not installed;" + BR);
			}

			String addtionalInfo = "";

			// Root is reported from the first of three checks that succeeds: test-keys in the
			// build tags, a Superuser.apk file, or starting "su" without an IOException. The label
			// in parentheses records which check it was.
			final String BuildTags = Build.TAGS;
			boolean rooted = (BuildTags != null && BuildTags.contains("test-keys"));
			if (rooted) {
				addtionalInfo = "(by build)";
			} else {
				try {
					if (new File("/system/app/Superuser.apk").exists()) { // first possibility
						rooted = true;
						addtionalInfo = "(by apk)";
					}
				} catch (Throwable e) {
					rooted = false;
					addtionalInfo = "";
				}
				if (!rooted) {
					try {
						// The started process is neither waited for nor read; only whether exec
						// throws decides the result.
						Runtime.getRuntime().exec("su");
						addtionalInfo = "(by su)";
						rooted = true;
					} catch (IOException e) {
						rooted = false;
					}
				}
			}
			if (rooted) {
				builder.append("Device is under ROOT " + addtionalInfo + ";" + BR);
			} else {
				builder.append("Device is not under ROOT;" + BR);
			}

			final Configuration cfg = context.getResources().getConfiguration();
			final Locale locale = cfg.locale;
			builder.append("LANGUAGE=");
			builder.append(locale.getDisplayLanguage() + ";" + BR);
			builder.append("COUNTRY=");
			builder.append(locale.getDisplayCountry() + ";" + BR);

			builder.append("BOARD=" + Build.BOARD + ";" + BR);
			builder.append("BRAND=" + Build.BRAND + ";" + BR);
			builder.append("HARDWARE=" + Build.HARDWARE + ";" + BR);
			builder.append("TYPE=" + Build.TYPE + ";" + BR);
			builder.append("FINGERPRINT=" + Build.FINGERPRINT + ";" + BR);
			builder.append("BOOTLOADER=" + Build.BOOTLOADER + ";" + BR);
			builder.append("DISPLAY=" + Build.DISPLAY + ";" + BR);
			builder.append("HOST=" + Build.HOST + ";" + BR);
			builder.append("TAGS=" + Build.TAGS + ";" + BR);

			builder.append("\nApplication: ");
			builder.append("Supported modules=[" + appModuleFactory.listModuleNames() + "];" + BR);

			// Missing or empty properties are replaced by the given defaults.
			if (config != null) {
				builder.append("\nConfig: stationId=");
				append(builder, config.getProperty("stationId"), "<no>");
				builder.append(", group=");
				append(builder, config.getProperty("stationGroupId"), "<no>");
				builder.append(", multistation=");
				append(builder, config.getProperty("multistation"), "0");
				builder.append(", supportTesting=");
				append(builder, config.getProperty("multistation"), "false");
			}

		} catch (final Throwable e) {
			builder.insert(0, "can`t get full device info, part of info=");
			builder.append(" error=" + e.toString());
		}
		return builder.toString();
	}

	/**
	 * Appends value, or defaultValue when TextUtils.isEmpty reports value as null or empty.
	 */
	private static void append(StringBuilder builder, String value, String defaultValue) {
		if (!TextUtils.isEmpty(value)) {
			builder.append(value);
		} else {
			builder.append(defaultValue);
		}
	}

	/**
	 * Names only the four density buckets listed; any other dpi, such as 480, gives "unknown".
	 */
	public static String getDeviceDensityName(int densityDpi) {
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				return "ldpi";
			case DisplayMetrics.DENSITY_MEDIUM:
				return "mdpi";
			case DisplayMetrics.DENSITY_HIGH:
				return "hdpi";
			case DisplayMetrics.DENSITY_XHIGH:
				return "xhdpi (probably)";
			default:
				return "unknown";
		}
	}

	/**
	 * Expects the screenLayout value already masked with SCREENLAYOUT_SIZE_MASK, as
	 * collectSystemInformation passes it; values outside the five constants give "unknown".
	 */
	public static String getDeviceScreenSizeName(int screenSize) {
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				return "undefined";
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge (probably)";
			default:
				return "unknown";
		}
	}

	/**
	 * A supported background resolution in portrait order; size is the "WIDTHxHEIGHT" suffix that
	 * getBackground adds to asset names.
	 */
	public static class SupportSreenSize {
		public int width, height;
		public String size;

		public SupportSreenSize(int width, int height) {
			this.width = width;
			this.height = height;
			this.size = width + "x" + height;
		}
	}
	static {
		// Each ratio is height over width cut to two decimals, so 1280/720 = 1.777 is stored as
		// 1.77. getBackground loads name+size+".jpg" for whichever entry is chosen.
		suportScreenSizes = new HashMap<SupportSreenSize, Double>();
		suportScreenSizes.put(new SupportSreenSize(768, 1024), 1.33);
		suportScreenSizes.put(new SupportSreenSize(640, 960), 1.50);
		suportScreenSizes.put(new SupportSreenSize(800, 1280), 1.60);
		suportScreenSizes.put(new SupportSreenSize(720, 1280), 1.77);

	}
}
