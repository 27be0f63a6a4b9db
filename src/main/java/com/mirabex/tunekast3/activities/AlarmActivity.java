/*
 * Screen for setting a wake-up alarm on a flip-digit 12-hour display. It also offers a sleep
 * timer, an optional recorded pre-alarm clip, a weather toggle that asks for location, and the
 * alarm volume. The stored AlarmSetup is restored in onCreate, edited in memory by the listeners,
 * and written back through storageDAO after changes; the edited time lives in a Calendar whose
 * hour and minute are copied into the setup. Changing the time disarms an armed alarm, while
 * turning the switch on cancels any broadcast under the last request code, bumps the code and
 * schedules a new wait period. A Timer started in onResume and cancelled in onPause repeats hour
 * or minute steps while an arrow is long-pressed, and every touch or key event restarts an
 * auto-close countdown.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.views.FlipDigit;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * The storageDAO, handlerWrapper, autoCloseController, audioServiceController, locationProvider,
 * preferences and other controllers used below are not declared here and come from the superclass
 * chain.
 */
public class AlarmActivity extends BaseAdActivity {

    @InjectView(R.id.header_back_button) private Button headerBackButton;
    @InjectView(R.id.header_title_textview) private TextView headerTitleTextView;
    @InjectResource(R.string.alarm_am) private String alarmAM;
    @InjectResource(R.string.alarm_pm) private String alarmPM;
    @InjectResource(R.string.alarm_title) private String alarmTitle;
    @InjectView(R.id.alarm_hour_up_button) private ImageView alarmHourUpButton;
    @InjectView(R.id.alarm_flip_hr_big) private FlipDigit alarmFlipHrBig;
    @InjectView(R.id.alarm_flip_hr_little) private FlipDigit alarmFlipHrLittle;
    @InjectView(R.id.alarm_hour_down_button) private ImageView alarmHourDownButton;
    @InjectView(R.id.alarm_minute_up_button) private ImageView alarmMinuteUpButton;
    @InjectView(R.id.alarm_flip_min_big) private FlipDigit alarmFlipMinBig;
    @InjectView(R.id.alarm_flip_min_little) private FlipDigit alarmFlipMinLittle;
    @InjectView(R.id.alarm_minute_down_button) private ImageView alarmMinuteDownButton;
    @InjectView(R.id.alarm_on_off_button) private TextView alarmOnOffButton;
    @InjectView(R.id.alarm_on_off_layout) private RelativeLayout alarmOnOffLayout;
    @InjectView(R.id.alarm_weather_on_button) private RadioButton alarmWeatherOn;
    @InjectView(R.id.alarm_weather_off_button) private RadioButton alarmWeatherOff;
    @InjectView(R.id.alarm_pre_off_button) private RadioButton preAlarmOff;
    @InjectView(R.id.alarm_pre_custom_button) private RadioButton preAlarmCustom;
    @InjectView(R.id.alarm_sleep_off_button) private RadioButton alarmSleepOffButton;
    @InjectView(R.id.alarm_sleep_30_button) private RadioButton alarmSleep30Button;
    @InjectView(R.id.alarm_sleep_60_button) private RadioButton alarmSleep60Button;
    @InjectView(R.id.alarm_sleep_120_button) private RadioButton alarmSleep120Button;
    @InjectView(R.id.alarm_settings_view) private ScrollView scrollView;

    @InjectView(R.id.header_back_button_area) private ViewGroup backButtonArea;
    /**
     * Long-press states read by the 200 ms timer work out to 0, 1, 2, 3 and 4, so each is
     * distinct, with 0 meaning no arrow is held.
     */
    private static final int UNKNOWN_LONG_PRESSED = 0;
    private static final int HOUR_UP_LONG_PRESSED = 1;
    private static final int HOUR_DOWN_LONG_PRESSED = UNKNOWN_LONG_PRESSED + 2;
    private static final int MINUTE_UP_LONG_PRESSED = HOUR_DOWN_LONG_PRESSED + 1;
    private static final int MINUTE_DOWN_LONG_PRESSED = MINUTE_UP_LONG_PRESSED+ 1;
    /**
     * Step actions for changeTimerValue, numbered 0 to 3; this range is separate from the
     * long-press states, and startLongPressTimer maps one to the other.
     */
    private static final int HOUR_UP_ACTION = 0;
    private static final int HOUR_DOWN_ACTION = HOUR_UP_ACTION + 1;
    private static final int MINUTE_UP_ACTION = HOUR_DOWN_ACTION+ 1;
    private static final int MINUTE_DOWN_ACTION = MINUTE_UP_ACTION+ 1;

