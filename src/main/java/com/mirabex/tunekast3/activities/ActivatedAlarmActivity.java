/*
 * Shows the screen for an alarm that has gone off. It wakes the display, shows the current time,
 * loads a web page from the "alarm_url" extra with lat/lon filled in, and runs a chain of audio
 * steps. The alarm intro's completion or error leads to setupWeatherAudio, and from there to
 * setupAudio, which picks radio, beep or a custom sound by pre-alarm type. A broadcast receiver
 * tracks player updates and starts a looping alarm sound if the intro fails before any player has
 * started. Off, snooze and back each rewrite the persisted AlarmSetup, while the lifecycle
 * callbacks drive an auto-close timer and a polling ad timer.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class ActivatedAlarmActivity extends BaseActivity implements
		WithInterstitialRequest {

	/**
	 * Minutes added to the current time on snooze, for example 07:55 becomes a pre-start of 08:05.
	 */
	public static final int SNOOZE_DELAY = 10;

	@InjectView(R.id.activated_alarm__off_button)
	private Button offButton;
	@InjectView(R.id.activated_alarm_snooze_button)
	private Button snoozeButton;
	@InjectView(R.id.activated_alarm_now)
	private TextView alarmNow;
	@InjectView(R.id.header_back_button)
	private Button backButton;
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	@InjectView(R.id.activated_alarm__webview)
	private WebView webView;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	private String openingWebUrl;
	private AlarmSetup alarmSetup;

	/**
	 * "hh" yields the 12-hour hour, zero-padded from 01 to 12, so 13:05 formats as "01".
	 */
	private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");

	/**
	 * Acquired in onCreate with a 5 s timeout; wakeUnlock releases it early and nulls the field.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Set true in onCreate and cleared by the first of off, snooze or the delayed radio runnable,
	 * so stopPlayAlarm from these paths runs at most once.
	 */
	private boolean NeedStopAlarm;
	@InjectView(R.id.activated_alarm_indicator_image_view)
	private ImageView indicatorImage;
	@InjectView(R.id.activated_alarm_indicatior)
	private RelativeLayout indicatorLayout;

	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private ObjectManagerHelper objectManager;
	/**
	 * Set once any radio or podcast player reports START_PLAY; after that, an intro error no
	 * longer triggers the fallback alarm loop.
	 */
	private boolean isRadioStarted = false;
	/**
	 * Latches the fallback loop so repeated intro errors do not restart it.
	 */
	private boolean isBeepStartPlaying = false;
	private boolean isExternalAlarm;
	@Inject
	private CardUtils cardUtils;
	/**
	 * True only when the custom pre-alarm file was found and played; the delayed radio runnable
	 * then leaves the alarm sound running instead of stopping it.
	 */
	private boolean isPlayCustom;
	@Inject
	private TestingHelper testingHelper;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;

	@Inject
	private AdBannerRequestController adBannerRequestController;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private InterstitialController interstitialController;

	/**
	 * Auto-close timer: created in onResume when null, and cancelled in onPause only when the
	 * activity is finishing.
	 */
	private Timer timer = null;

	/**
	 * Loaded in initializeAd; while null, no ad poll timer starts and requestAdRunnable sends
	 * nothing.
	 */
	private AdRequestProperties pageMasterAdProperties = null;

	private Timer adTimer = null;

	/**
	 * Registered in onCreate with the single action from getIntentFilter, so it only sees those
	 * player update broadcasts.
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int category = UiController.Category.fromIntent(intent);
			int action = UiController.Action.fromIntent(intent);

			if ((category == UiController.Category.RADIO_PLAYER || category == UiController.Category.PODCAST_APP_PLAYER)
					&& action == UiController.Action.START_PLAY) {
				isRadioStarted = true;
			}

			// Fallback for an intro error before anything has played: the radio is paused if it is
			// playing, otherwise an episode if one is playing, and then the alarm sound loops. The
			// latch is set before the calls so a second error cannot enter again.
			if (category == UiController.Category.ALARM_INTRO && action == UiController.Action.ERROR
					&& !isRadioStarted && !isBeepStartPlaying) {
				isBeepStartPlaying = true;
				if (audioServiceController.isRadioPlaying()) {
					audioServiceController.pauseRadio();
				} else {
					if (audioServiceController.isEpisodePlaying()) {
						audioServiceController.pauseEpisode();
					}
				}
				audioServiceController.playAlarmLoop();
			}
		}

	};
	/**
	 * Each ad metadata broadcast restarts the ad timer, which fires one request at once and resets
	 * the poll period.
	 */
	private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			startAdTimer();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In car mode the activity finishes before any setup, so no wake lock, audio, receiver or
		// ad banner is created.
		if (AutoHelper.isCarMode(getApplicationContext())) {
			finish();
			return;
		}
		// Taken first so the screen is switched on (ACQUIRE_CAUSES_WAKEUP) before layout and audio
		// setup begin.
		wakeLock();
		setContentView(R.layout.activated_alarm);
		testingHelper.test(100, this,
				savedInstanceState);
		// Both called-for flags are cleared and saved at once, so the stored state no longer
		// reports a pending alarm launch.
		stateController.setCalledForAlarm(false);
		stateController.setCalledForPreAlarm(false);

		LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");
		stateController.loadBreakingNewsLastPlayed();
		stateController.save();

		// A missing extra becomes "" so the later parameter replacements always get a non-null
		// URL.
		openingWebUrl = getIntent().getStringExtra("alarm_url");
		if (openingWebUrl == null) {
			openingWebUrl = "";
		}
		// The restored AlarmSetup is the object that the off, snooze and back handlers later
		// change and back up.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

		isExternalAlarm = alarmSetup.isNeedPlayRadio();
		NeedStopAlarm = true;

		// Common parameters go in first, then the test-only fake location;
		// initializeWeatherWebView sets lat/lon again before the page loads.
		openingWebUrl = mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);

		if (testingHelper
				.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl,
					"lat", TestingHelper.FAKE_LATITUDE);
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl,
					"lon", TestingHelper.FAKE_LONNGITUDE);
		}

		adSyncController
				.registerMetadataReceiverForActivity(broadcastGroupAdapter);
		// The UI and web view are set up before the audio chain starts, and the audio receiver is
		// registered only after setupAlarmIntro has been called.
		initializeUi();
		initializeWeatherWebView();

		setupAlarmIntro();

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				audioServiceReceiver, getIntentFilter());
		// Creates adBannerWrapper, which onStart, onResume, onPause and onStop then call.
		initializeAd();
	}

	private void initializeUi() {
		headerTitleTextView.setText(R.string.alarm_activated_title);
		// Worked example: at 19:07 this gives hour "07", minute "07" and the PM string, which the
		// alarm_activated_timer format joins into one line.
		String hour = getHourInFormated(Calendar.getInstance());
		String minute = String.format("%02d",
				Calendar.getInstance().get(Calendar.MINUTE));
		String amPm = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.alarm_am)
				: getString(R.string.alarm_pm);

		alarmNow.setText(String.format(
				getString(R.string.alarm_activated_timer), hour, minute, amPm));

		// Off stops every alarm-related sound that is active and marks the alarm as played, with
		// its pre-start reset to the alarm time. It does not finish the activity; the screen stays
		// until back is pressed or the auto-close timer fires.
		offButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioServiceController.stopPlayAlarm();
				}
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if (audioServiceController.isWeatherAudioPlay()) {
					audioServiceController.stopWeatherAudio();
				}
				if (audioServiceController.isAlarmIntoPlay()) {
					audioServiceController.stopAlarmIntro();
				}

				alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
				alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
				alarmSetup.setAlarmPlayed(true);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(false);
				// The pending-intent code goes up on both off and snooze, for example 4 becomes 5;
				// snooze passes the new value on to startWaitPediod.
				alarmSetup
						.setLastPendingIntentCode(alarmSetup
								.getLastPendingIntentCode() + 1);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);

				wakeUnlock();
			}
		});

		snoozeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioServiceController.stopPlayAlarm();
				}
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}

				// Calendar rolls over hours and days, so at 23:55 the snooze time is hour 0,
				// minute 5. Only the hour and minute are stored and passed on.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, SNOOZE_DELAY);

				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);

				alarmSetup.setPreStartHour(hour);
				alarmSetup.setPreStartMinute(minute);
				alarmSetup.setAlarmPlayed(false);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(true);
				alarmSetup
						.setLastPendingIntentCode(alarmSetup
								.getLastPendingIntentCode() + 1);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);

				// The new hour and minute, the computed time and the fresh pending-intent code all
				// feed startWaitPediod, after which the activity closes.
				final long timeToAlarm = AlarmSetup.getNextAlarmTime(hour,
						minute, null);

				AlarmSetup
						.startWaitPediod(ActivatedAlarmActivity.this, hour,
								minute, timeToAlarm,
								alarmSetup.getLastPendingIntentCode());
				wakeUnlock();
				finish();
			}
		});

		// Back only clears the set flag and persists it; it does not stop any audio. onBackPressed
		// does the same.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSetup.setAlarmSet(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				finish();
			}
		});
	}

	/**
	 * The page stays hidden behind a loading animation until onPageFinished; both visibility
	 * changes are posted so they happen after the current UI pass.
	 */
	private void initializeWeatherWebView() {
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		webView.post(new Runnable() {
			@Override
			public void run() {
				showLoadingimage();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.post(new Runnable() {
					@Override
					public void run() {
						hideLoadingImage();
					}
				});
			}
		});

		// Each branch ends in exactly one loadUrl. lat/lon come from the current or last known
		// location when GPS use is on and allowed; otherwise they are set to empty values.
		if (alarmSetup.isUseGPS()) {
			locationProvider
					.requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {

						@Override
						public void run() {
							Boolean enabled = getParam();
							if (enabled) {
								locationProvider
										.getCurrentLocationOrWaitLastKnown(new RunnableWithParams<LocationPair>() {
											@Override
											public void run() {
												LocationPair location = getParam();
												if (location != null) {
													openingWebUrl = MirabexHttpUtils
															.replaceParameter(
																	openingWebUrl,
																	"lat",
																	location.getLat());
													openingWebUrl = MirabexHttpUtils
															.replaceParameter(
																	openingWebUrl,
																	"lon",
																	location.getLon());
													webView.loadUrl(openingWebUrl);
												} else {
													// With no location, the user is told and the page
													// still loads, with empty lat/lon.
													DialogUtils
															.showMessageBox(
																	ActivatedAlarmActivity.this,
																	getString(R.string.gps_get_location_problems));
													openingWebUrl = MirabexHttpUtils
															.replaceParameter(
																	openingWebUrl,
																	"lat", "");
													openingWebUrl = MirabexHttpUtils
															.replaceParameter(
																	openingWebUrl,
																	"lon", "");
													webView.loadUrl(openingWebUrl);
												}
											}
										});
							} else {
								openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
								openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
								webView.loadUrl(openingWebUrl);
							}
						}
					});
		} else {
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat",
					"");
			openingWebUrl = MirabexHttpUtils
					.replaceParameter(openingWebUrl, "lon", "");
			webView.loadUrl(openingWebUrl);
		}
	}

	/**
	 * Both the error and completion callbacks go to setupWeatherAudio, so the audio chain goes on
	 * whatever the intro's outcome.
	 */
	private void setupAlarmIntro() {
		AlarmIntroHelper.AlarmIntroListener listener = new AlarmIntroHelper.AlarmIntroListener() {

			@Override
			public void onError() {
				setupWeatherAudio();
			}

			@Override
			public void onComplete() {
				setupWeatherAudio();
			}
		};

		audioServiceController.playPlarmIntro(listener);
	}

	/**
	 * With GPS on, setupAudio is wrapped in the weather adapter together with handlerWrapper and
	 * handed to startWeatherAudio; without GPS it runs directly.
	 */
	private void setupWeatherAudio() {
		if (alarmSetup.isUseGPS()) {
			SimpleWeatherAudioListenerAdapter adapter = new SimpleWeatherAudioListenerAdapter(
					new Runnable() {
						@Override
						public void run() {
							setupAudio();
						}
					}, handlerWrapper);
			audioServiceController.startWeatherAudio(null, adapter);
		} else {
			setupAudio();
		}
	}

	private void setupAudio() {
		// Completion callback for the alarm sound in pre-alarm type 1. It waits 5000 ms, then acts
		// only if neither off nor snooze has cleared NeedStopAlarm. It stops the alarm sound
		// unless it is the custom file, and starts the radio if it is stopped.
		Runnable radioPlayAfter = new Runnable() {
			@Override
			public void run() {
				// start play radio after Mirabex alarm beep sound finished or
				// after predefined timeout
				if (handlerWrapper != null) {
					handlerWrapper.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (NeedStopAlarm) {
								NeedStopAlarm = false;
								if (!isPlayCustom) {
									audioServiceController.stopPlayAlarm();
								}

								if (audioServiceController.isRadioStopped()) {
									audioServiceController.playRadio();
								}
							}
						}
					}, 5000);
				}

			}

		};

		// Reset before the switch; only the custom-file branch sets it again.
		isPlayCustom = false;

		// Type 0 starts the radio at once and prepares the beep with no completion callback. Type
		// 1 plays the custom file once, or else loops the beep, with radioPlayAfter as the
		// callback. Any other value starts nothing here.
		switch (alarmSetup.getPreAlarmType()) {
		case 0:
			audioServiceController.playRadio();
			audioServiceController.prepareAlarm("beep.mp3",
					null);
			audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
			break;

		case 1:
			boolean isAlarmPlayed = false;

			if (cardUtils.isSDCardAvailable()) {
				// The custom sound is looked up at <external files dir>/alarms/preAmarm.mp3, and
				// only when the card check passes.
				File alarmFile = new File(getExternalFilesDir(null)
						.getAbsoluteFile() + "/alarms/",
						"preAmarm.mp3");
				if (alarmFile.exists()) {
					isAlarmPlayed = true;
					isPlayCustom = true;
					audioServiceController.prepareAlarm(
							"preAmarm.mp3", radioPlayAfter);
					audioServiceController.setAlarmVolume(alarmSetup
							.getAlarmVolume());
					audioServiceController.playAlarmOnce();
				}
			}

			// With no card or no file, a message is shown and the bundled beep loops until
			// radioPlayAfter or a button stops it.
			if (!isAlarmPlayed) {
				// play Mirabex beep sound
				DialogUtils.showMessageBox(this,
						getString(R.string.alarm_no_sd_card));
				audioServiceController.prepareAlarm(
						"beep.mp3", radioPlayAfter);
				audioServiceController.setAlarmVolume(alarmSetup
						.getAlarmVolume());
				audioServiceController.playAlarmLoop();
			}
			break;
		}
	}

	/**
	 * The lock is not reference-counted, so one release clears it; acquire(5000) lets it lapse on
	 * its own after 5 s.
	 */
	private void wakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Alarm");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(5000);
	}

	/**
	 * The isHeld check covers the case where the 5 s timeout has already released the lock;
	 * nulling the field makes later calls from off, snooze or onPause do nothing.
	 */
	private void wakeUnlock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private IntentFilter getIntentFilter() {
		IntentFilter result = new IntentFilter();
		result.addAction("com.mirabex.tunekast1717_139PlayerUi.Update");
		return result;
	}

	/**
	 * Same effect as the header back button: only the alarm-set flag is cleared and saved.
	 */
	@Override
	public void onBackPressed() {
		alarmSetup.setAlarmSet(false);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		finish();
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	private String getHourInFormated(Calendar cal) {
		return formatTimeTo12Hour.format(cal.getTime());
	}

	/**
	 * INVISIBLE keeps the web view's layout space while the indicator shows. The animation start
	 * is posted to the image view so it runs after the new background has been applied.
	 */
	private void showLoadingimage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				indicatorLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				indicatorImage
						.setBackgroundResource(R.drawable.activity_indicator_animation);

				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage
						.getBackground();
				if (indicatorAnimation != null) {
					indicatorImage.post(new Runnable() {
						@Override
						public void run() {
							indicatorAnimation.start();
						}
					});
				}
			}
		});
	}

	/**
	 * The background is read back from the image view and stopped only if present, before the
	 * indicator is removed (GONE) and the page is shown.
	 */
	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable indicatorAnimation = null;
				indicatorAnimation = (AnimationDrawable) indicatorImage
						.getBackground();
				if (indicatorAnimation != null) {
					indicatorAnimation.stop();
				}
				indicatorLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The auto-close timer survives a plain pause and keeps counting; it is cancelled only
		// when the activity is finishing.
		if (isFinishing()) {
			testingHelper.test(104, this);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} else {
			testingHelper.test(103, this);
		}

		// Ad polling and metadata listening stop on every pause, and onResume restarts both. The
		// wake lock is released on any pause.
		adSyncController.stopMetadataReceier(adMetadataReceiver);
		stopAdTimer();
		adBannerRequestController.onPause();
		// adBannerWrapper is created in onCreate, so every lifecycle call after a completed
		// onCreate can rely on it being non-null.
		adBannerWrapper.pause(this);
		wakeUnlock();
	}

	@Override
	protected void onStart() {
		super.onStart();
		adBannerWrapper.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		adBannerWrapper.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		testingHelper.test(105, this);
		if (adBannerWrapper != null) {
			adBannerWrapper.destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		testingHelper.test(101, this);
		// The null check stops a second timer from being created on later resumes, since a
		// non-finishing pause keeps the first one. The Timer thread posts finish() to
		// handlerWrapper rather than calling it itself.
		if (timer == null) {
			timer = new Timer("AutoCloseAlarmTimer");
			long closeAlarmDelay = StationLoaderHelper
					.getCloseAlarmDelay(ActivatedAlarmActivity.this);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}, closeAlarmDelay);
		}

		adBannerWrapper.resume(this);
		// Starts ad polling, with an immediate request when poll properties are present, and then
		// listens for metadata that restarts it.
		startAdTimer();

		adSyncController.startMetadataReceiver(broadcastGroupAdapter,
				adMetadataReceiver,
				"ActivatedAlarmActivity, resume");
	}

	@Override
	protected void onRestore() {
		// Rebuilds the object manager state from storageDAO when the activity is restored.
		ObjectManagerHelper.Builder.create(this, objectManager, 2)
				.setStorageDAO(storageDAO).prepareAll();
	}

	/**
	 * Ad listener callbacks may arrive on any thread, so runOnUiThread moves the container
	 * visibility change to the UI thread; on failure the container is hidden (GONE).
	 */
	Runnable onReceiveAd = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					adBannerContainer.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	Runnable onFailToReceiveAd = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					adBannerContainer.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * Called from the ad Timer thread; posting moves the request to handlerWrapper.
	 */
	private void requestAd() {
		handlerWrapper.post(requestAdRunnable);
	}

	/**
	 * Target parameters are pushed to the sync controller before the banner request, so that
	 * request uses the parameters from the stored properties.
	 */
	private Runnable requestAdRunnable = new Runnable() {
		@Override
		public void run() {
			if (pageMasterAdProperties != null) {
				Map<String, Object> parameters = pageMasterAdProperties
						.getParsedAdParameters();
				adSyncController.updateTargetParameters(parameters,
						"ActivatedAlarmActivity, request ad without controller");
				ActivatedAlarmActivity activity = ActivatedAlarmActivity.this;
				adBannerRequestController
						.createAdBannerRequest(
								"ActivatedAlarmActivity, request ad without controller",
								activity,
								adBannerWrapper.getAdView(),
								adBannerRequestController.createListener(
										onReceiveAd, onFailToReceiveAd,
										activity.getClass().getSimpleName(),
										activity, adBannerWrapper.getAdView()),
								pageMasterAdProperties);
			}
		}
	};

	/**
	 * The old timer is always cancelled first, so at most one poll timer exists. Poll time is in
	 * seconds: 30 gives a 30000 ms period, with the first request at delay 0. Zero or less starts
	 * no timer.
	 */
	private void startAdTimer() {
		stopAdTimer();
		if (pageMasterAdProperties != null
				&& pageMasterAdProperties.getPollTime() > 0) {
			adTimer = new Timer("ActivatedAlarm_AdTimer");
			adTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					requestAd();
				}
			}, 0, pageMasterAdProperties.getPollTime() * 1000L);
		}
	}

	private void stopAdTimer() {
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}

	private void initializeAd() {
		adBannerWrapper = adBannerRequestController.createAndAddBanner(this,
				adBannerContainer);

		pageMasterAdProperties = (AdRequestProperties) JSONSharedPreferencesStorage.get(
				"SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);

		ViewGroup.LayoutParams params = null;

		int width;
		int height;

		// Keeps the stored aspect ratio at full screen width: a 320x50 ad gives ratio 0.15625, and
		// on a 1080 px screen the height is (int)168.75 = 168. Without valid sizes the container
		// uses MATCH_PARENT by WRAP_CONTENT.
		if (pageMasterAdProperties != null
				&& pageMasterAdProperties.getWidth() > 0
				&& pageMasterAdProperties.getHeight() > 0) {
			float ratio = (float) pageMasterAdProperties.getHeight()
					/ (float) pageMasterAdProperties.getWidth();

			width = uiCalculations.getScreenWidth();
			height = (int) (uiCalculations.getScreenWidth() * ratio);
		} else {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// The container's existing layout params are changed in place and then set again so the
		// new size takes effect.
		params = adBannerContainer.getLayoutParams();
		params.width = width;
		params.height = height;

		adBannerContainer.setLayoutParams(params);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	/**
	 * Ad requests handed in through the interface run on the UI thread.
	 */
	@Override
	public void addAdRequest(Runnable runnable) {
		runOnUiThread(runnable);
	}

	@Override
	public void requestAdInterstitial(String adUnitID, String zoneName) {
	}
}
