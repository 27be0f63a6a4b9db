/*
 * Plays audio in a bound Android service through one of two paths: the platform MediaPlayer (the
 * "native" type, with pause, resume and seek) or a StreamPlayer fed by a buffered, reconnecting
 * network stream that can carry in-band metadata (the CLib type). Clients drive it through the
 * IMediaService binder stub. State changes come back to them as local broadcasts, whose action
 * names are built from the package name by initializeStaticValues, so that method must run before
 * anything is sent. The fields state, type, context, stopContext and pauseContext are shared by
 * binder calls, the background stop thread, StreamPlayer callbacks and the audio-focus, telephony,
 * headset and Bluetooth listeners, which pause, stop or restart playback. Wi-Fi and CPU locks are
 * taken when playback starts and released by stop() and stopCLib. On the stream path the service
 * retries decode errors a limited number of times; past that, and on other stream errors, it
 * broadcasts a restart request for a listener to act on.
 */
package com.mirabex.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;
import com.mirabex.media.utils.NotificationSettings;
import com.mirabex.media.utils.StreamBufferingListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class MediaPlayerService extends Service implements HandlerWithDelayInterface {

    /**
     * Audio modes handed to StreamPlayer.play through getAudioMode. LQ_AUDIO_MODE is the value
     * used when no preference can be read or parsed.
     */
    public static final int     RTSPPROXY_AUDIO_MODE        = -1;
    public static final int     LQ_AUDIO_MODE               = 2;
    public static final int     HQ_AUDIO_MODE               = 1;
    /**
     * Shared-preference keys read once in onCreate to size the AudioTrackPool; the two DEFAULT_
     * values below apply when a key is absent.
     */
    public static final String  PREF_AUDIO_TRACK_SAMPLES    = "PREF_AUDIO_TRACK_SAMPLES";
    public static final String  PREF_MAX_SAMPLES_TO_WRITE   = "PREF_MAX_SAMPLES_TO_WRITE";
    public static final int     DEFAULT_AUDIO_TRACK_SAMPLES = 300000;
    public static final int     DEFAULT_MAX_SAMPLES_TO_WRITE= 512;
    /**
     * Sentinel sent in the NATIVE_POSITION extra when stop() found the MediaPlayer not playing, or
     * when notifyStop is called without a position.
     */
    public static final int     POSITION_NOT_USED           = -1;
    /**
     * The same id is used by startForeground and by NotificationManagerCompat.notify, so both act
     * on one notification instead of adding a second one.
     */
    public static final int     NOTIFICATION_ID             = 4445;

    private static final int    TIMEOUT                     = 10 * 1000;
    /**
     * Passed to AudioInputStream as its metadata buffer length: 16 * 1024 = 16384 bytes.
     */
    private static final int    METADATA_BUFFER_LENGTH      = 16 * 1024;
    /**
     * Decimal kilobytes, used only for the resume-download default: 235 * 1000 = 235000 bytes,
     * while the start-play default is binary, 128 * 1024 = 131072 bytes.
     */
    private static final int    BYTES_IN_KB                 = 1000;
    /**
     * Budget for restarting the stream after decode errors. playCLib resets the counter to this
     * value and each decode error uses one, so 5 gives five silent retries before a restart
     * request is broadcast.
     */
    public static final int     DECODE_ERROR_RETRY_ATTEMPTS = 5;
    private static final String LOCAL_FILE_NAME             = "25-05-2013_06-22-12.raw";
    private static final boolean PLAY_FROM_SAVED_FILE       = false;
    private static final boolean ENABLE_STREAM_SAVER        = false;
    /**
     * Buffer sizes used by openInputDataStream when the remote preferences are missing or throw.
     * With these numbers, playback may start at 131072 bytes and downloading resumes at 235000 of
     * a 256000-byte buffer.
     */
    private static final int     DEFAULT_TOTAL_BUFFER_SIZE   = 256000;
    private static final int     DEFAULT_BUFFER_START_PLAY   = 128 * 1024;
    private static final int     DEFAULT_BUFFER_RESUME_DOWNLOAD   = 235 * BYTES_IN_KB;


    // Playing contexts
    public static final int     CONTEXT_STREAM              = 0;
    public static final int     CONTEXT_FILE                = 1;
    public static final int     CONTEXT_AD_BEFORE_STREAM    = 2;
    public static final int     CONTEXT_BREAKING_NEWS       = 4;
    public static final int     CONTEXT_WEATHER_AUDIO       = 6;
    public static final int     CONTEXT_ALARM_INTRO         = 7;
    public static final int     CONTEXT_TRAFFIC_AUDIO       = 8;
    public static final int     CONTEXT_PODCAST_APP         = 9;


    // States
    public static final int     STATE_STOPPED               = 0;
    public static final int     STATE_PLAYING               = 1;
    public static final int     STATE_BUFFERING             = 2;
    public static final int     STATE_PAUSED                = 3;


    // Stop contexts
    public static final int     STOP_BY_USER                = 0;
    public static final int     STOP_BY_END                 = 1;
    public static final int     STOP_BY_INTERUPT            = 2;
    public static final int     STOP_BY_ERROR               = 3;


    // Pause contexts
    public static final int     PAUSE_BY_USER               = 4;
    public static final int     PAUSE_BY_INTERUPT           = 5;

    // Format of playing content
    public static final int     UNKNOWN_FORMAT              = 4;
    public static final int     AACP_FORMAT                 = 1;
    public static final int     AAC_FORMAT                  = 2;
    public static final int     MP3_FORMAT                  = 3;

    // Types of media players
    public static final int     TYPE_PROXY                  = 0;
    public static final int     TYPE_NATIVE                 = 1;
    public static final int     TYPE_CLIB                 = 2;

    /**
     * Each action string stays null until initializeStaticValues fills it from the matching
     * private _VALUE suffix.
     */
    public static String        NEED_RESTART_ACTION;
    private static final String NEED_RESTART_ACTION_VALUE = "MediaPlayerService.RestartService";
    public static    String        BUFFERING_ACTION;
    private static final String BUFFERING_ACTION_VALUE = "MediaPlayerService.Buffering";
    public static    String        START_ACTION;
    private static final String START_ACTION_VALUE = "MediaPlayerService.Start";
    public static    String        STOP_ACTION;
    private static final String STOP_ACTION_VALUE = "MediaPlayerService.Stop";
    public static    String        STOP_NATIVE_ACTION;
    private static final String STOP_NATIVE_ACTION_VALUE = "MediaPlayerService.StopNative";
    public static    String        PAUSE_NATIVE_ACTION;
    private static final String PAUSE_NATIVE_ACTION_VALUE = "MediaPlayerService.PauseNative";
    public static    String        START_NATIVE_ACTION;
    private static final String START_NATIVE_ACTION_VALUE = "MediaPlayerService.StartNative";
    public static    String        RESUME_NATIVE_ACTION;
    private static final String RESUME_NATIVE_ACTION_VALUE = "MediaPlayerService.ResumeNative";
    public static    String        BUFFERING_NATIVE_ACTION;
    private static final String BUFFERING_NATIVE_ACTION_VALUE = "MediaPlayerService.BufferingNative";
    public static    String        RECONNECTED_STREAM_ACTION;
    private static final String RECONNECTED_STREAM_ACTION_VALUE = "MediaPlayerService.ReconnectedStream";
    public static    String        STOP_CLIB_ACTION;
    private static final String STOP_CLIB_ACTION_VALUE = "MediaPlayerService.StopCLib";
    public static    String        START_CLIB_ACTION;
    private static final String START_CLIB_ACTION_VALUE = "MediaPlayerService.StartCLib";
    public static    String        BUFFERING_CLIB_ACTION;
    private static final String BUFFERING_CLIB_ACTION_VALUE = "MediaPlayerService.BufferingCLib";
    public static    String        BUFFER_UPDATE_ACTION;
    private static final String BUFFER_UPDATE_ACTION_VALUE = "MediaPlayerService.BufferingUpdate";
    public static    String        BUFFER_STATE_CHANGED_ACTION;
    private static final String BUFFER_STATE_CHANGED_ACTION_VALUE = "MediaPlayerService.BufferingStateChanged";
    public static    String        STREAM_BUFERRING_ACTION;
    private static final String STREAM_BUFERRING_ACTION_VALUE = "MediaPlayerService.StreamBuffering";
    
    public static    String        SHOW_NOTIFICATION_ACTION;
    private static final String SHOW_NOTIFICATION_VALUE = "MediaPlayerService.ShowNotification";
    public static    String        HIDE_NOTIFICATION_ACTION;
    private static final String HIDE_NOTIFICATION_VALUE = "MediaPlayerService.HideNotification";
    public static    String        UPDATE_NOTIFICATION_ACTION;
    private static final String UPDATE_NOTIFICATION_VALUE = "MediaPlayerService.UpdateNotification";
    public static    String        NOTIFICATION_PLAYER_ACTION;
    private static final String NOTIFICATION_PLAYER_VALUE = "MediaPlayerService.NotificationPlayer";

    /**
     * Intent extra keys that are used as they are, unlike the package-prefixed keys below.
     */
    public static final String  CONTEXT                     = "context";
    public static final String  STOP_CONTEXT                = "stop_context";
    public static final String  NATIVE_POSITION             = "native_position";

    /**
     * These extra keys also get the package prefix in initializeStaticValues, so receivers must
     * read them only after that call.
     */
    public static String        TARGET_AMOUNT;
    public static final String TARGET_AMOUNT_ACTION_VALUE = "targetAmount";
    public static String        LOADED_AMOUNT;
    public static final String LOADED_AMOUNT_ACTION_VALUE = "loadedAmount";
    public static String        BUFFER_PERCENT;
    public static final String BUFFER_PERCENT_ACTION_VALUE = "BufferPercent";
    public static String        PLAY_PERCENT;
    public static final String PLAY_PERCENT_ACTION_VALUE = "PlayPercent";
    public static String 		AFTER_NOTIFICATION_ACTION;
    private static final String AFTER_NOTIFICATION_ACTION_VALUE = "AFTER_NOTIFICATION";
    public static String        METADATA_RECEIVED;
    public static final String METADATA_RECEIVED_ACTION_VALUE = "MetadataReceived";
    public static String        METADATA_ENABLED;
    public static final String METADATA_ENABLED_ACTION_VALUE = "MetadataEnabled";
    public static String        METADATA;
    public static final String METADATA_ACTION_VALUE = "Metadata";
    public static String        METADATA_HAS;
    public static final String METADATA_HAS_ACTION_VALUE = "MetadataHas";

    /**
     * Notification title used when NotificationSettings holds no title at the time the builder is
     * created.
     */
    public static String		DEFAULT_NOTIFICATION_TITLE 	= "";


    /**
     * Passed to NetworkStreamProvider for each network stream that openInputDataStream opens.
     */
    public static final int MAX_RECONNECTIONS = 1;
    /**
     * Read only when the notification builder is first created, so a change takes effect after
     * resetNotification or after the builder is dropped on unbind or destroy.
     */
    public static int ICON_FOR_NOTIFICATION_RES            = android.R.drawable.ic_dialog_info;
    public static final String EXTRA_SHOW_ERROR_MESSAGE = "SHOW_ERROR_MESSAGE";


    /**
     * Reads the config.properties asset. On any IOException it logs and returns an empty
     * Properties, so getProperty gives null and the parseInt calls in onCreate fall back to -1.
     */
    private Properties loadConfigProperties() {
        Properties prop = new Properties();
        try {
            InputStream in = getAssets().open("config.properties");
            try {
                prop.load(in);
            }
            finally {
                // Closing in finally releases the asset stream even when load throws.
                in.close() ;
            }
        }
        catch (IOException e) {
            LogFactory.get().e(MediaPlayerService.class, "can't load config.properies", e);
        }
        return prop;
    }


    private volatile boolean destroyed = false;
    /**
     * Set on the calling thread by stop() and cleared by its worker thread, hence volatile; in the
     * code shown it is only logged.
     */
    private volatile boolean operationInProgress = false;
    /**
     * Overwritten by most entry points. The notify methods check it before touching the
     * notification, and it is forwarded in restart requests.
     */
    private boolean showNotificationMessage = true;

    /**
     * Notification text shown while buffering. The binder play calls set it before they start
     * playback.
     */
    private String playContext = "Starting radio";
    private TelephonyManager telephonyManager = null;
    private int context;
    private int state;
    private int type;
    private String url;
    private AudioManager audioManager;

    /**
     * Bound to the main looper so post and postDelayed run callbacks on the UI thread; onDestroy
     * sets it to null, which turns both into no-ops.
     */
    private Handler handler;
    /**
     * One pool shared by every StreamPlayer this service creates; it is shut down only in
     * onDestroy.
     */
    private AudioTrackPool audioTrackPool;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service starts stopped and with notifications allowed, whatever a previous instance
        // left behind.
        state = STATE_STOPPED;
        canUseNotification = true;
        handler = new Handler(Looper.getMainLooper());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int audioTrackSamples = preferences.getInt(PREF_AUDIO_TRACK_SAMPLES, DEFAULT_AUDIO_TRACK_SAMPLES);
        int maxSamplesToWrite = preferences.getInt(PREF_MAX_SAMPLES_TO_WRITE, DEFAULT_MAX_SAMPLES_TO_WRITE);
        // Pool sizing comes from local shared preferences; with none stored it is 300000 samples
        // and at most 512 written per call.
        audioTrackPool = new AudioTrackPool(audioTrackSamples, maxSamplesToWrite);

        LogFactory.get().i(MediaPlayerService.class, "init service");
        telephonyManager = (TelephonyManager)getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes drive phoneStateListener: ringing pauses or stops playback and idle
        // resumes it. onDestroy unsubscribes with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        notificationSettings = new NotificationSettings();

        // From API 23 the outgoing-call receiver is registered only when PROCESS_OUTGOING_CALLS is
        // granted at runtime. The registred flag records whether it was, so onDestroy unregisters
        // only a registered receiver; unregistering one that is not registered throws
        // IllegalArgumentException.
        if(Build.VERSION.SDK_INT>=23){
            if(checkSelfPermission(android.Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                registerReceiver(outgoingCallReceiver,
                        new IntentFilter(
                                Intent.ACTION_NEW_OUTGOING_CALL));
                outgoingCallReceiver.setRegistred(true);

            }
        }else{
            registerReceiver(outgoingCallReceiver,
                    new IntentFilter(
                            Intent.ACTION_NEW_OUTGOING_CALL));
            outgoingCallReceiver.setRegistred(true);
        }
        // This error-stop receiver goes through LocalBroadcastManager, so only in-process
        // broadcasts reach it. getBroadcastErrorReciver returns one cached instance, so onDestroy
        // unregisters the same object.
        LocalBroadcastManager.getInstance(this).registerReceiver(getBroadcastErrorReciver(), new IntentFilter("com.mirabex.tunekast3.errorNotifyStop"));
        // Headset, becoming-noisy and Bluetooth receivers all stop playback on an audio route
        // change and then ask for a restart.
        registerReceiver(headphonesReceiver,
                new IntentFilter(
                        Intent.ACTION_HEADSET_PLUG));
        registerReceiver(audioBecomingNoisyReceiver,
                new IntentFilter(
                        android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // The Bluetooth receiver is registered only from Honeycomb on, and onDestroy checks the
        // same condition before unregistering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(bluetoothConnectedReceiver, filter);
        }

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Values from config.properties are the fallback for playStream when the shared-preference
        // overrides are absent. Both stay -1 if the key is missing or not an integer, and
        // playStream then passes -1 on to StreamPlayer.
        sampleRateFromConfig = -1;
        try {
            sampleRateFromConfig = Integer.parseInt(loadConfigProperties().getProperty("sampleRate"));
        }
        catch (Exception e) {
            LogFactory.get().w(MediaPlayerService.class, "Can't parse sampleRate", e);
        }

        channelsFromConfig = -1;
        try {
            channelsFromConfig = Integer.parseInt(loadConfigProperties().getProperty("channels"));
        }
        catch (Exception e) {
            LogFactory.get().w(MediaPlayerService.class, "Can't parse channels", e);
        }
        // The locks are created here but acquired only when playback starts.
        initWifiAndCPULocker();
    }

    /**
     * Both locks are reference counted, but lockWifiAndCPU acquires only when a lock is not held,
     * so each count stays at one and a single release in unlockWifiAndCPU frees it.
     */
    private void initWifiAndCPULocker(){
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                BLOOMBERG_WIFI_LOCKER);
        mWifiLock.setReferenceCounted(true);
        wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player_lock");
        wakeLock.setReferenceCounted(true);
    }


    /**
     * Can be called several times in a row, as playFile and playCLib do; the isHeld checks keep
     * repeated calls from stacking acquisitions.
     */
    private void lockWifiAndCPU(){
        if(mWifiLock != null){
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
        if(wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        LogFactory.get().i(MediaPlayerService.class, "LOCK wifi and CPU");
    }

    /**
     * Releases only locks that are held, so it can run on every stop path, even when nothing was
     * locked.
     */
    private void unlockWifiAndCPU(){
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()){
                mWifiLock.release();
            }
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        LogFactory.get().i(MediaPlayerService.class, "UNLOCK wifi and CPU");
    }

    /**
     * Lazy creation gives onCreate and onDestroy the same instance, which unregisterReceiver
     * needs.
     */
    private BroadcastReceiver getBroadcastErrorReciver() {
        if(errorStopBroadcastReciver == null){
            errorStopBroadcastReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogFactory.get().e(MediaPlayerService.class, "in error broadcast reciver");
                    // Only updates state and broadcasts a STOP with position -1; players and
                    // streams are left as they are.
                    MediaPlayerService.this.notifyStop(STATE_STOPPED, STOP_BY_INTERUPT);
                }
            };
        }
        return errorStopBroadcastReciver;
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before playback is torn down, and handler is cleared first so that
        // callbacks routed through post or postDelayed during teardown are dropped.
        destroyed = true;
        super.onDestroy();
        handler = null;
        // Native stop runs without a STOP broadcast. stopCLib still sends one if a StreamPlayer
        // existed, because it does not look at needNotificationSetContext.
        this.stop(false, STOP_BY_INTERUPT, showNotificationMessage);
        this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getBroadcastErrorReciver());
        // Leaves foreground and clears the cached builder before the receivers are removed.
        stopServiceForagroundAndHideNotification();
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        if(outgoingCallReceiver.isRegistred()){
            unregisterReceiver(outgoingCallReceiver);
        }
        unregisterReceiver(headphonesReceiver);
        unregisterReceiver(audioBecomingNoisyReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            unregisterReceiver(bluetoothConnectedReceiver);
        }
        LogFactory.get().i(MediaPlayerService.class, "onDestroy- abandonAudioFocus");
        // Focus is given up so other apps can take it; onAudioFocusChangeListener gets no further
        // callbacks for this request.
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        try {
            // The main thread waits one second after stop() has started its worker thread, so the
            // MediaPlayer release usually finishes before the AudioTrackPool is shut down.
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            LogFactory.get().e(MediaPlayerService.class, "", e);
        }
        LogFactory.get().i(MediaPlayerService.class, "-----------stopping audio track pool--------");
        audioTrackPool.onDestroy();
        LogFactory.get().i(MediaPlayerService.class, "-----------audio track pool stopped--------");
        LogFactory.get().i(MediaPlayerService.class, "-----------service stopped--------");

    }

    /**
     * Entry point for native playback. It takes audio focus, stops an active CLib stream with an
     * interruption STOP, then hands off to playFile, which stops any active native player before
     * creating a new one.
     */
    public void createNativePlayer(String url, int position, int context, boolean showNotificationMessage){
        this.showNotificationMessage = showNotificationMessage;
        LogFactory.get().i(MediaPlayerService.class, "createNativePlayer");
        audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (getState() == MediaPlayerService.STATE_PLAYING || getState() == MediaPlayerService.STATE_BUFFERING || getState() == MediaPlayerService.STATE_PAUSED) {
            if (getType() == MediaPlayerService.TYPE_CLIB) {
                this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
            }
        }
        playFile(url, position, context);
    }

    /**
     * Convenience form with no continuation after the stop.
     */
    public void stop(final boolean needNotificationSetContext, final int stopContext, boolean showNotificationMessage) {
        stop(needNotificationSetContext, stopContext, showNotificationMessage, null);
    }

    /**
     * Stops and releases the MediaPlayer on a worker thread that also synchronizes on the service,
     * so the work starts only after the caller leaves this synchronized method. Locks are released
     * at once on the calling thread. A position is reported only if the player was playing: a
     * paused or finished player reports POSITION_NOT_USED. afterStop runs on the worker while it
     * still holds the monitor; playFile relies on this to create its new player only after the old
     * one has been released.
     */
    public synchronized void stop(final boolean needNotificationSetContext, final int stopContext, boolean showNotificationMessage, final Runnable afterStop) {
        LogFactory.get().e(MediaPlayerService.class, "Operation in progress: " + operationInProgress);
        LogFactory.get().i(MediaPlayerService.class, "Stopping player");
        operationInProgress = true;
        unlockWifiAndCPU();
        this.showNotificationMessage = showNotificationMessage;
        new Thread("stop"){
            public void run() {
                synchronized (MediaPlayerService.this) {
                    int nativePosition = POSITION_NOT_USED;
                    if (mediaPlayer != null) {
                        LogFactory.get().i(MediaPlayerService.class, "stopping audio");
                        // stop and release are guarded separately, so a stop that throws on a
                        // player in the wrong state does not prevent the release.
                        try {
                            if (mediaPlayer.isPlaying()) {
                                nativePosition = mediaPlayer.getCurrentPosition();
                            }
                            mediaPlayer.stop();
                        }
                        catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "stopping error:", e);
                        }
                        try {
                            mediaPlayer.release();
                        }
                        catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "release error:", e);
                        }
                        // Nulling the field is what lets playFile's continuation pass its
                        // mediaPlayer == null check.
                        mediaPlayer = null;
                    }
                    LogFactory.get().i(MediaPlayerService.class, "closing server");
                    if (needNotificationSetContext) {
                        MediaPlayerService.this.notifyStop(STATE_STOPPED, stopContext, nativePosition);
                    }
                    // Cleared before afterStop runs, so the continuation sees no operation in
                    // progress.
                    operationInProgress = false;
                    if(afterStop != null){
                        afterStop.run();
                    }
                }
            }
        }.start();
    }

    // Media player
    private MediaPlayer mediaPlayer = null;



    /**
     * Tells the client that the audio route changed; the client decides whether to restart. Only
     * the current context is sent.
     */
    private void notifyNeedRestart(){
        LogFactory.get().i(MediaPlayerService.class, "Notify - need restart service");
        Intent intent = new Intent(NEED_RESTART_ACTION);
        intent.putExtra(CONTEXT, getContext());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stores the state first so listeners that call back into the binder read the new value. The
     * action follows the player type, and while playing the notification text is the last song
     * title.
     */
    private void notifyPlaying(int state) {
        this.state = state;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_PROXY) {
            intent.setAction(START_ACTION);
        }
        else if (type == TYPE_NATIVE) {
            intent.setAction(START_NATIVE_ACTION);
        }
        else if (type == TYPE_CLIB) {
            intent.setAction(START_CLIB_ACTION);
        }
        else {
            LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        if(showNotificationMessage){
            updateNotification(songTitle);
        }
    }

    /**
     * Forwards byte counts from a progressive stream listener as longs under the package-prefixed
     * extra keys.
     */
    private void notifyBufferStateChanged(long targetAmount, long loadedAmount) {
        Intent intent = new Intent();
        intent.setAction(BUFFER_STATE_CHANGED_ACTION);
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(TARGET_AMOUNT, targetAmount);
        intent.putExtra(LOADED_AMOUNT, loadedAmount);
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
    }

    /**
     * Turns the buffered percentage into milliseconds of media: a 200000 ms track at 40 percent
     * gives 40 * 200000 / 100 = 80000. The PLAY_PERCENT extra carries the current position in
     * milliseconds, not a percentage.
     */
    private void notifyBufferUpdate(int duration, int currentPosition, int percent) {
        Intent intent = new Intent();
        intent.setAction(BUFFER_UPDATE_ACTION);
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(BUFFER_PERCENT, percent * duration/100);
        intent.putExtra(PLAY_PERCENT, currentPosition);
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
    }

    /**
     * Passes the StreamBuffering fill percentage on unchanged, for the stream path's buffering
     * indicator.
     */
    private void notifyStreamBuffering(int percent) {
        Intent intent = new Intent();
        intent.setAction(STREAM_BUFERRING_ACTION);
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(BUFFER_PERCENT, percent);
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
    }

    /**
     * Overload used on the native path and by playCLib before a stream is built.
     */
    private void notifyBuffering(int state) {
        notifyBuffering(state, false);
    }
    /**
     * Sets the state to buffering and broadcasts the type-specific buffering action; the
     * notification text becomes playContext.
     */
    private void notifyBuffering(int state, boolean playerStopped) {
        this.state = state;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_PROXY) {
            intent.setAction(BUFFERING_ACTION);
        }
        else if (type == TYPE_NATIVE) {
            intent.setAction(BUFFERING_NATIVE_ACTION);
        }
        else if (type == TYPE_CLIB) {
            intent.setAction(BUFFERING_CLIB_ACTION);
        }
        else {
            LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        if(showNotificationMessage){
            updateNotification(playContext);
        }
    }

    private void notifyStop(int state, int stopContext) {
        notifyStop(state, stopContext, POSITION_NOT_USED);
    }
    /**
     * Also records stopContext, which the focus-gain branch reads to decide whether to restart a
     * stream. Notification text is cleared.
     */
    private void notifyStop(int state, int stopContext, int nativePosition) {
        LogFactory.get().e(MediaPlayerService.class, "in stop notification");
        this.state = state;
        this.stopContext = stopContext;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        intent.putExtra(STOP_CONTEXT, stopContext);
        intent.putExtra(NATIVE_POSITION, nativePosition);
        if (type == TYPE_PROXY) {
            intent.setAction(STOP_ACTION);
        }
        else if (type == TYPE_NATIVE) {
            intent.setAction(STOP_NATIVE_ACTION);
        }
        else if (type == TYPE_CLIB) {
            intent.setAction(STOP_CLIB_ACTION);
        }
        else {
            LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        if(showNotificationMessage){
            updateNotification("");
        }
    }

    /**
     * Only native playback can resume, so any other type just logs an error; the intent is still
     * broadcast.
     */
    private void notifyResume(int state) {
        this.state = state;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_NATIVE) {
            intent.setAction(RESUME_NATIVE_ACTION);
        }
        else {
            LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        if(showNotificationMessage){
            updateNotification("");
        }
    }

    /**
     * Records pauseContext for the focus-gain branch. The playback position goes out only with the
     * native action, for the client to store.
     */
    private void notifyPause(int state, int pauseContext, int nativePosition) {
        this.state = state;
        this.pauseContext = pauseContext;
        Intent intent = new Intent();
        intent.putExtra(CONTEXT, getContext());
        if (type == TYPE_NATIVE) {
            intent.setAction(PAUSE_NATIVE_ACTION);
            intent.putExtra(NATIVE_POSITION, nativePosition);
        }
        else {
            LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
        }
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        if(showNotificationMessage){
            updateNotification("");
        }
    }

    /**
     * Fires after prepareAsync. A saved start position is applied once and reset to 0, so a later
     * prepare does not seek again. notifyPlaying runs after the try, so the PLAYING broadcast goes
     * out even if seek or start threw.
     */
    private OnPreparedListener nativePreparedListener = new OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {
            LogFactory.get().i(MediaPlayerService.class, "start playing");
            try {
                int duration = mp.getDuration();
                LogFactory.get().i(MediaPlayerService.class, "Duration = " + duration);
                if (nativePosition > 0) {
                    mp.seekTo(nativePosition);
                    nativePosition = 0;
                }
                mp.start();
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "", e);
            }
            MediaPlayerService.this.notifyPlaying(STATE_PLAYING);
        }

    };

    private OnCompletionListener nativeCompleteListener = new OnCompletionListener() {

        // End of media goes through the normal stop path with STOP_BY_END. The player is no longer
        // playing by then, so the position sent is POSITION_NOT_USED.
        public void onCompletion(MediaPlayer mp) {
            MediaPlayerService.this.stop(true, STOP_BY_END, showNotificationMessage);
        }

    };

    private OnBufferingUpdateListener bufferingUpdateListener = new OnBufferingUpdateListener() {

        // Reports only while the player is playing. If duration or position cannot be read, 0 is
        // used and a buffer update is still sent.
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp.isPlaying()) {
                int duration = 0;
                try {
                    duration = mp.getDuration();
                }
                catch (Exception e) {
                    LogFactory.get().e(MediaPlayerService.class, "can't get duration", e);
                }
                int currentPosition = 0;
                try {
                    currentPosition = mp.getCurrentPosition();
                }
                catch (Exception e) {
                    LogFactory.get().e(MediaPlayerService.class, "can't get current position", e);
                }
                MediaPlayerService.this.notifyBufferUpdate(duration, currentPosition, percent);
            }
        }

    };

    private StreamBufferingListener streamBufferingListener = new StreamBufferingListener() {

        public void onBuffering(int percent) {
            // Called by StreamBuffering on the stream path.
            MediaPlayerService.this.notifyStreamBuffering(percent);
        }
    };

    private OnErrorListener mediaPlayerErrorListener = new OnErrorListener() {
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener afterwards. The stop reports STOP_BY_ERROR and turns notification updates off.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogFactory.get().e(MediaPlayerService.class, "Media plaer Error. What=" + what + ", Extra=" + extra);
            MediaPlayerService.this.stop(true, STOP_BY_ERROR, false);
            return true;
        }
    };

    /**
     * Pauses only a native player that is playing and in STATE_PLAYING; in any other case,
     * buffering included, the call does nothing. The position is read before pause so the PAUSE
     * broadcast carries it. If pausing fails, playback is stopped as an interruption.
     */
    private void pauseNative(boolean showNotificationMessage, int pauseContext) {
        this.showNotificationMessage = showNotificationMessage;
        if (type == TYPE_NATIVE && state == STATE_PLAYING && mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                int nativePosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                MediaPlayerService.this.notifyPause(STATE_PAUSED, pauseContext, nativePosition);
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "pausing failed", e);
                MediaPlayerService.this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
            }
        }
    }

    /**
     * User pause. This is also the form used by phone-call interruptions, so their pause is
     * recorded as PAUSE_BY_USER.
     */
    private void pauseNative(boolean showNotificationMessage) {
        pauseNative(showNotificationMessage, PAUSE_BY_USER);
    }

    /**
     * Takes audio focus again, then starts the existing native player without checking the state.
     * If start throws, playback is stopped as an interruption.
     */
    private void resumeNative(boolean showNotificationMessage) {
        this.showNotificationMessage = showNotificationMessage;
        LogFactory.get().i(MediaPlayerService.class, "resumeNative");
        audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (type == TYPE_NATIVE && mediaPlayer != null) {
            try {
                mediaPlayer.start();
                MediaPlayerService.this.notifyResume(STATE_PLAYING);
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "resume failed", e);
                MediaPlayerService.this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
            }
        }
    }

    /**
     * Position is in milliseconds and applies only to a native player; on other types, or with no
     * player, nothing happens.
     */
    private void seekNative(int position) {
        if (type == TYPE_NATIVE && mediaPlayer != null) {
            try {
                System.out.println("pos:"+mediaPlayer.getCurrentPosition() + " seek to " + position);
                mediaPlayer.seekTo(position);
                System.out.println("pos2:"+mediaPlayer.getCurrentPosition());
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "", e);
            }
        }
    }

    /**
     * Returns 0 when the type is not native, when there is no player, or when getDuration throws.
     */
    private int getNativeDuration() {
        if (type == TYPE_NATIVE && mediaPlayer != null) {
            try {
                return mediaPlayer.getDuration();
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "", e);
            }
        }
        return 0;
    }

    /**
     * Same rules as getNativeDuration: 0 unless a native player answers.
     */
    private int getPosition() {
        if (type == TYPE_NATIVE && mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, "", e);
            }
        }
        return 0;
    }

    /**
     * Start offset handed from playFile to the prepared listener; 0 or less means play from the
     * beginning.
     */
    private int nativePosition = 0;
    /**
     * Why the last pause happened; the focus-gain branch reads it.
     */
    private int pauseContext = PAUSE_BY_USER;
    /**
     * Last title from notifySongChanged; notifyPlaying shows it.
     */
    private String songTitle = "";



    // Interrupt listeners

    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (state == STATE_PLAYING || state == STATE_BUFFERING) {
                    LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");
                    if (getContext() == CONTEXT_STREAM) {
                        LogFactory.get().i(MediaPlayerService.class, "stopCLib");
                        MediaPlayerService.this.stopCLib(STOP_BY_INTERUPT, false);
                    }
                    else {
                        LogFactory.get().i(MediaPlayerService.class, "pauseNative");
                        MediaPlayerService.this.pauseNative(false, PAUSE_BY_INTERUPT);
                    }
                }
            } // Gain
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_GAIN");
                if (getContext() == CONTEXT_STREAM) {
                    LogFactory.get().i(MediaPlayerService.class, "context == CONTEXT_STREAM");
                    if (stopContext == STOP_BY_INTERUPT && (state == STATE_PAUSED || state == STATE_STOPPED)) {
                        LogFactory.get().i(MediaPlayerService.class, "playCLib");
                        MediaPlayerService.this.playCLib(url, CONTEXT_STREAM, true);
                    }
                }
                else {
                    if (pauseContext == PAUSE_BY_INTERUPT) {
                        LogFactory.get().i(MediaPlayerService.class, "resumeNative");
                        MediaPlayerService.this.resumeNative(false);
                    }
                }
            } // Lost focus

            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS");
                if (state == STATE_PLAYING || state == STATE_BUFFERING) {
                    LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");
                    if (getContext() == CONTEXT_STREAM) {
                        LogFactory.get().i(MediaPlayerService.class, "stopCLib");
                        MediaPlayerService.this.stopCLib(STOP_BY_INTERUPT, false);
                    }
                    else {
                        LogFactory.get().i(MediaPlayerService.class, "pauseNative");
                        MediaPlayerService.this.pauseNative(false, PAUSE_BY_INTERUPT);
                    }
                }
            }
        }
    };

    /**
     * Last stop reason recorded by notifyStop.
     */
    private int stopContext;
    /**
     * radioInterrupted and interruptedType link the call listeners: ringing or dialing records
     * what was playing, and the call going idle restarts it once and then clears the flag.
     */
    private boolean radioInterrupted = false;
    private int interruptedType;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Ringing stops a CLib stream, pauses a native player or stops the proxy type,
                // according to the type that was playing.
                case TelephonyManager.CALL_STATE_RINGING:
                    if ( MediaPlayerService.this.getState() == STATE_PLAYING || MediaPlayerService.this.getState() == STATE_BUFFERING) {
                        radioInterrupted = true;
                        interruptedType = type;
                        switch (type) {
                            case MediaPlayerService.TYPE_CLIB:
                                MediaPlayerService.this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
                                break;
                            case MediaPlayerService.TYPE_NATIVE:
                                MediaPlayerService.this.pauseNative(showNotificationMessage);
                                break;
                            case MediaPlayerService.TYPE_PROXY:
                                MediaPlayerService.this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                                break;
                        }
                    }
                    break;
                // Acts only if a call interrupted playback and nothing else has started since.
                // CLib restarts the stream in CONTEXT_STREAM with the stored url; native resumes.
                // The proxy type is not restarted.
                case TelephonyManager.CALL_STATE_IDLE:
                    if ((MediaPlayerService.this.getState() == STATE_STOPPED || MediaPlayerService.this.getState() == STATE_PAUSED) && radioInterrupted) {
                        radioInterrupted = false;
                        switch (interruptedType) {
                            case MediaPlayerService.TYPE_CLIB :
                                LogFactory.get().i(MediaPlayerService.class, "playCLib - CALL_STATE_IDLE");
                                MediaPlayerService.this.playCLib(url, MediaPlayerService.CONTEXT_STREAM, showNotificationMessage);
                                break;
                            case MediaPlayerService.TYPE_NATIVE:
                                MediaPlayerService.this.resumeNative(showNotificationMessage);
                                break;
                            case MediaPlayerService.TYPE_PROXY:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };




    private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the sticky broadcast delivered at registration, so registering alone never
            // stops playback.
            if(!isInitialStickyBroadcast()) {
                String action = intent.getAction();
                LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug");
                if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                    // The extra name shadows the state field, so the player state below is read as
                    // MediaPlayerService.this.state. Only state 0 is handled; plugging a headset
                    // in does nothing.
                    int state = intent.getIntExtra("state", 0);
                    LogFactory.get().i(MediaPlayerService.class, "Headset plug, state (0-unplugged):" + state);
                    if (state == 0) {
                        if (MediaPlayerService.this.state == STATE_BUFFERING || MediaPlayerService.this.state == STATE_PLAYING) {
                            if (type == TYPE_NATIVE) {
                                // Stops with STOP_BY_USER rather than as an interruption, so a
                                // later focus gain will not restart playback on its own.
                                MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
                            }
                            else if (type == TYPE_CLIB) {
                                MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
                            }
                            else {
                                LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
                            }
                        }
                        LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug, restart service");
                        // Sent on every unplug, whether or not audio was playing.
                        notifyNeedRestart();
                    }
                }
            }
        }
    };

    private BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver");
            if (MediaPlayerService.this.state == STATE_BUFFERING || MediaPlayerService.this.state == STATE_PLAYING) {
                LogFactory.get().i(MediaPlayerService.class, "something is playing");
                if (type == TYPE_NATIVE) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping native");
                    MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
                }
                else if (type == TYPE_CLIB) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping clib");
                    MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
                }
                else {
                    LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
                }
            }
            LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver restart service");
            notifyNeedRestart();
        }
    };

    //Check for bluetooth headphones
    private BroadcastReceiver bluetoothConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isInitialStickyBroadcast()) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth connected");
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth disconnected");
                }
                else {
                    LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth unknown :" + intent.getAction());
                }
                if (MediaPlayerService.this.state == STATE_BUFFERING || MediaPlayerService.this.state == STATE_PLAYING) {
                    LogFactory.get().i(MediaPlayerService.class, "something is playing");
                    if (type == TYPE_NATIVE) {
                        LogFactory.get().i(MediaPlayerService.class, "stopping native");
                        MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
                    }
                    else if (type == TYPE_CLIB) {
                        LogFactory.get().i(MediaPlayerService.class, "stopping clib");
                        MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
                    }
                    else {
                        LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
                    }
                }
                LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth restart service");
                notifyNeedRestart();
            }
        }
    };





    private CustomBroadcastReceiver outgoingCallReceiver = new CustomBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                if ( (MediaPlayerService.this.getState() == STATE_PLAYING || MediaPlayerService.this.getState() == STATE_BUFFERING)) {
                    radioInterrupted = true;
                    interruptedType = type;
                    switch (type) {
                        case MediaPlayerService.TYPE_CLIB :
                            MediaPlayerService.this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
                            break;
                        case MediaPlayerService.TYPE_NATIVE :
                            MediaPlayerService.this.pauseNative(showNotificationMessage);
                            break;
                        case MediaPlayerService.TYPE_PROXY :
                            MediaPlayerService.this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                            break;
                    }
                }
            }
        }
    };

    // Notifications
    private NotificationSettings notificationSettings;




    /**
     * Builds each action and extra name as packageName + "." + suffix, so that apps sharing this
     * service class do not receive each other's broadcasts. With package p, START_ACTION becomes
     * p.MediaPlayerService.Start. Until this is called, every such name is null.
     */
    public static void initializeStaticValues(String packageName){
        NEED_RESTART_ACTION = packageName + "." + NEED_RESTART_ACTION_VALUE;
        BUFFERING_ACTION = packageName + "." + BUFFERING_ACTION_VALUE;
        START_ACTION = packageName + "." + START_ACTION_VALUE;
        STOP_ACTION = packageName + "." + STOP_ACTION_VALUE;
        STOP_NATIVE_ACTION = packageName + "." + STOP_NATIVE_ACTION_VALUE;
        PAUSE_NATIVE_ACTION = packageName + "." + PAUSE_NATIVE_ACTION_VALUE;
        START_NATIVE_ACTION = packageName + "." + START_NATIVE_ACTION_VALUE;
        RESUME_NATIVE_ACTION = packageName + "." + RESUME_NATIVE_ACTION_VALUE;
        BUFFERING_NATIVE_ACTION = packageName + "." + BUFFERING_NATIVE_ACTION_VALUE;
        RECONNECTED_STREAM_ACTION = packageName + "." + RECONNECTED_STREAM_ACTION_VALUE;
        STOP_CLIB_ACTION = packageName + "." + STOP_CLIB_ACTION_VALUE;
        START_CLIB_ACTION = packageName + "." + START_CLIB_ACTION_VALUE;
        BUFFERING_CLIB_ACTION = packageName + "." + BUFFERING_CLIB_ACTION_VALUE;
        BUFFER_UPDATE_ACTION = packageName + "." + BUFFER_UPDATE_ACTION_VALUE;
        BUFFER_STATE_CHANGED_ACTION = packageName + "." + BUFFER_STATE_CHANGED_ACTION_VALUE;
        STREAM_BUFERRING_ACTION = packageName + "." + STREAM_BUFERRING_ACTION_VALUE;
        SHOW_NOTIFICATION_ACTION = packageName + "." + SHOW_NOTIFICATION_VALUE;
        HIDE_NOTIFICATION_ACTION = packageName + "." + HIDE_NOTIFICATION_VALUE;
        UPDATE_NOTIFICATION_ACTION = packageName + "." + UPDATE_NOTIFICATION_VALUE;
        NOTIFICATION_PLAYER_ACTION = packageName + "." + NOTIFICATION_PLAYER_VALUE;
        TARGET_AMOUNT = packageName + "." + TARGET_AMOUNT_ACTION_VALUE;
        LOADED_AMOUNT = packageName + "." + LOADED_AMOUNT_ACTION_VALUE;
        BUFFER_PERCENT = packageName + "." + BUFFER_PERCENT_ACTION_VALUE;
        PLAY_PERCENT = packageName + "." + PLAY_PERCENT_ACTION_VALUE;
        METADATA_RECEIVED = packageName + "." + METADATA_RECEIVED_ACTION_VALUE;
        METADATA_ENABLED = packageName + "." + METADATA_ENABLED_ACTION_VALUE;
        METADATA_HAS = packageName + "." + METADATA_HAS_ACTION_VALUE;
        METADATA = packageName + "." + METADATA_ACTION_VALUE;
        AFTER_NOTIFICATION_ACTION = packageName + "." + AFTER_NOTIFICATION_ACTION_VALUE;
    }


    // Audio access

    private BasePacketInputStream dataStream = null;
    /**
     * Wrapper that removes metadata and reports title, offset and reconnect events.
     */
    private AudioInputStream audioInputStream = null;

    /**
     * Non-null only while a stream is set up; each teardown path stops it and sets it to null.
     */
    private StreamPlayer streamPlayer = null;
    private int sampleRateFromConfig;
	private int channelsFromConfig;

    /**
     * Keeps at most one buffered stream, keyed by URL compared without case. The same URL reuses
     * the stream that prepareStream may already be filling; a different URL closes the old stream
     * and opens a new one. Open errors are passed to the caller.
     */
    private BasePacketInputStream getPacketInputStream(String url) throws Exception{
        synchronized (this) {
            if (packetInputStream == null) {
                packetInputStreamUrl = url;
                packetInputStream = openInputDataStream(url, progressiveStreamErrorListener);
            } else if (!packetInputStreamUrl.equalsIgnoreCase(url)) {
                packetInputStream.close();
                packetInputStreamUrl = url;
                packetInputStream = openInputDataStream(url, progressiveStreamErrorListener);
            }
        }
        return packetInputStream;
    }

    /**
     * Drops the references without closing anything; each caller closes dataStream first, so the
     * next request opens a new connection.
     */
    private void clearPacketInputStream(){
        packetInputStreamUrl = null;
        packetInputStream = null;
    }

    /**
     * Pre-buffers a URL before it is played. The cast holds because openInputDataStream always
     * returns a StreamBuffering, and the download thread is started only if it is not already
     * running. Errors are logged and ignored.
     */
    public synchronized void prepareStream(String url) {
        try{
            StreamBuffering streamBuffering = (StreamBuffering) getPacketInputStream(url);
            if(streamBuffering !=null) {
                if (!streamBuffering.isThreadInWork()) {
                    LogFactory.get().i(MediaPlayerService.class, "Prepare Stream");
                    streamBuffering.startThread();
                } else {
                    LogFactory.get().i(MediaPlayerService.class, "Stream already prepared");
                }
            }
        }catch(Exception e){
            LogFactory.get().e(MediaPlayerService.class, e.toString(), e);
        }
    }

    private BasePacketInputStream openInputDataStream(String url, ProgressiveErrorListener progressiveStreamErrorListener) throws Exception {
        int totalBufferSize,bufferStartPlay, bufferResumeDownload;
        // Buffer sizes come from the remote preferences set over the binder. Without them, or if
        // any getter throws, all three defaults are used together, so values are never mixed.
        if(preferences == null){
            LogFactory.get().e(MediaPlayerService.class, "Media preferenses is null, maybe service not bind?");
            totalBufferSize = DEFAULT_TOTAL_BUFFER_SIZE;
            bufferStartPlay = DEFAULT_BUFFER_START_PLAY;
            bufferResumeDownload = DEFAULT_BUFFER_RESUME_DOWNLOAD;
        }else{
            try {
                totalBufferSize = preferences.getPrefTotalBufferSize();
                bufferStartPlay = preferences.getPrefBufferStartPlay();
                bufferResumeDownload = preferences.getPrefBufferResumeDownload();
            }catch(Exception e){
                LogFactory.get().e(MediaPlayerService.class, "Media preferenses get buffer settings error.", e);
                totalBufferSize = DEFAULT_TOTAL_BUFFER_SIZE;
                bufferStartPlay = DEFAULT_BUFFER_START_PLAY;
                bufferResumeDownload = DEFAULT_BUFFER_RESUME_DOWNLOAD;
            }
        }

        // Chain: a provider that connects to the URL, a reconnecting stream over it, and a
        // StreamBuffering over that. Note the argument order: total size, resume-download level,
        // then start-play level.
        NetworkStreamProvider netStremProvider = new NetworkStreamProvider(url, MAX_RECONNECTIONS, this);
        // The field keeps the latest network stream so metadata-offset queries can reach it after
        // the buffering wrapper is returned.
        networkStream = new NetworkReconectingStream(netStremProvider);
        StreamBuffering streamBuffering = new StreamBuffering(networkStream, totalBufferSize, bufferResumeDownload, bufferStartPlay, false);
        streamBuffering.setBufferingListener(streamBufferingListener);
        return streamBuffering;
    }

    private NetworkReconectingStream networkStream;

    /**
     * Applies three layers, each overriding the last only when it parses: LQ_AUDIO_MODE, then the
     * preferences default, then an explicit preference if it is not empty. With default "1" and
     * preference "" the result is 1; with preference "x" it is still 1; with "2" it is 2.
     */
    private int getAudioMode() {
        int audioMode = MediaPlayerService.LQ_AUDIO_MODE;
        try {
            if (preferences != null) {
                audioMode = Integer.parseInt(preferences.getAudioModeDefault());
            }
        }
        catch (Exception e) {
            LogFactory.get().e(MediaPlayerService.class, e.toString());
        }

        String prefAudioMode = "";
        try {
            if (preferences != null) {
                prefAudioMode = preferences.getPrefAudioMode();
            }
        }
        catch (RemoteException e) {
            LogFactory.get().e(MediaPlayerService.class, "Can't execute method", e);
        }
        if (StringUtils.isNotEmpty(prefAudioMode)) {
            try {
                audioMode = Integer.parseInt(prefAudioMode);
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, e.toString());
            }
        }
        return audioMode;
    }

    /**
     * Polls the state every 700 ms on its own thread and runs the task on that thread once the
     * state is neither playing nor buffering; paused or stopped lets it through.
     */
    private void performWhenPlayerStopped(final Runnable startAACPlayer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (MediaPlayerService.this.getState() == STATE_PLAYING || MediaPlayerService.this.getState() == STATE_BUFFERING) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                startAACPlayer.run();
            }
        }, "performWhenPlayerStopped").start();
    }


    /**
     * The CLib stream is rebuilt from scratch. Any existing StreamPlayer and data stream are
     * stopped as an interruption first. That sends a STOP broadcast and releases the Wi-Fi and CPU
     * locks, which are then taken again for the new stream.
     */
    private synchronized void playStream(final String url, final int context) {
        if (streamPlayer != null) {
            this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
            lockWifiAndCPU();
        }
        // Cleared so that a call going idle after this point does not restart over the new stream.
        radioInterrupted = false;

        this.url = url;
        // Type is set before any callback can fire, so the notify methods pick the CLib actions.
        this.type = MediaPlayerService.TYPE_CLIB;
        this.setContext(context);

        int sampleRate;
        int channels;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored override takes precedence over config.properties. With no override (-1) and
        // sampleRate=44100 in the config, 44100 is used; if both are missing, -1 is passed on.
        int sampleRateFromPrefs = preferences.getInt("SampleRateFromService", -1);

        if(sampleRateFromPrefs == (-1))
        {
            sampleRate = sampleRateFromConfig;
        }
        else
        {
            sampleRate = sampleRateFromPrefs;
        }

        int channelsFromPrefs = preferences.getInt("ChannelsCountFromService", -1);
        if(channelsFromPrefs == (-1))
        {
            channels = channelsFromConfig;
        }
        else
        {
            channels = channelsFromPrefs;
        }

        LogFactory.get().i(MediaPlayerService.class, "create stream player");


        // The service is passed for both of the last two parameters.
        streamPlayer = new StreamPlayer(audioTrackPool, sampleRate, channels ,this, this);
        // The PLAYING state is set only when audio actually starts; until then the state stays at
        // the BUFFERING set at the end of this method.
        streamPlayer.setOnAudioStarted(new Runnable() {
            @Override
            public void run() {
                MediaPlayerService.this.notifyPlaying(STATE_PLAYING);
            }
        });

        // A fatal playback error is reported as STOP_BY_ERROR and the stream is torn down, with no
        // restart request; the handler locks the service because it shares dataStream and
        // streamPlayer with the play and stop paths.
        streamPlayer.setOnAudioStoppedOnError(new Runnable() {

            @Override
            public void run() {

                synchronized (MediaPlayerService.this) {
                    MediaPlayerService.this.notifyStop(STATE_STOPPED, STOP_BY_ERROR);
                    if (dataStream != null) {
                        try {
                            dataStream.close();
                        }
                        catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, e.toString());
                        }
                        clearPacketInputStream();
                        dataStream = null;
                    }

                    streamPlayer = null;
                }
            }
        });

        // Set to an empty task, so a reopen request from StreamPlayer does nothing.
        streamPlayer.setReopenStream(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Recoverable error: tear everything down, then, unless a stop already happened, show
        // buffering and broadcast a restart request. The state check keeps a user stop from being
        // undone.
        streamPlayer.setOnError(new Runnable() {
            @Override
            public void run() {
                if (streamPlayer != null) {
                    streamPlayer.stop();
                    streamPlayer = null;
                }
                if (dataStream != null) {
                    try {
                        dataStream.close();
                    }
                    catch (Exception e) {
                        LogFactory.get().e(MediaPlayerService.class, e.toString());
                    }
                    clearPacketInputStream();
                    dataStream = null;
                }
                if(state != STATE_STOPPED){
                    MediaPlayerService.this.notifyBuffering(STATE_BUFFERING, true);
                    MediaPlayerService.this.tryRestartStream();
                }
            }
        });


        // Runs on a new thread because playStream is synchronized and rebuilds the player that is
        // calling back. Each decode error uses one retry and calls playStream directly, so the
        // counter is not reset; once it reaches 0, a restart request is broadcast instead.
        streamPlayer.setOnDecodeError(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (streamPlayer != null) {
                            streamPlayer.stop();
                            streamPlayer = null;
                        }
                        if (dataStream != null) {
                            try {
                                dataStream.close();
                            }
                            catch (Exception e) {
                                LogFactory.get().e(MediaPlayerService.class, e.toString());
                            }
                            clearPacketInputStream();
                            dataStream = null;
                        }
                        if (restDecodeErrorRetryAttempts > 0) {
                            restDecodeErrorRetryAttempts--;
                            MediaPlayerService.this.notifyBuffering(STATE_BUFFERING, true);
                            playStream(url, context);
                        }
                        else {
                            MediaPlayerService.this.notifyBuffering(STATE_BUFFERING, true);
                            MediaPlayerService.this.tryRestartStream();
                        }
                    }
                }, "retryAfterDecodeError").start();
            }
        });

        // If the stream cannot be opened, dataStream stays null, the metadata setup is skipped and
        // a restart request is sent below.
        try {
            dataStream = getPacketInputStream(url);
        }


        catch (Exception e) {
            LogFactory.get().e(MediaPlayerService.class, e.toString(), e);
        }

        Intent i = new Intent(METADATA_ENABLED);
        if (dataStream != null) {
            // An offset of 0 means the stream carries no in-band metadata; listeners learn this
            // before any audio is played.
            if (networkStream.getMetaDataOffset() == 0) {
                i.putExtra(METADATA_HAS, false);
            }else{
                i.putExtra(METADATA_HAS, true);
            }
            LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(i);
            audioInputStream = new AudioInputStream(dataStream, networkStream.getMetaDataOffset(), METADATA_BUFFER_LENGTH);
            // Only the StreamTitle field is forwarded; other metadata keys are ignored.
            audioInputStream.setOnMetadataChanged(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> metadata = audioInputStream.getMetadata();
                    if (metadata != null && metadata.containsKey("StreamTitle")) {
                        Intent i = new Intent(METADATA_RECEIVED);
                        i.putExtra(METADATA, metadata.get("StreamTitle"));
                        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(i);
                    }
                }
            });
            // The offset can change after reconnecting, so the metadata-enabled broadcast is sent
            // again each time.
            audioInputStream.setOnMetadataOffsetChanged(new Runnable() {

                @Override
                public void run() {
                    if (audioInputStream.getMetadataOffset() == 0){
                        Intent i = new Intent(METADATA_ENABLED);
                        i.putExtra(METADATA_HAS, false);
                        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent(METADATA_ENABLED);
                        i.putExtra(METADATA_HAS, true);
                        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(i);
                    }
                }
            });
            // This broadcast has no CONTEXT extra, unlike the other state broadcasts.
            audioInputStream.setOnReconnected(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(RECONNECTED_STREAM_ACTION);
                    LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
                }
            });
            // From here on StreamPlayer reads the wrapper, and teardown paths close the wrapper.
            dataStream = audioInputStream;
        }

        // StreamPlayer is null here only if a callback already cleared it; either way a restart
        // request replaces playback.
        if (dataStream != null && streamPlayer != null) {
            streamPlayer.play(dataStream, getAudioMode());
        }
        else {
            MediaPlayerService.this.tryRestartStream();
        }


        // Sent last, so the state is BUFFERING after setup even if the stream failed and a restart
        // request was sent.
        MediaPlayerService.this.notifyBuffering(STATE_BUFFERING, true);
    }

    /**
     * Answers a client query with the current offset check instead of waiting for the next stream
     * event.
     */
    private void requestStreamMetadataEnabled() {
        Intent i = new Intent(METADATA_ENABLED);
        i.putExtra(METADATA_HAS, streamHasMetadata());
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(i);
    }

    /**
     * True only when a network stream exists and its metadata offset is positive.
     */
    private boolean streamHasMetadata() {
        boolean hasMetadata = false;
        if (networkStream != null && networkStream.getMetaDataOffset() > 0) {
            hasMetadata = true;
        }
        return hasMetadata;
    }

    private InputStream openLocalFileStream(String fileName) {
        String path = Environment.getExternalStorageDirectory() + "/stream-snapshot/" + getPackageName() + "/" + fileName;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * The service does not restart the stream itself: it broadcasts the context, playContext,
     * notification flag and URL so a listener can call playCLib again.
     */
    private void tryRestartStream() {
        LogFactory.get().e(MediaPlayerService.class, "in notify error");
        Intent intent = new Intent();
        intent.setAction("com.mirabex.tunekast3.errornotify");
        intent.putExtra("error context", getContext());
        intent.putExtra("error play context", playContext);
        intent.putExtra("error show notify", showNotificationMessage);
        intent.putExtra("error url", url);
        LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
    }

    /**
     * Runs in two steps. First, under the lock, it records the start position and takes the locks.
     * The continuation runs either at once or, if something was active, on stop()'s worker after
     * the old player is released.
     */
    private void playFile(final String url, final int nativePosition, final int context) {
        synchronized (MediaPlayerService.this) {
            radioInterrupted = false;
            this.nativePosition = nativePosition;
            lockWifiAndCPU();
        }
        stopIfPlaying(new Runnable() {

            @Override
            public void run() {
                synchronized (MediaPlayerService.this) {
                    // Locks are taken again because the stop that ran first released them.
                    lockWifiAndCPU();
                    type = MediaPlayerService.TYPE_NATIVE;
                    MediaPlayerService.this.setContext(context);
                    MediaPlayerService.this.url = url;
                    notifyBuffering(STATE_BUFFERING);
                    // A player still present here means one was created after the stop; it is
                    // stopped instead of played.
                    if (mediaPlayer == null) {
                        LogFactory.get().i(MediaPlayerService.class, "start creating player");
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(nativePreparedListener);
                        mediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
                        mediaPlayer.setOnCompletionListener(nativeCompleteListener);
                        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                        try {
                            LogFactory.get().i(MediaPlayerService.class, "Set data sources for url: " + MediaPlayerService.this.url);
                            // prepareAsync returns at once; playback starts in
                            // nativePreparedListener, and failures arrive through the error
                            // listener. A bad URL that throws here leads to a STOP_BY_ERROR stop.
                            mediaPlayer.setDataSource(MediaPlayerService.this.url);
                            mediaPlayer.prepareAsync();
                            LogFactory.get().i(MediaPlayerService.class, "created player");
                        }
                        catch (Exception e) {
                            LogFactory.get().e(MediaPlayerService.class, "Unexpected error", e);
                            MediaPlayerService.this.stop(true, STOP_BY_ERROR, showNotificationMessage);
                        }
                    }
                    else {
                        LogFactory.get().e(MediaPlayerService.class, "mediaPlayer is not null. Strange...");
                        MediaPlayerService.this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                    }
                }
            }
        });
    }

    /**
     * Playing and buffering count as working; paused does not.
     */
    public boolean isWorking(){
        if(state == STATE_PLAYING || state == STATE_BUFFERING){
            return true;
        }
        else{
            LogFactory.get().e(MediaPlayerService.class, "Not playing => stopped");
            return false;
        }
    }

    /**
     * Paused counts as active here, so a paused player is released before a new one starts. With
     * nothing active, afterStop runs synchronously on the caller's thread.
     */
    private void stopIfPlaying(Runnable afterStop) {
        if (state == STATE_PLAYING || state == STATE_BUFFERING || state == STATE_PAUSED) {
            this.stop(true, STOP_BY_INTERUPT, showNotificationMessage, afterStop);
        }
        else if (afterStop != null) {
            afterStop.run();
        }
    }

    /**
     * The title is always stored, but the notification changes only while playing; otherwise
     * notifyPlaying shows it later.
     */
    public void notifySongChanged(String songTitle) {
        this.songTitle = songTitle;
        if (getState() == MediaPlayerService.STATE_PLAYING && showNotificationMessage) {
            updateNotification(this.songTitle);
        }
    }

    /**
     * A null or empty URL is ignored completely: no focus request, lock or state change.
     */
    public synchronized void playCLib(final String url, final int context, final boolean showNotificationMessage) {
        if (StringUtils.isNotEmpty(url)) {
            this.showNotificationMessage = showNotificationMessage;
            LogFactory.get().i(MediaPlayerService.class, "playCLib");
            audioManager.requestAudioFocus(onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            lockWifiAndCPU();
            // State goes to BUFFERING before the stop check, so the poller below waits until the
            // stop worker's STOP broadcast sets STOPPED.
            notifyBuffering(STATE_BUFFERING);
            boolean needStop = false;
            // A stop is needed only when a different player type is active; an active CLib stream
            // is torn down by playStream itself.
            if ((getState() == MediaPlayerService.STATE_PLAYING || getState() == MediaPlayerService.STATE_BUFFERING || getState() == MediaPlayerService.STATE_PAUSED) && getType() != MediaPlayerService.TYPE_CLIB) {
                needStop = true;
            }
            final Runnable startAACPlayer = new Runnable() {
                @Override
                public void run() {
                    LogFactory.get().i(MediaPlayerService.class, "starting CLib Player");
                    restDecodeErrorRetryAttempts = DECODE_ERROR_RETRY_ATTEMPTS;
                    playStream(url, context);
                }
            };

            // The poller is started before stop(). Because this method holds the monitor, the stop
            // worker runs only after playCLib returns; it then sets STOPPED, and the poller calls
            // playStream. Locks are taken again after stop() released them.
            if (needStop) {
                performWhenPlayerStopped(startAACPlayer);
                this.stop(true, STOP_BY_INTERUPT, showNotificationMessage);
                lockWifiAndCPU();
            } else {
                startAACPlayer.run();
            }
        }
    }

    /**
     * Releases locks first. A STOP broadcast is sent only if a StreamPlayer existed; the data
     * stream is closed and the cache cleared either way, so a prepared but unplayed stream is
     * dropped as well.
     */
    public synchronized void stopCLib(int stopContext, boolean showNotificationMessage) {
        this.showNotificationMessage = showNotificationMessage;
        unlockWifiAndCPU();
        if (streamPlayer != null) {
            streamPlayer.stop();
            streamPlayer = null;
            notifyStop(STATE_STOPPED, stopContext);
        }
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception e) {
                LogFactory.get().e(MediaPlayerService.class, e.toString());
            }
            clearPacketInputStream();
            dataStream = null;
        }

    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getContext() {
        return context;
    }


    /**
     * Also reachable from clients through setStartContext, without starting playback.
     */
    public void setContext(int context) {
        this.context = context;
    }

    /**
     * Used by Handler interface to add needed methods
     */
    public void post(Runnable r) {
        // Does nothing after onDestroy has set handler to null.
        if ((handler != null) && (r != null)) {
            handler.post(r);
        }
    }

    /**
     * Used by Handler interface to add needed methods
     */
    public void postDelayed(final Runnable r, long delayMillis) {
        if ((handler != null) && (r != null)) {
            // The handler is checked again when the task runs, so tasks scheduled before onDestroy
            // do not run after it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        r.run();
                    }
                }
            }, delayMillis);
        }
    }

        /**
         * Broadcast limited to this app's package; the notification uses it as its content intent.
         */
        public static Intent createOpenAppIntent(Context ctx) {
        Intent intent = new Intent(AFTER_NOTIFICATION_ACTION);
        intent.setPackage(ctx.getPackageName());
        return intent;
    }



    //Notification

    private static RemoteViews internalStubForNotificationRemoteViews;

    private NotificationCompat.Builder notificationBuilder = null;
    private int restDecodeErrorRetryAttempts = 0;
    /**
     * Remote preferences set over the binder. It is null until setMediaPreferences is called, and
     * its calls can throw RemoteException.
     */
    private IMediaPreferences preferences;
    private boolean serviceIsInForaground = false;
    private BroadcastReceiver errorStopBroadcastReciver;

    public static RemoteViews getRemoteViewsForNotificationPlayer() {
        return internalStubForNotificationRemoteViews;
    }

    public static void setRemoteViewsForNotificationPlayer(RemoteViews v) {
        MediaPlayerService.internalStubForNotificationRemoteViews = v;
    }



    /**
     * Creates the builder once and caches it. On Android O and later it first creates a silent
     * channel with no lights, vibration or badge; creating a channel that already exists does not
     * create a second one. The title is read once here, so later title changes show only after
     * resetNotification drops the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        synchronized (this) {
            if (notificationBuilder == null) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationManager notifBuilder = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationChannel notifChannel = new NotificationChannel("tk_channel_id",getString(R.string.notification_category_name),NotificationManager.IMPORTANCE_DEFAULT);
                    notifChannel.setDescription(getString(R.string.notification_category_description));
                    notifChannel.setSound(null,null);
                    notifChannel.enableLights(false);
                    notifChannel.enableVibration(false);
                    notifChannel.setShowBadge(false);
                    notifBuilder.createNotificationChannel(notifChannel);
                    notificationBuilder = new NotificationCompat.Builder(this,notifChannel.getId());
                }else {
                    notificationBuilder = new NotificationCompat.Builder(this);
                }

                if (TextUtils.isEmpty(notificationSettings.getTitle())) {
                    notificationBuilder.setContentTitle(DEFAULT_NOTIFICATION_TITLE);
                }
                else {
                    notificationBuilder.setContentTitle(notificationSettings.getTitle());
                }

                Intent intent = createOpenAppIntent(this);

                notificationBuilder.setSmallIcon(ICON_FOR_NOTIFICATION_RES)
                        .setCustomContentView(getRemoteViewsForNotificationPlayer())
                        .setContentIntent(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                // For devices below API version 16
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setContent(getRemoteViewsForNotificationPlayer());
                }
                notificationBuilder.setStyle(
                        new NotificationCompat.DecoratedCustomViewStyle()
                );

            }
            return notificationBuilder;
        }
    }


    /**
     * Cleared by doNotDisplayNotificationUntilReset and set again by onBind or resetNotification;
     * foreground start and notify both check it.
     */
    private boolean canUseNotification = true;


    /**
     * If already in the foreground, it leaves foreground first and then starts again with a new
     * build of the cached builder.
     */
    private void startServiceForagroundAndDisplayNotification() {
        synchronized (this) {
            if (canUseNotification) {
                if (serviceIsInForaground) {
                    stopForeground(true);
                } else {
                    serviceIsInForaground = true;
                }
                startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
            }
        }
    }

    /**
     * Leaves foreground and blocks further foreground starts and notify calls until
     * resetNotification or a new bind.
     */
    private void doNotDisplayNotificationUntilReset() {
        synchronized (this) {
            canUseNotification = false;
            stopForeground(true);
        }
    }

    /**
     * Drops the cached builder so title, icon and views are read again, then returns to the
     * foreground.
     */
    private void resetNotification() {
        synchronized (this) {
            canUseNotification = true;
            notificationBuilder = null;
            stopForeground(true);
            startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
        }
    }

    /**
     * Reposts the notification under the same id, using the cached builder.
     */
    private void updateNotification() {
        if (canUseNotification) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(NOTIFICATION_ID, getNotificationBuilder().build());
        }
    }

    /**
     * Does not post anything itself: it stores the text in NotificationSettings and broadcasts
     * UPDATE_NOTIFICATION_ACTION, adding a title extra only when a title is set.
     */
    private void updateNotification(String notificationMessage) {
        synchronized (this) {
            notificationSettings.setText(notificationMessage);

            Intent intent = new Intent();
            intent.setAction(UPDATE_NOTIFICATION_ACTION);
            if (!TextUtils.isEmpty(notificationSettings.getTitle())) {
                intent.putExtra("title", notificationSettings.getTitle());
            }

            LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
        }
    }

    /**
     * Also drops the builder, so the next foreground start reads the settings again.
     */
    private void stopServiceForagroundAndHideNotification() {
        synchronized (this) {
            stopForeground(true);
            notificationBuilder = null;
            serviceIsInForaground = false;
        }
    }

    /**
     * Binding re-enables notifications and puts the service in the foreground.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogFactory.get().i(MediaPlayerService.class, "Bind service");
        canUseNotification = true;
        startServiceForagroundAndDisplayNotification();
        return m_binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogFactory.get().i(MediaPlayerService.class, "Unbind service");
        stopServiceForagroundAndHideNotification();
        return super.onUnbind(intent);
    }

    /**
     * Binder methods run on binder threads and only delegate; the synchronized service methods
     * handle the locking.
     */
    private final IMediaService.Stub m_binder = new IMediaService.Stub() {

        @Override
        public int state() {
            return MediaPlayerService.this.getState();
        }

        public void stop(boolean showMessage) {
            MediaPlayerService.this.stop(true, STOP_BY_USER, showMessage);
        }

        // The int argument is passed as the stop context, so it should be one of the STOP_ values.
        public void stopContext(int context, boolean showMessage) {
            MediaPlayerService.this.stop(true, context, showMessage);
        }

        public void setStartContext(int context) {
            MediaPlayerService.this.setContext(context);
        }

        // playContext is set before playback, so the buffering notification shows it.
        public void playNativeContext(String playContext, String url, int position, int context, boolean showNotificationMessage) {
            MediaPlayerService.this.playContext = playContext;
            MediaPlayerService.this.createNativePlayer(url, position, context, showNotificationMessage);
        }
        public void stopNative(boolean showNotificationMessage) {
            MediaPlayerService.this.stop(true, STOP_BY_USER, showNotificationMessage);
        }

        public void stopNativeContext(int context, boolean showNotificationMessage) {
            MediaPlayerService.this.stop(true, context, showNotificationMessage);
        }

        @Override
        public void notifySongChanged(String songTitle) throws RemoteException {
            MediaPlayerService.this.notifySongChanged(songTitle);
        }

        @Override
        public String getUrl() throws RemoteException {
            return MediaPlayerService.this.url;
        }

        @Override
        public void pause(boolean showNotificationMessage) throws RemoteException {
            MediaPlayerService.this.pauseNative(showNotificationMessage);
        }

        @Override
        public void resume(boolean showNotificationMessage) throws RemoteException {
            MediaPlayerService.this.resumeNative(showNotificationMessage);
        }

        @Override
        public int getNativePosition() throws RemoteException {
            return MediaPlayerService.this.getPosition();
        }

        @Override
        public int getDuration() throws RemoteException {
            return MediaPlayerService.this.getNativeDuration();
        }

        @Override
        public void seek(int position) throws RemoteException {
            MediaPlayerService.this.seekNative(position);
        }

        @Override
        public void prepareCLib(String url) throws RemoteException {
            MediaPlayerService.this.prepareStream(url);
        }
        // Always plays in CONTEXT_STREAM; playCLibContext takes an explicit context.
        public void playCLib(String playContext, String url, boolean showNotificationMessage) throws RemoteException {
            MediaPlayerService.this.playContext = playContext;
            LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - PlayCLib");
            MediaPlayerService.this.playCLib(url, CONTEXT_STREAM, showNotificationMessage);
        }

        public void playCLibContext(String playContext, String url, int context, boolean showNotificationMessage) {
            MediaPlayerService.this.playContext = playContext;
            LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - Playclibcontext");
            MediaPlayerService.this.playCLib(url, context, showNotificationMessage);
        }

        public void stopCLib(boolean showNotificationMessage) throws RemoteException {
            MediaPlayerService.this.stopCLib(STOP_BY_USER, showNotificationMessage);
        }

        public void stopCLibContext(int context, boolean showNotificationMessage) throws RemoteException {
            MediaPlayerService.this.stopCLib(context, showNotificationMessage);
        }

        @Override
        public int getType() throws RemoteException {
            return MediaPlayerService.this.getType();
        }

        @Override
        public int getContext() throws RemoteException {
            return MediaPlayerService.this.getContext();
        }

        @Override
        public void setMediaPreferences(IMediaPreferences prefsService) throws RemoteException {
            MediaPlayerService.this.preferences = prefsService;
        }

        @Override
        public void setMediaNotifications(IMediaNotifications notificationsService) throws RemoteException {
            // Copies the remote values into NotificationSettings; a builder that already exists
            // keeps its old title until resetNotification.
            notificationSettings.setTitle(notificationsService.getNotificationTitle());
            notificationSettings.setText(notificationsService.getNotificationMessage());
            notificationSettings.setIcon(notificationsService.getNotificationIconId());
        }

        @Override
        public boolean isMediaPreferencesReady() throws RemoteException {
            if (preferences != null) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public boolean isWorking() throws RemoteException {
            return MediaPlayerService.this.isWorking();
        }

        @Override
        public String getEpisodeAudioUrl() throws RemoteException {
            // Only stored and returned for clients; playback does not use it.
            return episodeAudioUrl;
        }

        @Override
        public void setEpisodeAudioUrl(String url) throws RemoteException {
            episodeAudioUrl = url;
        }


        @Override
        public boolean isStreamHasMetadate() throws RemoteException {
            return streamHasMetadata();
        }

        @Override
        public void requestStreamMetadataEnabled() throws RemoteException {
            MediaPlayerService.this.requestStreamMetadataEnabled();
        }

        @Override
        public void updateNotification() {
            MediaPlayerService.this.updateNotification();
        }

        @Override
        public void resetNotification() {
            MediaPlayerService.this.resetNotification();
        }

        @Override
        public void doNotDisplayNotificationUntilReset() {
            MediaPlayerService.this.doNotDisplayNotificationUntilReset();
        }
    };

    private String episodeAudioUrl = "";
    private String BLOOMBERG_WIFI_LOCKER = "Northwind wifi locker";
    /**
     * Cache used by getPacketInputStream; the URL and the stream are set and cleared together.
     */
    private BasePacketInputStream packetInputStream = null;
    private String packetInputStreamUrl = null;
    /**
     * Stream error handler doing the same teardown and conditional restart request as the
     * StreamPlayer onError callback.
     */
    final ProgressiveErrorListener progressiveStreamErrorListener = new ProgressiveErrorListener() {
        @Override
        public void error(Exception e) {

            if (streamPlayer != null) {
                streamPlayer.stop();
                streamPlayer = null;
            }
            if (dataStream != null) {
                try {
                    dataStream.close();
                }
                catch (Exception ex) {
                    LogFactory.get().e(MediaPlayerService.class, ex.toString());
                }
                clearPacketInputStream();
                dataStream = null;
            }

            if(state != STATE_STOPPED){
                MediaPlayerService.this.notifyBuffering(STATE_BUFFERING, true);
                MediaPlayerService.this.tryRestartStream();
            }
        }
    };

    private static ProgressiveStreamListener progressiveStreamListener;

    private ProgressiveStreamListener getProgressiveStreamListener() {
        if (progressiveStreamListener == null) {
            progressiveStreamListener = new ProgressiveStreamListener() {
                @Override
                public void bufferStateChanged(InputStream inputStream, long targetAmount, long loadedAmount) {
                    MediaPlayerService.this.notifyBufferStateChanged(targetAmount, loadedAmount);
                }
            };
        }
        return progressiveStreamListener;
    }


    /**
     * Any value without a name, for example 3, returns "<unknown>"; CONTEXT_FILE is named
     * "podcast".
     */
    public static String contextToString(int context) {
        String str = "<unknown>";
        switch (context) {
            case MediaPlayerService.CONTEXT_STREAM :
                str = "stream";
                break;
            case MediaPlayerService.CONTEXT_FILE :
                str = "podcast";
                break;
            case MediaPlayerService.CONTEXT_AD_BEFORE_STREAM :
                str = "adBeforeStream";
                break;
            case MediaPlayerService.CONTEXT_BREAKING_NEWS :
                str = "breakingNews";
                break;
            case MediaPlayerService.CONTEXT_WEATHER_AUDIO :
                str = "weather";
                break;
            case MediaPlayerService.CONTEXT_TRAFFIC_AUDIO :
                str = "traffic";
                break;
            case MediaPlayerService.CONTEXT_ALARM_INTRO :
                str = "alarmIntro";
                break;
            case MediaPlayerService.CONTEXT_PODCAST_APP :
                str = "podcastApp";
                break;
        }
        return str;
    }


    /**
     * Only CONTEXT_FILE counts as an episode; CONTEXT_PODCAST_APP does not.
     */
    public static boolean isEpisodeContext(int context) {
        boolean isEpisitodeCntxt = false;
        if (context == MediaPlayerService.CONTEXT_FILE) {
            isEpisitodeCntxt = true;
        }
        return isEpisitodeCntxt;
    }

    public static boolean isPodcastAppContext(int context) {
        boolean isPodcastAppCntxt = false;
        if (context == MediaPlayerService.CONTEXT_PODCAST_APP) {
            isPodcastAppCntxt = true;
        }
        return isPodcastAppCntxt;
    }


    /**
     * Helper. Use it to check if the content, which is playing, belongs to Radio/Stream.
     * @param context Context in which you need to check for stream/radio content.
     * @return True if the passed context is a stream containing context.
     */
    public static boolean isRadioContext(int context) {
        // CONTEXT_BREAKING_NEWS (4) gives true; CONTEXT_FILE (1) and CONTEXT_PODCAST_APP (9) give
        // false.
        boolean isStreamCntxt = (context == MediaPlayerService.CONTEXT_STREAM);
        isStreamCntxt = isStreamCntxt || (context == MediaPlayerService.CONTEXT_AD_BEFORE_STREAM);
        isStreamCntxt = isStreamCntxt || (context == MediaPlayerService.CONTEXT_BREAKING_NEWS);
        return isStreamCntxt;
    }

    /**
     * Same set as isRadioContext plus CONTEXT_PODCAST_APP.
     */
    public static boolean isRadioOrPodcastAppContext(int context) {
        boolean isStreamCntxt = (context == MediaPlayerService.CONTEXT_STREAM);
        isStreamCntxt = isStreamCntxt || (context == MediaPlayerService.CONTEXT_AD_BEFORE_STREAM);
        isStreamCntxt = isStreamCntxt || (context == MediaPlayerService.CONTEXT_BREAKING_NEWS);
        isStreamCntxt = isStreamCntxt || (context == MediaPlayerService.CONTEXT_PODCAST_APP);
        return isStreamCntxt;
    }


    private int setFlag(int flags, int flag, boolean flagSet) {
        if (flagSet) {
            flags |= flag;
        }
        else {
            flags &= ~flag;
        }
        return flags;
    }

    /**
     * BroadcastReceiver does not report whether it is registered, so this subclass keeps a flag;
     * onCreate sets it and onDestroy checks it.
     */
    public static abstract class CustomBroadcastReceiver extends BroadcastReceiver {
        private boolean registred = false;

        public boolean isRegistred() {
            return registred;
        }

        public void setRegistred(boolean registred) {
            this.registred = registred;
        }
    }

    /**
     * This and the lifecycle overrides below only log and pass on to the superclass;
     * onStartCommand returns the superclass result unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogFactory.get().i(MediaPlayerService.class, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        android.util.Log.i("MediaPlayerService", "Android log : low memory");
        LogFactory.get().i(MediaPlayerService.class, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogFactory.get().i(MediaPlayerService.class, "onTrimMemory level : " + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogFactory.get().i(MediaPlayerService.class, "onStart, id : " + startId);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFactory.get().i(MediaPlayerService.class, "onStartCommand, flags: " + flags + ", id : " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRebind(Intent intent) {
        LogFactory.get().i(MediaPlayerService.class, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogFactory.get().i(MediaPlayerService.class, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