    /**
     * Written on the UI thread by the gesture detectors and touch listeners, and read on the Timer
     * thread every 200 ms.
     */
    private int longPressState = UNKNOWN_LONG_PRESSED;
    private Timer longPressTimer;
    /**
     * The time being edited. Only its hour and minute are used; the date and seconds are whatever
     * they were when initializeDefaultTimer built it, and hour steps may move the date.
     */
    private Calendar calendar;
    private SimpleGestureDetector hourUpGestureDetector;
    private SimpleGestureDetector hourDownGestureDetector;
    private SimpleGestureDetector minuteUpGestureDetector;
    private SimpleGestureDetector minuteDownGestureDetector;
    /**
     * True from the moment a long press is recognised until the finger lifts or slides off, so
     * ACTION_UP knows not to add an extra single step.
     */
    private boolean isLongPressNow = false;
    /**
     * The "hh" pattern gives two-digit 12-hour values from 01 to 12.
     */
    private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");
    private MediaRecorder preAlarmRecorder = null;
    private MediaPlayer mPlayer = null;
    @InjectView(R.id.alarm_record_progress) private SeekBar preAlarmProgress;
    @InjectView(R.id.alarm_record_button) private Button preAlarmRecord;
    @InjectView(R.id.alarm_play_button) private Button preAlarmPlay;
    @InjectView(R.id.alarm_volume_seekbar) private SeekBar alarmVolumeSeekbar;
    private AlarmManager alarmManager;
    /**
     * Start of the current 5 s record or play run, shared by recordAudio, playAudio and
     * updateProgress to compute the progress bar.
     */
    private long startProgressTime;
    /**
     * Mirrors the on/off switch. setAlarmOnOffChecked compares against it, so callers must assign
     * it only after calling that method.
     */
    private boolean alarmOnOffChecked = false;
    private AlarmSetup alarmSetup;
    @InjectView(R.id.ad_banner_container) private RelativeLayout adBannerContainer;

    /**
     * Auto-close delays in milliseconds: 60 000 after the switch is turned off, 15 000 after any
     * touch or key, and 5 000 after it is turned on; the controller updates every 500 ms.
     */
    private static final int ALARMS_AUTO_CLOSE_BY_BUTTON_DELAY_NO = 60 * 1000;
    private static final int ALARMS_AUTO_CLOSE_BY_TOUCH_DELAY = 15 * 1000;
    private static final int ALARMS_AUTO_CLOSE_BY_BUTTON_DELAY_YES = 5 * 1000;
    private static final int ALARMS_AUTO_CLOSE_UPDATE_PERIOD = 500;

    @Inject private CardUtils cardUtils;
    private AdBannerRequestController.AdBannerWrapper adBannerWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views exist only after setContentView, the setup must be restored
        // before initializeUi and initializeDefaultTimer read it, and initializeDefaultTimer
        // builds the calendar that the listeners read later.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm);
        this.alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        initializeUi();

        final int defaultColor = uiManager.asColor(100);
        setUiColors(defaultColor);


        audioServiceController.prepareAlarm("beep.mp3",null);

        initializeTimerButtonsListeners();

        initializeDefaultTimer();

        adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
        initializeAdBanner();

        // The countdown is cancelled here; it is restarted only by dispatchTouchEvent,
        // dispatchKeyEvent or the on/off switch, each with its own delay.
        autoCloseController.cancelTimer();
        autoCloseController.setUseSettings(false);
        autoCloseController.setUpdatePeriod(ALARMS_AUTO_CLOSE_UPDATE_PERIOD);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return adBannerWrapper;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Ad properties come from the JSON object stored under SHARED_PAGE_MASTER_AD_PROPERTIES in
        // the shared preferences.
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event restarts the countdown at 15 s before the event is handled, so a
        // listener run during super.dispatchKeyEvent can still replace the delay.
        synchronized (this){
            autoCloseController.cancelTimer();
            autoCloseController.setAutoCloseDelay(ALARMS_AUTO_CLOSE_BY_TOUCH_DELAY);
            autoCloseController.startTimer();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The same restart applies to touches. The on/off click fires during
        // super.dispatchTouchEvent, after this restart, which is why its 5 s or 60 s delay
        // replaces the 15 s one.
        synchronized (this){
            autoCloseController.cancelTimer();
            autoCloseController.setAutoCloseDelay(ALARMS_AUTO_CLOSE_BY_TOUCH_DELAY);
            autoCloseController.startTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Records 5 seconds from the microphone into alarms/preAmarm.mp3 under the app's external
     * files directory, then re-enables the buttons. Returns false only when preparing or starting
     * fails. For a missing card or low space it shows its own message and returns true, so the
     * caller's generic failure dialog is not shown as well.
     */
    private boolean recordAudio(){


        try {

            // check sd card
            if (!cardUtils.isSDCardAvailable()) {
                DialogUtils.showMessageBox(this,getString(R.string.alarm_no_sd_card));
                return true;
            }

            // Requires at least 100 * 1024 = 102 400 free bytes.
            if (cardUtils.getAvailableBytesOnSDCard()<100 * 1024) {
                DialogUtils.showMessageBox(this,getString(R.string.alarm_too_small_space));
                return true;
            }


            preAlarmRecorder = new MediaRecorder();
            preAlarmRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            preAlarmRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // The same directory and file name are built in playAudio and in the existence checks
            // in initializeUi; they must stay identical for playback and the custom option to find
            // the recording.
            preAlarmRecorder.setOutputFile(new File(getExternalFilesDir(null) + "/alarms/", "preAmarm.mp3").getAbsolutePath());
            preAlarmRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

            try {
                preAlarmRecorder.prepare();
            } catch (IOException e) {
                LogFactory.get().e(AlarmActivity.class,"can`t record pre alarm" +e);
                return false;
            }

            preAlarmRecorder.start();

            preAlarmProgress.setProgress(0);

            // Both buttons stay disabled until the 5 s stop runnable re-enables them, so a second
            // recording or a playback cannot overlap this one.
            preAlarmPlay.setEnabled(false);
            preAlarmRecord.setEnabled(false);

            // Set before updateProgress is posted, since its first run measures from this time.
            startProgressTime = Calendar.getInstance().getTimeInMillis();
            // Recording length is fixed by this delay, not by the user. After stopping, the
            // runnable enables the custom pre-alarm option because a file now exists.
            handlerWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        preAlarmRecorder.stop();
                        preAlarmRecorder.release();
                        preAlarmRecorder = null;

                        preAlarmCustom.setEnabled(true);
                        preAlarmProgress.setProgress(0);
                        preAlarmPlay.setEnabled(true);
                        preAlarmRecord.setEnabled(true);
                    } catch(Exception e){
                        LogFactory.get().e(AlarmActivity.class, "can`t stop record" + e);
                    }
                }
            }, 5000);

            handlerWrapper.post(updateProgress);

            return true;
        } catch (Exception e) {
            LogFactory.get().e(AlarmActivity.class,"can`t record pre alarm" +e);
        }

        return false;
    }

    /**
     * Plays the recorded clip and stops it after a fixed 5 s, mirroring recordAudio's timing,
     * button handling and progress bar. Returns false when the data source cannot be set or
     * prepared, and the caller then shows a failure message.
     */
    private boolean playAudio(){

        try {

            mPlayer = new MediaPlayer();

            try {
                mPlayer.setDataSource(new File(getExternalFilesDir(null) + "/alarms/", "preAmarm.mp3").getAbsolutePath());
                // Plays through the alarm stream, the same stream whose level initializeUi reads
                // for the volume seekbar; the stream type has to be set before prepare.
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                LogFactory.get().e(AlarmActivity.class,"can`t play pre alarm" +e);
                return false;
            }

            preAlarmProgress.setProgress(0);

            preAlarmPlay.setEnabled(false);
            preAlarmRecord.setEnabled(false);

            startProgressTime = Calendar.getInstance().getTimeInMillis();
            // Stops after 5 s whatever the clip's length.
            handlerWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        preAlarmCustom.setEnabled(true);
                        preAlarmProgress.setProgress(0);
                        preAlarmPlay.setEnabled(true);
                        preAlarmRecord.setEnabled(true);
                    } catch(Exception e){
                        LogFactory.get().e(AlarmActivity.class, "can`t stop play" + e);
                    }
                }
            }, 5000);

            handlerWrapper.post(updateProgress);


            return true;
        } catch (Exception e) {
            LogFactory.get().e(AlarmActivity.class,"can`t play pre alarm" +e);
        }

        return false;
    }

    /**
     * Stores the sleep delay in milliseconds together with the moment it was chosen, then closes
     * the screen for any delay other than -1, which means off. Example: the 30-minute button
     * passes 1 800 000 = 30 * 60 * 1000.
     */
    private void setShutdownDelay(int newDelay){
        alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
        alarmSetup.setShutdownDelay(newDelay);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        if(newDelay != -1) {
            finish();
        }

    }


    /**
     * Copies the calendar's 24-hour hour and minute into the setup and sets the pre-start time
     * equal to the alarm time. It does not persist anything; callers back up the setup themselves
     * where needed.
     */
    private void putCurrentTimeToSetup(){
        alarmSetup.setAlarmHour(calendar.get(Calendar.HOUR_OF_DAY));
        alarmSetup.setAlarmMinute(calendar.get(Calendar.MINUTE));

        alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
        alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
    }

    /**
     * Only an unarmed setup takes the on-screen time, so leaving the screen never rewrites the
     * time of an armed alarm; an edit has already disarmed it through onTimerChanged.
     */
    private void saveTime(){
        if(!alarmSetup.isAlarmSet()) {
            putCurrentTimeToSetup();
            storageDAO.backupData(AlarmSetup.class, alarmSetup);
        }
    }

    @Override
    protected void onResume() {
        // The long-press timer runs only while the activity is in the foreground. Each onResume
        // creates a fresh Timer because a cancelled one cannot be reused.
        super.onResume();
        startLongPressTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving happens before the timer is cancelled. cancelLongPressTimer expects the Timer
        // created by onResume to exist.
        saveTime();

        cancelLongPressTimer();
    }

    /**
     * Builds the editing calendar from the stored alarm time, falling back to the current time
     * when either stored field is -1. It then shows that time on the flip digits, the switch and
     * the sleep buttons.
     */
    private void initializeDefaultTimer() {

        if(alarmSetup.getAlarmHour() == -1 || alarmSetup.getAlarmMinute() == -1) {
            // putCurrentTimeToSetup reads the calendar, so the calendar must hold the current time
            // before the copy; the setup then carries the current hour and minute into the lines
            // below.
            calendar = Calendar.getInstance();
            putCurrentTimeToSetup();
        }

        // A fresh calendar for today's date with only hour and minute replaced. For example, a
        // stored 7:30 gives today at 07:30 with the current seconds.
        calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY,alarmSetup.getAlarmHour());
        calendar.set(Calendar.MINUTE,alarmSetup.getAlarmMinute());
        // setAlarmOnOffChecked is called while the field is still false, so its early return does
        // not skip it, and the switch is placed without animation.
        if(alarmSetup.isAlarmSet()) {
            setAlarmOnOffChecked(true, true);
            alarmOnOffChecked = true;
        }

        // The flip display shows Calendar.HOUR (0..11) on a 12-hour clock, split into two digits.
        changeTimerHour(calendar.get(Calendar.HOUR), true);
        changeTimerMinute(calendar.get(Calendar.MINUTE), true);


        // Only these three exact millisecond values select a timed button; -1 or any other value
        // shows Off.
        int sleepDelay = alarmSetup.getShutdownDelay();
        switch (sleepDelay){
            case 1800000:
            {
                alarmSleepOffButton.setChecked(false);
                alarmSleep30Button.setChecked(true);
                alarmSleep60Button.setChecked(false);
                alarmSleep120Button.setChecked(false);
            }
            break;
            case 3600000:
            {
                alarmSleepOffButton.setChecked(false);
                alarmSleep30Button.setChecked(false);
                alarmSleep60Button.setChecked(true);
                alarmSleep120Button.setChecked(false);
            }
            break;
            case 7200000:
            {
                alarmSleepOffButton.setChecked(false);
                alarmSleep30Button.setChecked(false);
                alarmSleep60Button.setChecked(false);
                alarmSleep120Button.setChecked(true);
            }
            break;
            default:
                alarmSleepOffButton.setChecked(true);
                alarmSleep30Button.setChecked(false);
                alarmSleep60Button.setChecked(false);
                alarmSleep120Button.setChecked(false);
        }
    }

    /**
     * Checks the long-press state every 200 ms from the first tick, so a held arrow steps about
     * five times a second. The timer thread only posts the step; the calendar and views are
     * changed on the UI thread.
     */
    private void startLongPressTimer() {
        longPressTimer = new Timer("LongPressTimer");
        longPressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (longPressState == HOUR_UP_LONG_PRESSED) {
                    longPressed(HOUR_UP_ACTION);
                }else if (longPressState == HOUR_DOWN_LONG_PRESSED) {
                    longPressed(HOUR_DOWN_ACTION);
                }else if (longPressState == MINUTE_UP_LONG_PRESSED) {
                    longPressed(MINUTE_UP_ACTION);
                }else if (longPressState == MINUTE_DOWN_LONG_PRESSED) {
                    longPressed(MINUTE_DOWN_ACTION);
                }
            }
        }, 0, 200);
    }

    private void cancelLongPressTimer() {
        // Cancelling stops future ticks, but a tick already running may still post one step.
        longPressTimer.cancel();
        longPressTimer = null;
    }

    private void longPressed(final int actionType) {
        handlerWrapper.post(new Runnable () {
            @Override
            public void run() {
                changeTimerValue(actionType);
            }
        });
    }

    /**
     * Any edit to the time disarms an armed alarm. The pending broadcast under the last request
     * code is cancelled, the code is reset to -1, the flags are cleared and saved, and the switch
     * slides to off, so the user must turn it on again to schedule the new time.
     */
    private void onTimerChanged() {

        putCurrentTimeToSetup();

        if(alarmOnOffChecked) {
            if(alarmSetup.getLastPendingIntentCode() != -1) {
                // Cancelling needs a PendingIntent that matches the scheduled one, so the action
                // string and request code must be the ones used when the alarm was set.
                Intent newIntent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
                PendingIntent oldPendingIntent = PendingIntent.getBroadcast(this, alarmSetup.getLastPendingIntentCode(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(oldPendingIntent);
                alarmSetup.setLastPendingIntentCode(-1);
                alarmSetup.setAlarmSet(false);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmPlayed(false);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
            }

            // The switch goes off even when no code was stored, but then nothing is saved here.
            setAlarmOnOffChecked(false, false);
            alarmOnOffChecked = false;
        }
    }

    /**
     * Splits the value into tens and units, for example 12 gives 1 and 2, and 7 gives 0 and 7; hour 0 reads 12.
     */
    private void changeTimerHour(int newHour, boolean immediate){
        if (newHour == 0) newHour = 12;
        int hourBig = newHour / 10;
        int hourLittle = newHour % 10;

        alarmFlipHrBig.setCurrentDigit(hourBig,immediate);
        alarmFlipHrLittle.setCurrentDigit(hourLittle,immediate);

    }

    /**
     * Splits 0..59 into tens and units, for example 45 shows 4 and 5, and 5 shows 0 and 5.
     */
    private void changeTimerMinute(int newMinute, boolean immediate){
        int minuteBig = newMinute / 10;
        int minuteLittle = newMinute % 10;

        alarmFlipMinBig.setCurrentDigit(minuteBig,immediate);
        alarmFlipMinLittle.setCurrentDigit(minuteLittle,immediate);
    }

    /**
     * Applies one step to the calendar, refreshes only the digits for the changed field, then runs
     * onTimerChanged, which stores the time and disarms the alarm.
     */
    private void changeTimerValue(int action) {
        switch (action) {
            case HOUR_UP_ACTION:
                // Stepping Calendar.HOUR also crosses noon, midnight and the date. For example, 11
                // PM plus one gives hour 0, which changeTimerHour shows as 12.
                calendar.add(Calendar.HOUR, 1);
                changeTimerHour(calendar.get(Calendar.HOUR), false);
                onTimerChanged();
                break;
            case HOUR_DOWN_ACTION:
                calendar.add(Calendar.HOUR, -1);
                changeTimerHour(calendar.get(Calendar.HOUR), false);
                onTimerChanged();
                break;
            case MINUTE_UP_ACTION: {
                // change hour if clock over
                int hourBefore = calendar.get(Calendar.HOUR_OF_DAY);
                // Minutes wrap within the hour: 7:59 plus one is 8:00, the hour changed, so one
                // hour is taken back to give 7:00.
                calendar.add(Calendar.MINUTE, 1);
                if (hourBefore != calendar.get(Calendar.HOUR_OF_DAY))
                    calendar.add(Calendar.HOUR, -1);
                changeTimerMinute(calendar.get(Calendar.MINUTE), false);
                onTimerChanged();
            }
            break;
            case MINUTE_DOWN_ACTION: {
                // change hour if clock over
                int hourBefore = calendar.get(Calendar.HOUR_OF_DAY);
                // Likewise 7:00 minus one is 6:59, and adding the hour back gives 7:59.
                calendar.add(Calendar.MINUTE, -1);
                if (hourBefore != calendar.get(Calendar.HOUR_OF_DAY))
                    calendar.add(Calendar.HOUR, 1);
                changeTimerMinute(calendar.get(Calendar.MINUTE), false);
                onTimerChanged();
            }
            break;
        }
    }

    /**
     * Wires every listener and sets the initial state of the weather, pre-alarm and volume
     * controls from the restored setup. It does not read the calendar itself; its listeners read
     * it only after initializeDefaultTimer has built it.
     */
    private void initializeUi() {

        headerTitleTextView.setText(alarmTitle);


        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as saveTime: the on-screen time is stored only when no alarm is armed.
                if(!alarmSetup.isAlarmSet()) {
                    putCurrentTimeToSetup();
                    storageDAO.backupData(AlarmSetup.class, alarmSetup);
                }
                finish();
            }
        });

        // Removes any text transformation, so the on and off strings show exactly as written.
        alarmOnOffButton.setTransformationMethod(null);

        alarmOnOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newAlarmOnOffChecked = ! alarmOnOffChecked;
                setAlarmOnOffChecked(newAlarmOnOffChecked,false);
                alarmOnOffChecked = newAlarmOnOffChecked;

                if(newAlarmOnOffChecked) {

                    // Turning the alarm on shortens the auto-close countdown to 5 s.
                    synchronized (this){
                        autoCloseController.cancelTimer();
                        autoCloseController.setAutoCloseDelay(ALARMS_AUTO_CLOSE_BY_BUTTON_DELAY_YES);
                        autoCloseController.startTimer();
                    }


                    // The previous schedule is cancelled before the setup is reused for a new one.
                    if(alarmSetup.getLastPendingIntentCode() != -1) {
                        Intent newIntent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
                        PendingIntent oldPendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, alarmSetup.getLastPendingIntentCode(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(oldPendingIntent);
                    }
// increase counter
                    alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);

                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int min = calendar.get(Calendar.MINUTE);
                    alarmSetup.setAlarmHour(hour);
                    alarmSetup.setAlarmMinute(min);

                    alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
                    alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());


                    alarmSetup.setAlarmSet(true);
                    alarmSetup.setAlarmPlayed(false);

                    storageDAO.backupData(AlarmSetup.class, alarmSetup);

                    // The result of getNextAlarmTime goes to startWaitPediod, and a result of 0 is
                    // replaced with 120000 ms.
                    long alarmTime = AlarmSetup.getNextAlarmTime(hour,min,null);
                    if(alarmTime == 0)
                        alarmTime = 120000L;

                    AlarmSetup.startWaitPediod(AlarmActivity.this,hour,min,alarmTime,alarmSetup.getLastPendingIntentCode());

                } else{

                    synchronized (this){
                        autoCloseController.cancelTimer();
                        // Turning the alarm off leaves 60 s before the screen closes.
                        autoCloseController.setAutoCloseDelay(ALARMS_AUTO_CLOSE_BY_BUTTON_DELAY_NO);
                        autoCloseController.startTimer();
                    }


                    // Nothing is cancelled or saved when no alarm was scheduled.
                    if(alarmSetup.getLastPendingIntentCode() != -1) {

                        Intent newIntent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
                        PendingIntent oldPendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, alarmSetup.getLastPendingIntentCode(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(oldPendingIntent);

                        alarmSetup.setLastPendingIntentCode(-1);
                        alarmSetup.setAlarmSet(false);
                        alarmSetup.setAlarmPlayed(false);
                        storageDAO.backupData(AlarmSetup.class, alarmSetup);
                    }

                }

            }
        });


        // Radio buttons are already checked when the click arrives, so the listener reads which
        // one is checked now. The 30, 60 and 120 minute buttons map to 1 800 000, 3 600 000 and 7
        // 200 000 ms, and anything else to -1.
        View.OnClickListener sleepOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(alarmSleep30Button.isChecked()){
                    setShutdownDelay(1800000);
                    return;
                }

                if(alarmSleep60Button.isChecked()){
                    setShutdownDelay(3600000);
                    return;
                }

                if(alarmSleep120Button.isChecked()) {
                    setShutdownDelay(7200000);
                    return;
                }

                setShutdownDelay(-1);
            }
        };

        // Checked buttons get white text and unchecked ones the tab colour; the listener is shared
        // by the sleep and weather buttons.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    buttonView.setTextColor(getResources().getColor(R.color.color_white));
                } else{
                    buttonView.setTextColor(getResources().getColor(R.color.alarm_tab_text_color));
                }
            }
        };

        alarmSleepOffButton.setOnClickListener(sleepOnClickListener);
        alarmSleep30Button.setOnClickListener(sleepOnClickListener);
        alarmSleep60Button.setOnClickListener(sleepOnClickListener);
        alarmSleep120Button.setOnClickListener(sleepOnClickListener);

        alarmSleepOffButton.setOnCheckedChangeListener(onCheckedChangeListener);
        alarmSleep30Button.setOnCheckedChangeListener(onCheckedChangeListener);
        alarmSleep60Button.setOnCheckedChangeListener(onCheckedChangeListener);
        alarmSleep120Button.setOnCheckedChangeListener(onCheckedChangeListener);

        // Type 1 is shown as custom only while the recording still exists on the card; otherwise
        // the screen shows Off without changing the stored type. Other type values leave both
        // buttons as the layout set them.
        switch (alarmSetup.getPreAlarmType()){
            case 0:
                preAlarmOff.setChecked(true);
             break;
            case 1:
                if(cardUtils.isSDCardAvailable() && (new File(getExternalFilesDir(null) + "/alarms/", "preAmarm.mp3")).exists()){
                    preAlarmCustom.setChecked(true);
                } else{
                    preAlarmOff.setChecked(true);
                }
                break;
        }

        preAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmSetup.setPreAlarmType(0);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
            }
        });

        preAlarmCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the file has gone missing, the choice reverts to Off and type 0 is saved.
                if(preAlarmCustom.isChecked()){
                    if(cardUtils.isSDCardAvailable() && (new File(getExternalFilesDir(null) + "/alarms/", "preAmarm.mp3")).exists()){
                        alarmSetup.setPreAlarmType(1);
                        storageDAO.backupData(AlarmSetup.class, alarmSetup);
                    } else{
                        DialogUtils.showMessageBox(AlarmActivity.this,getString(R.string.alarm_no_sd_card));
                        preAlarmCustom.setChecked(false);
                        alarmSetup.setPreAlarmType(0);
                        storageDAO.backupData(AlarmSetup.class, alarmSetup);
                        preAlarmOff.setChecked(true);
                    }
                }
            }
        });

        alarmWeatherOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The weather buttons change only after the location provider reports back. Result
                // codes 0 and 2 enable location use, 1 and 3 disable it, 3 also shows a message,
                // and any other code changes nothing.
                locationProvider.getLastLocation(AlarmActivity.this, null, getString(R.string.use_your_current_location_message),true, new RunnableWithParams<LocationProvider.RequestResult>() {
                    @Override
                    public void run() {
                        switch (getParam().result) {
                            case 0: {
                                alarmSetup.setUseGPS(true);
                                alarmWeatherOn.setChecked(true);
                                alarmWeatherOff.setChecked(false);
                                storageDAO.backupData(AlarmSetup.class,alarmSetup);
                            }
                            break;
                            case 2: {
                                alarmSetup.setUseGPS(true);
                                alarmWeatherOn.setChecked(true);
                                alarmWeatherOff.setChecked(false);

                                storageDAO.backupData(AlarmSetup.class,alarmSetup);
                            }
                            break;
                            case 1: {
                                alarmWeatherOff.setChecked(true);
                                alarmWeatherOn.setChecked(false);

                                alarmSetup.setUseGPS(false);

                                storageDAO.backupData(AlarmSetup.class,alarmSetup);
                            }
                            break;
                            case 3: {
                                alarmWeatherOff.setChecked(true);
                                alarmWeatherOn.setChecked(false);
                                alarmSetup.setUseGPS(false);

                                storageDAO.backupData(AlarmSetup.class,alarmSetup);
                                DialogUtils.showMessageBox(AlarmActivity.this,getString(R.string.gps_get_location_problems));
                            }
                            break;
                        }
                    }
                });
            }
        });

        alarmWeatherOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmSetup.setUseGPS(false);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
            }
        });

        alarmWeatherOn.setOnCheckedChangeListener(onCheckedChangeListener);
        alarmWeatherOff.setOnCheckedChangeListener(onCheckedChangeListener);

        // Weather shows on only when the setup asks for location and the provider reports it
        // allowed. Otherwise the buttons show off; an unarmed setup that asked for location has
        // the flag cleared and saved, while an armed one keeps its stored flag.
        if(alarmSetup.isUseGPS() && locationProvider.isAllowedInSettings()) {
            alarmWeatherOn.setChecked(true);
            alarmWeatherOff.setChecked(false);
        } else{
            if(alarmSetup.isUseGPS() && !alarmSetup.isAlarmSet()){
                alarmSetup.setUseGPS(false);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
            }
            alarmWeatherOff.setChecked(true);
            alarmWeatherOn.setChecked(false);
        }

        // Play and the custom option are enabled only when a recording exists.
        if(cardUtils.isSDCardAvailable() && (new File(getExternalFilesDir(null) + "/alarms/", "preAmarm.mp3")).exists()) {
            preAlarmPlay.setEnabled(true);
            preAlarmCustom.setEnabled(true);
        } else{
            preAlarmPlay.setEnabled(false);
            preAlarmCustom.setEnabled(false);
        }

        preAlarmRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag tells the permission helper whether this permission was asked
                // before (1) or not (0). The callback sets it to true after the first answer.
                final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED",false);
                permission(requested ? 1 : 0
                        ,
                        Manifest.permission.RECORD_AUDIO
                        ,
                        getString(R.string.permission_record_audio_title),
                        getString(R.string.permission_record_audio_message),
                        new RunnableWithParams<Integer>() {
                            @Override
                            public void run() {
                                if(!requested){
                                    preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED",true).commit();
                                }
                                // Result 0 starts recording, and result 2 offers a dialog whose
                                // second button opens the system application settings; other
                                // results do nothing.
                                switch (getParam()) {
                                    case 0/*Granted*/: {
                                        if (!recordAudio())
                                            DialogUtils.showMessageBox(AlarmActivity.this,getString(R.string.alarm_cant_record));
                                    }
                                    break;
                                    case 2/*Disabled*/:
                                        handlerWrapper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogUtils.showOkCancelMessageBox(AlarmActivity.this,
                                                        getString(R.string.permission_record_audio_disabled_title),
                                                        getString(R.string.permission_record_audio_disabled_message),
                                                        getString(R.string.permission_disabled_ok),
                                                        getString(R.string.permission_disabled_settings), false, new Runnable() {


                                                            @Override
                                                            public void run() {
                                                            }
                                                        }, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivity(intent);
                                                            }
                                                        }, handlerWrapper).show();
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                );
            }
        });

        preAlarmPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!playAudio())
                    DialogUtils.showMessageBox(AlarmActivity.this,getString(R.string.alarm_cant_plat));
            }
        });

        // The seekbar works in the alarm stream's own steps: its max is the stream maximum and its
        // progress the current level. For example, level 5 of 7 gives a volume of 5 / 7, about
        // 0.71.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        float streamVolume = (float)currentVolume / (float) maxVolume;

        alarmVolumeSeekbar.setMax(maxVolume);

        alarmVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // On release the position is turned back into a 0..1 fraction, saved, applied, and
                // the alarm sound is played once so the user hears the new level.
                float currentVolume = (float) seekBar.getProgress() / (float) seekBar.getMax();
                alarmSetup.setAlarmVolume(currentVolume);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);

                // set audio channel volume
                audioServiceController.setAlarmVolume(currentVolume);

                // play the alarm sound once
                audioServiceController.playAlarmOnce();


            }
        });

        // Each time the screen opens, the setup's volume follows the current stream level in
        // memory only; it is written out with the next backupData call.
        alarmSetup.setAlarmVolume(streamVolume);

        audioServiceController.setAlarmVolume(streamVolume);
        alarmSetup.setAlarmVolume(streamVolume);
        audioServiceController.setAlarmVolume(streamVolume);

        alarmVolumeSeekbar.setProgress(currentVolume);

        if(!isWeatherSupported())
            hideWeather();
    }

    /**
     * Weather is supported when the station profile has a non-empty weather audio URL.
     */
    private boolean isWeatherSupported() {
            return !TextUtils.isEmpty(dataManager.getStationProfile().getWeatherAudioUrl());
    }

    private void hideWeather() {
        findViewById(R.id.alarm_weather_logo).setVisibility(View.GONE);
        findViewById(R.id.alarm_weather_description).setVisibility(View.GONE);
    }

    /**
     * Redraws the bar every 200 ms as a percentage of 5 s, for example 2 500 ms elapsed gives 50.
     * Once 5 s have passed, or when the clock reads earlier than the start, it resets to 0 and
     * stops rescheduling itself.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            float deltaTime = timeInMillis - startProgressTime;

            if(deltaTime > 0 && deltaTime < 5000){
                preAlarmProgress.setProgress((int) (100 * (deltaTime/5000.0f)));
                handlerWrapper.postDelayed(updateProgress,200);
            } else {
                preAlarmProgress.setProgress(0);
            }
        }
    };

    /**
     * Builds a new selector from the selected and unselected tab drawables tinted with the colour;
     * each button gets its own instance from a separate call.
     */
    private Drawable getColoredButton(int color){

        return ColorChanger.buildButtonSelectorDrawable(AlarmActivity.this
                , R.drawable.single_tab_red_fill_selected_drawable
                , R.drawable.single_tab_red_fill_non_selected_drawable
                , color);
    }

    /**
     * Tints the on/off switch background and every tab-style button with one colour; onCreate
     * passes uiManager.asColor(100).
     */
    private void setUiColors(int color) {

        Drawable drawable = ColorChanger.buildColoredDrawable(this,R.drawable.button_toggle_red_drawable,color);
        alarmOnOffButton.setBackgroundDrawable(drawable);


        alarmWeatherOff.setBackgroundDrawable(getColoredButton(color));
        alarmWeatherOn.setBackgroundDrawable(getColoredButton(color));

        preAlarmOff.setBackgroundDrawable(getColoredButton(color));
        preAlarmCustom.setBackgroundDrawable(getColoredButton(color));

        alarmSleepOffButton.setBackgroundDrawable(getColoredButton(color));
        alarmSleep30Button.setBackgroundDrawable(getColoredButton(color));
        alarmSleep60Button.setBackgroundDrawable(getColoredButton(color));
        alarmSleep120Button.setBackgroundDrawable(getColoredButton(color));
    }

    /**
     * Each arrow button combines a GestureDetector for long presses with its own handling of
     * release and slide-off.
     */
    private void initializeTimerButtonsListeners(){
        // A long press only sets the state; the stepping itself is done by the 200 ms timer.
        hourUpGestureDetector = new SimpleGestureDetector() {
            @Override
            public void onLongPressed(MotionEvent e) {
                longPressState = HOUR_UP_LONG_PRESSED;
                isLongPressNow = true;
                LogFactory.get().i(AlarmActivity.class,"onLongPressed");
            }
        };

        hourDownGestureDetector = new SimpleGestureDetector() {
            @Override
            public void onLongPressed(MotionEvent e) {
                longPressState = HOUR_DOWN_LONG_PRESSED;
                isLongPressNow = true;
            }
        };

        minuteUpGestureDetector = new SimpleGestureDetector() {
            @Override
            public void onLongPressed(MotionEvent e) {
                longPressState = MINUTE_UP_LONG_PRESSED;
                isLongPressNow = true;
            }
        };

        minuteDownGestureDetector = new SimpleGestureDetector() {
            @Override
            public void onLongPressed(MotionEvent e) {
                longPressState = MINUTE_DOWN_LONG_PRESSED;
                isLongPressNow = true;
            }
        };

        // On each touch, sliding past the right or bottom edge ends a long press. On release, a
        // long press just ends; otherwise one single step is made, so a short tap changes the
        // value exactly once, on release.
        alarmHourUpButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
                    longPressState = UNKNOWN_LONG_PRESSED;
                    isLongPressNow = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLongPressNow) {
                        longPressState = UNKNOWN_LONG_PRESSED;
                        isLongPressNow = false;
                    } else {
                        changeTimerValue(HOUR_UP_ACTION);
                    }
                }
                // Every event goes to the detector so it can time the long press; its onDown
                // returning true keeps the rest of the gesture coming to this listener.
                return hourUpGestureDetector.getGestureDetector().onTouchEvent(event);
            }
        });

        alarmHourDownButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
                    longPressState = UNKNOWN_LONG_PRESSED;
                    isLongPressNow = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLongPressNow) {
                        longPressState = UNKNOWN_LONG_PRESSED;
                        isLongPressNow = false;
                    } else {
                        changeTimerValue(HOUR_DOWN_ACTION);
                    }
                }
                return hourDownGestureDetector.getGestureDetector().onTouchEvent(event);
            }
        });

        alarmMinuteUpButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
                    longPressState = UNKNOWN_LONG_PRESSED;
                    isLongPressNow = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLongPressNow) {
                        longPressState = UNKNOWN_LONG_PRESSED;
                        isLongPressNow = false;
                    } else {
                        changeTimerValue(MINUTE_UP_ACTION);
                    }
                }
                return minuteUpGestureDetector.getGestureDetector().onTouchEvent(event);
            }
        });

        alarmMinuteDownButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
                    longPressState = UNKNOWN_LONG_PRESSED;
                    isLongPressNow = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLongPressNow) {
                        longPressState = UNKNOWN_LONG_PRESSED;
                        isLongPressNow = false;
                    } else {
                        changeTimerValue(MINUTE_DOWN_ACTION);
                    }
                }
                return minuteDownGestureDetector.getGestureDetector().onTouchEvent(event);
            }
        });
    }

    /**
     * Wraps a GestureDetector whose listener consumes the down event and single taps, ignores
     * scrolls and flings, and forwards only long presses to onLongPressed.
     */
    private abstract class SimpleGestureDetector {
        private GestureDetector gestureDetector;

        public SimpleGestureDetector (){
            gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
                @Override
                public void onShowPress(MotionEvent e) {}

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                  return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                  return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    onLongPressed(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    //onDown must return true for other functions to work
                 return true;
                }
            });
        }

        public GestureDetector getGestureDetector() {
            return gestureDetector;
        }

        public abstract void onLongPressed(MotionEvent e);
    }

    /**
     * Slides the switch label right by its own width for on and back for off, and changes its
     * text. It returns at once when the requested state equals alarmOnOffChecked, and it never
     * updates that field itself.
     */
    private void setAlarmOnOffChecked(boolean isChecked, boolean skipAnimation) {
        if (alarmOnOffChecked == isChecked) {
            return;
        }

        Animation translateAnimation = null;

        if (isChecked) {
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,0f);
            alarmOnOffButton.setText(getResources().getString(R.string.string_on));
        } else {
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,0f);
            alarmOnOffButton.setText(getResources().getString(R.string.string_off));
        }

        // A duration of 0 places the switch immediately when the screen opens; 250 ms is used for
        // changes made while it is open.
        if (skipAnimation) {
            translateAnimation.setDuration(0);
        } else {
            translateAnimation.setDuration(250);
        }
        // Keeps the label at its end position; without this the label would jump back to its
        // layout position when the animation ends.
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { }
        });


        alarmOnOffButton.startAnimation(translateAnimation);
    }

    /**
     * Formats the hour of the given calendar as two digits on a 12-hour clock, 01 to 12.
     */
    private String getHourInFormated(Calendar c) {
        return formatTimeTo12Hour.format(c.getTime());
    }

}
