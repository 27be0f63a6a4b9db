/*
 * Base activity for the app's screens: it injects its dependencies through RoboGuice before the
 * platform onCreate runs, then forwards every lifecycle callback to the RoboGuice EventManager as
 * the matching event. Subclasses supply onLoad or onRestore, which onCreate calls, and onSave,
 * which each onPause calls. Static counters track how many activities exist and how many are
 * resumed, and a per-activity broadcast group is started on resume, stopped on pause and removed
 * when finishing. The class also handles runtime permission requests with an optional hint dialog,
 * restores the last player state on resume, handles a language-change restart through a shared
 * preference flag, and times an analytics session.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.AutoCloseController;
import com.mirabex.tunekast3.activities.utils.LocaleHelper;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.FreckleHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.GroundTruthHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Key;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnConfigurationChangedEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

public abstract class BaseActivity extends AppCompatActivity implements ClosableEntity, ActivityCompat.OnRequestPermissionsResultCallback, RoboContext {

    /**
     * Holds a pending permission callback together with whether a hint dialog came before the
     * system request. permission() stores it in permissionRequests under its request code, and
     * onRequestPermissionsResult removes it to decide which of the three result constants goes to
     * onComplete through setParam.
     */
    public static class RequestAndType {
        public static final int GRANTED = 0;
        public static final int NOT_GRANTED = 1;
        public static final int NOT_GRANTED_NO_DIALOG = 2;

        private RunnableWithParams<Integer> onComplete;
        private int code;
        private boolean wasDialog;

        private RequestAndType(RunnableWithParams<Integer> onComplete, int code, boolean wasDialog) {
            this.onComplete = onComplete;
            this.code = code;
            this.wasDialog = wasDialog;
        }

        public static boolean isGranted(int grantResult){
            return grantResult == GRANTED;
        }
    }

    public static class ActivityResultConst {
        public static final int REQUSET_OPEN_MULTISTATION = 300;
        public static final int RESULT_MULTISTATION_RESTART_MAIN_SCREEN = 600;
        public static final int REQUEST_RECORDER_TAKE_PHOTO_APP = 400;
        public static final int REQUEST_RECORDER_SELECT_IMAGE_APP = 401;
        public static final int REQUEST_RECORDER_RECORD_VIDEO_APP = 402;
    }

    /**
     * Modes for permission(int, ...). ALWAYS shows the hint dialog before asking. IF_NEED shows it
     * only when shouldShowRequestPermissionRationale returns true. DO_NOT_SHOW, like any other
     * value, asks the system directly.
     */
    public static final int SHOW_PERMISSION_HINT_ALWAYS = 0;
    public static final int SHOW_PERMISSION_HINT_IF_NEED = 1;
    public static final int DO_NOT_SHOW_PERMISSION_HINT = 2;

    /**
     * Preference key read with a default of true, so the language dialog keeps appearing until
     * languageChangedSetNeedToShowDialog(false) writes false.
     */
    public static final String SHARED_NEED_TO_SHOW_LANGUAGE_WAS_CHANGED_DIALOG = "SHARED_NEED_TO_SHOW_LANGUAGE_WAS_CHANGED_DIALOG";
    /**
     * Preference flag. While it is true, onResume skips restoring the player and
     * checkNeedRestartApp posts finish, so each activity that resumes closes itself.
     */
    public static final String NEED_CLOSE_ALL_ACTIVITIES_FLAG = "NEED_CLOSE_ALL_ACTIVITIES_FLAG";
    public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";
    public static final String LOCATION_PERMISSION_REQUESTED = "SMS_PERMISSION_REQUESTED";
    public static final String PHONE_PERMISSION_REQUESTED = "PHONE_PERMISSION_REQUESTED";
    public static final String SMS_PERMISSION_REQUESTED = "SMS_PERMISSION_REQUESTED";
    public static final String RECORD_AUDIO_PERMISSION_REQUESTED = "RECORD_AUDIO_PERMISSION_REQUESTED";

    public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.tunekast1717_139.QUIT_FROM_ALL_ACTIVITIES";
    public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.tunekast1717_139.CLOSE_ANOTHER_COPY_ACTIVITIES";

    /**
     * Goes up in onCreate and down at most once per instance, either in onPause when finishing or
     * in onDestroy, through the wasIncremented guard.
     */
    private static AtomicInteger appActivityInstancesCounter = new AtomicInteger();
    /**
     * Goes up in every onResume and down in every onPause. A value above zero therefore means some
     * activity of the app sits between those two calls.
     */
    public static AtomicInteger appActivityResumePauseCounter = new AtomicInteger();

    /**
     * Milliseconds that createStopSessionTimer waits before checking whether to stop the session:
     * 10000 is 10 seconds.
     */
    public static final long DELEAY_BEFORE_STOP_SESSION = 10000;

    /**
     * This activity's receiver group in BroadcastManager. onCreate creates it, onResume starts its
     * receivers, onPause stops them, and onPause drops the whole group when the activity is
     * finishing.
     */
    protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;
    protected SharedPreferences preferences;
    /**
     * False from onCreate on. It becomes true in onDestroy, or through a posted task after a
     * finishing onPause, and isClosed() reports it for ClosableEntity.
     */
    protected boolean isClosed;

    @Inject
    protected DataManager dataManager;
    @Inject
    protected HandlerWrapper handlerWrapper;
    @Inject
    protected StorageDAO storageDAO;
    @Inject
    protected ObjectManagerHelper objectManager;
    @Inject
    protected UiManager uiManager;
    @Inject
    protected InterstitialController interstitialController;
    @Inject
    protected GroundTruthHelper groundtruthHelper;
    @Inject
    protected ComScoreHelper comScoreHelper;
    @Inject
    protected OmnitureHelper omnitureHelper;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected BroadcastManager broadcastManager;
    @Inject
    protected HockeyAppHelper hockeyAppHelper;
    @Inject
    protected AudioServiceController audioServiceController;
    @Inject
    protected StateController stateController;
    @Inject
    protected MirabexHttpUtils mirabexHttpUtils;
    @Inject
    protected PodcastDownloader podcastDownloader;
    @Inject
    protected AnalyticsHelper analyticsHelper;
    @Inject
    protected LocaleHelper localeHelper;
    @Inject
    protected TestingHelper testingHelper;
    @Inject
    protected LogCollectorUI logCollectorUI;
    @Inject
    protected AdIdProviderHelper adIdProviderHelper;
    @Inject
    protected FreckleHelper freckleHelper;
    @Inject
    protected SmartLog sl;

    /**
     * Taken from this activity's injector in onCreate. Every lifecycle override fires the matching
     * event through it, so listeners scoped to this context are told of each step.
     */
    protected EventManager eventManager;

    @Inject
    protected ContentViewListener ignored;
    /**
     * Backing map returned by getScopedObjectMap, where RoboGuice keeps the objects scoped to this
     * context.
     */
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    /**
     * Prevents a second decrement, because both a finishing onPause and onDestroy call
     * decrementInstancesCounter.
     */
    protected boolean wasIncremented = false;

    /**
     * Runnables queued by doItAfterResume. The next onResume posts them and empties the list.
     * Access goes through synchronized(this).
     */
    protected ArrayList<Runnable> postResumeActionsList = new ArrayList<Runnable>();

    /**
     * Yields request codes 1, 2, 3 and so on, one per system request, and these codes key
     * permissionRequests. The map is read and written without locking, which matches its use from
     * UI callbacks.
     */
    private AtomicInteger permissionRequestCounter = new AtomicInteger();
    private HashMap<Integer, RequestAndType> permissionRequests = new HashMap<Integer, RequestAndType>();

    /**
     * Created in onCreate. Its timer is cancelled on every pause.
     */
    protected AutoCloseController autoCloseController;

    // --------------------------------------------------------
    //
    // Abstract methods.
    //
    // --------------------------------------------------------

    /**
     * On load (called from onCreate when there is no saved state).
     */
    protected abstract void onLoad();

    /**
     * Occures when activity restores saved state.
     */
    protected abstract void onRestore();

    /**
     * When activity goes to a background.
     */
    protected abstract void onSave();

    // --------------------------------------------------------
    //
    // Activity methods.
    //
    // --------------------------------------------------------

    @Override
    protected void onStart() {
        // GoogleAnalytics.isSessionStarted is static, so only the first onStart in the process
        // starts the tracker session, whichever activity it belongs to.
        super.onStart();
        eventManager.fire(new OnStartEvent());
        if (!GoogleAnalytics.isSessionStarted) {
            GoogleAnalytics.isSessionStarted = true;
            GoogleAnalytics.start(this);
        }
    }

    /**
     * The runnable waits for the next onResume. If this activity has already resumed, it runs only
     * after the activity pauses and resumes again.
     */
    public void doItAfterResume(final Runnable run) {
        synchronized (this) {
            postResumeActionsList.add(run);
        }
    }

    /**
     * Each runnable is posted to the handler instead of being run inline, so it executes after
     * onResume returns. Clearing inside the same lock means a runnable added at the same time is
     * neither lost nor run twice.
     */
    private void checkPostResumeActions() {
        synchronized (this) {
            for (Runnable run : postResumeActionsList) {
                handlerWrapper.post(run);
            }
            postResumeActionsList.clear();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means each request code is answered once. Codes not issued by
        // permission() find no entry and are only passed on to freckleHelper.
        RequestAndType r = permissionRequests.remove(requestCode);
        if (r != null) {
            // Only the first result is read, because permission() always asks for a single
            // permission. An empty array, as happens when the request is interrupted, counts as
            // not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                r.onComplete.setParam(RequestAndType.GRANTED);
            } else {
                // Example: a denial after the hint dialog reports NOT_GRANTED (1), while a denial
                // from a direct request reports NOT_GRANTED_NO_DIALOG (2).
                if (r.wasDialog) {
                    r.onComplete.setParam(RequestAndType.NOT_GRANTED);
                } else {
                    r.onComplete.setParam(RequestAndType.NOT_GRANTED_NO_DIALOG);
                }
            }
            handlerWrapper.post(r.onComplete);
        }
        // This forwarding happens for every request code, including the ones already answered
        // above.
        freckleHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Check that permission provided
     */
    public boolean isAllowed(String... permission) {
        // Starts as true, so a null or empty argument returns true. The loop stops at the first
        // permission that is not granted.
        boolean granted = true;

        if (permission != null && permission.length > 0) {
            for(String p: permission) {
                granted &= ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    // fast process. Used lazy calcualtion.
                    break;
                }
            }
        }

        return granted;
    }

    /**
     * As below; requested = asked before, so the hint shows only if the system wants a rationale,
     * else (first ask) always.
     */
    public void permission(boolean requested, final String permission, String title, String hint, final RunnableWithParams<Integer> onComplete) {
        permission(requested ? SHOW_PERMISSION_HINT_IF_NEED : SHOW_PERMISSION_HINT_ALWAYS, permission, title, hint, onComplete);
    }

    /**
     * Requests the permission, optionally showing a hint dialog with the given title and text first.
     *
     * @param showDialogIfImpossible one of SHOW_PERMISSION_HINT_ALWAYS, SHOW_PERMISSION_HINT_IF_NEED, DO_NOT_SHOW_PERMISSION_HINT
     * @param onComplete receives one of the RequestAndType result codes
     */
    public void permission(int showDialogIfImpossible, final String permission, String title, String hint, final RunnableWithParams<Integer> onComplete) {
        // When the permission is already held, onComplete gets GRANTED through the handler with no
        // dialog and no request code.
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onComplete.setParam(RequestAndType.GRANTED);
            handlerWrapper.post(onComplete);
        } else {
            // Example: with IF_NEED, when the system says no rationale is needed, the dialog is
            // skipped and the else branch asks directly, with wasDialog set to false.
            if (showDialogIfImpossible == SHOW_PERMISSION_HINT_ALWAYS || (showDialogIfImpossible == SHOW_PERMISSION_HINT_IF_NEED && ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
                // The single button only cancels the dialog, and the cancel listener issues the
                // request. Pressing OK, pressing back or touching outside therefore all lead to
                // the system request.
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(hint)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The request code is allocated only when the dialog closes. If
                                // the dialog is never closed, no entry is stored and onComplete is
                                // never called.
                                int requestCode = permissionRequestCounter.incrementAndGet();
                                permissionRequests.put(requestCode, new RequestAndType(onComplete, requestCode, true));
                                ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                            }
                        }
                        ).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                int requestCode = permissionRequestCounter.incrementAndGet();
                permissionRequests.put(requestCode, new RequestAndType(onComplete, requestCode, false));
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the root's layout_ attributes. The default font is
        // applied to the whole tree before it is attached.
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(layoutResID, null);
        uiManager.setDefaultFontForView(view);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        uiManager.setDefaultFontForView(view);
        super.setContentView(view);
    }

    /**
     * Marks the app as in the foreground unless an ad is showing. onCreate calls this on every
     * creation.
     */
    protected void setAppIsNotInBackgroundAtStart() {
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(this, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection and the instance counter come before super.onCreate, so the injected fields
        // are ready for anything that runs during the platform's creation.
        RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembersWithoutViews(this);
        // Counted before the base method is called.
        incrementInstancesCounter();
        super.onCreate(savedInstanceState);
        eventManager.fire(new OnCreateEvent(savedInstanceState));
        testingHelper.test(100, this, savedInstanceState);

        String splashActivitySreenName = SplashActivity.class.getName();
        // When the activity is recreated from saved state, MirabexAppUtils restores its data from
        // the application context before the subclass's onRestore runs.
        if (savedInstanceState != null) {
            MirabexAppUtils.restore(this.getApplicationContext());
        }

        this.setAppIsNotInBackgroundAtStart();

        System.gc();

        isClosed = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The group exists before onRestore or onLoad runs, so subclass code reached from there
        // can use broadcastGroupAdapter.
        broadcastGroupAdapter = new BroadcastManager.ActivityBroadcasGrouptAdapter(this);
        broadcastManager.getOrCreateGroup(broadcastGroupAdapter);

        autoCloseController = new AutoCloseController(this);

        // Exactly one of the subclass hooks runs: onRestore when there is a saved bundle, onLoad
        // otherwise.
        if (savedInstanceState != null) {
            onRestore();
        } else {
            onLoad();
        }

        // Every activity registers this receiver, so a single QUIT_FROM_ALL_ACTIVITIES broadcast
        // finishes each one whose group is listening.
        final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseActivity.this.finish();
            }
        };
        // Closes this activity when the broadcast names its type.
        final BroadcastReceiver closeCopyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle localBundle = intent.getExtras();

                if (localBundle != null) {

                    String msg = localBundle.getString("activity");// used with activity name

                    // The extra is compared with the toString() of the receiving Context's class,
                    // which has the form "class" followed by the fully qualified name, so the
                    // sender must build the extra in that same form.
                    if (msg.equals(context.getClass().toString())) // for same activity type
                    {
                        BaseActivity.this.finish();
                    }
                }
            }
        };

        hockeyAppHelper.doOnCreate(this);

        //Prepare default station and audio service
        ObjectManagerHelper.Builder
                .create(this, objectManager, 3)
                .setStorageDAO(storageDAO)
                .prepareAll();

        // Both receivers are tied to this activity's group, so they follow the start, stop and
        // remove calls that onResume and onPause make on that group.
        broadcastManager.getAndRegister(broadcastGroupAdapter, finishReceiver, new IntentFilter(QUIT_FROM_ALL_ACTIVITIES));

        broadcastManager.getAndRegister(broadcastGroupAdapter, closeCopyReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        eventManager.fire(new OnRestartEvent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        eventManager.fire(new OnNewIntentEvent());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Read before the super call, so the event carries the configuration held until this
        // callback.
        final Configuration oldConfig = this.getResources().getConfiguration();

        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent(oldConfig, newConfig));
        LogFactory.get().i(this.getClass(), "Device configuration was changed.");
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // View members are injected here, once a content view exists. onCreate injected only the
        // non-view members.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventManager.fire(new OnActivityResultEvent(requestCode, resultCode, data));
    }

    // ================================================================
    //
    // RoboContext methods.
    //
    // ================================================================

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }


    @Override
    protected void onDestroy() {

        // This does nothing if a finishing onPause already decremented the counter.
        decrementInstancesCounter();
        testingHelper.test(105, this);

        isClosed = true;

        // The nested finally blocks make sure the injector is destroyed and super.onDestroy runs
        // even if a listener of the destroy event throws.
        try {
            eventManager.fire(new OnDestroyEvent());
        } finally {
            try {
                RoboGuice.destroyInjector(this);

            } finally {
                System.gc();
                super.onDestroy();
            }
        }
    }

    @Override
    protected void onStop() {
        // super.onStop runs even if a listener of the stop event throws.
        try {
            eventManager.fire(new OnStopEvent());
        } finally {
            super.onStop();
        }
        System.gc();
    }

    @Override
    protected void onPause() {
        appActivityResumePauseCounter.decrementAndGet();
        hockeyAppHelper.doStopUsageTracking(this);

        // onSave runs on every pause, before the platform onPause, so the subclass persists its
        // state each time the activity leaves the foreground.
        onSave();

        super.onPause();

        eventManager.fire(new OnPauseEvent());
        unregisterStartPlayFromNotificationBroadcastReceiver();

        // A finishing activity takes itself off the instance counter and removes its receiver
        // group, and isClosed is set later through the handler. An activity that is only pausing
        // stops its receivers but keeps them for the next resume.
        if (isFinishing()) {
            decrementInstancesCounter();
            testingHelper.test(104, this);
            broadcastManager.removeGroup(broadcastGroupAdapter);
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    isClosed = true;
                }
            });
        } else {
            testingHelper.test(103, this);
            broadcastManager.stopReceivers(broadcastGroupAdapter);
        }

        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(this, true);
        }

        // Each analytics helper receives a pause call here, matching the resume call it receives
        // in onResume.
        comScoreHelper.onPause(this);
        omnitureHelper.onPause(this);
        hockeyAppHelper.onPause(this);

        // Cancel autoClose timer.
        autoCloseController.cancelTimer();

        // Subclasses can override this hook. The base version sets the background flag unless an
        // ad is showing.
        onPauseCodeForBackgroundDetection();
        System.gc();
    }

    /**
     * We need the code for the events of transferring the app to the background/foreground
     */
    protected void onPauseCodeForBackgroundDetection() {
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(this, true);
        }
    }

    /**
     * Created once and then reused. onResume registers it each time, and onPause unregisters it
     * each time.
     */
    protected BroadcastReceiver startPlayFromNotificationBroadcastReceiver;

    protected void registerStartPlayFromNotificationBroadcastReceiver() {
        if (startPlayFromNotificationBroadcastReceiver == null) {
            startPlayFromNotificationBroadcastReceiver = new NotificationPlayer.HandleStartPlayAfterNotification(this);
        }
        // The action is built from the package name, so the filter only matches this app's own
        // broadcast.
        registerReceiver(startPlayFromNotificationBroadcastReceiver, new IntentFilter(getPackageName() + "_ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION"));
    }

    protected void unregisterStartPlayFromNotificationBroadcastReceiver() {
        if (startPlayFromNotificationBroadcastReceiver != null) {
            unregisterReceiver(startPlayFromNotificationBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        // Counted before super.onResume, mirroring the decrement at the start of onPause.
        appActivityResumePauseCounter.incrementAndGet();

        super.onResume();

        eventManager.fire(new OnResumeEvent());
        testingHelper.test(101, this);

        broadcastManager.startReceivers(broadcastGroupAdapter);
        adIdProviderHelper.onResume(this);

        MirabexAppUtils.setRunningInstance(this, true);

        MainActivity.mainActivityRunning = true;

        // The flag is read before the code below overwrites it. Example: if the app was in the
        // background (value 1), this resume skips restoring the player.
        boolean isRadioInBackground = MirabexAppUtils.getRadioInBackground() == 1;

        // While an ad is showing, the background flag is left as it is and only the ad flag is
        // cleared.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(this, false);
        } else {
            sl.i("setShowingAd(" + false + ", ...)");
            MirabexAppUtils.setShowingAd(false, this.getApplicationContext());
        }

        hockeyAppHelper.doStartUsageTracking(this);

        comScoreHelper.onResume(this);
        omnitureHelper.onResume(this);

        // collect Location providers data
        locationProvider.startUpdateIfNotStarted(null);
        hockeyAppHelper.onResume(this);

        // The dialog appears when the current language differs from the one the app started with,
        // and only while the preference still allows it.
        if (localeHelper.checkLangChangedFromStart()) {
            showlanguageChangedDialog();
        }

        // Don't restore player when move from background if player do some work...
        if (!isRadioInBackground && !isNeedToRestartApp()) {
            checkNeedRestoreLastSavedPlayerState();
        }
        registerStartPlayFromNotificationBroadcastReceiver();

        // Queued runnables are posted after the receivers are started and the notification
        // receiver is registered.
        checkPostResumeActions();

        // This runs last. With the restart flag set, finish is posted and takes effect after
        // onResume has completed.
        checkNeedRestartApp();

    }

    public void openEpisodeActivityAndStartEpisode() {
        // When a last podcast exists, EpisodeActivity opens with the stored podcast string (an
        // empty string if the preference is unset) and a flag telling it to play. Otherwise the
        // service plays the next item.
        DownloadItem episode = NotificationPlayer.getLastPlayerPodcast(this);

        if (episode != null) {
            String lastPodcastForPlay = preferences.getString("SHARED_PLAYER_LAST_USED_PODCAST", "");

            Intent intent = new Intent();
            intent.putExtra(DownloadItem.class.getSimpleName(), lastPodcastForPlay);

            intent.putExtra("SHARED_PLAYER_PLAY_EPISODE_AFTER_START", true);

            intent.setClass(this, EpisodeActivity.class);
            this.startActivity(intent);
        } else {
            audioServiceController.runNextPlay();
        }
    }

    public void restoreLastSavedPlayerState() {
        // Only type 1 opens the episode screen. Every other value, including 0 and 9, calls
        // runNextPlay.
        int type = NotificationPlayer.getLastPlayerType(this);
        switch (type) {
            case 0:
                audioServiceController.runNextPlay();
                break;
            case 1:
                openEpisodeActivityAndStartEpisode();
                break;
            case 9:
                audioServiceController.runNextPlay();
                break;
            default:
                audioServiceController.runNextPlay();
                break;
        }
    }

    public void checkNeedRestoreLastSavedPlayerState() {
        // The flag is cleared first, so a saved state is restored at most once even though both
        // onResume and onGoForaground call this. A ready service skips the restore if something is
        // already playing or buffering. A service that is not ready restores when it becomes
        // ready, without that check.
        if (NotificationPlayer.isNeedStartLastPlayerState(this)) {
            NotificationPlayer.saveNeedResumeLastPlayerState(this, false);
            if (audioServiceController.isServiceReady()) {
                if (!audioServiceController.isPlayingOrBuffering()) {
                    restoreLastSavedPlayerState();
                }
            } else {
                audioServiceController.isReadyAsync(new Runnable() {
                    @Override
                    public void run() {
                        restoreLastSavedPlayerState();
                    }
                }, handlerWrapper);
            }
        }
    }

    protected boolean isNeedToRestartApp() {
        boolean needRestart = preferences.getBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, false);
        return needRestart;
    }

    /**
     * finish is posted rather than called directly, so the current callback finishes first.
     */
    protected void checkNeedRestartApp() {
        if (isNeedToRestartApp()) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.finish();
                }
            });
            return;
        }

    }

    /**
     * Returns null when there is no intent or the intent has no extras.
     */
    protected Serializable getSerializableData(String key) {
        return getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getSerializable(key) : null;
    }

    public void showIndicator(final View indicator) {
        // Runs on the UI thread, so it can be called from any thread. The background resource must
        // be an AnimationDrawable for the cast to work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicator.setVisibility(View.VISIBLE);
                final AnimationDrawable drawable = (AnimationDrawable) indicator.getBackground();
                // Started after layout so the animation is attached to the view.
                indicator.post(new Runnable() {
                    @Override
                    public void run() {
                        drawable.start();
                    }
                });
            }
        });

    }

    public void hideIndicator(final View indicator) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops any running animation, then removes the background and hides the view, all
                // on the UI thread.
                final AnimationDrawable drawable = (AnimationDrawable) indicator.getBackground();
                if (drawable != null) {
                    drawable.stop();
                }
                indicator.setBackgroundDrawable(null);
                indicator.setVisibility(View.GONE);
            }
        });

    }


    public void showlanguageChangedDialog() {
        // Each button and the cancel path write false to this preference, so the dialog is shown
        // once per pending language change.
        if (preferences.getBoolean(SHARED_NEED_TO_SHOW_LANGUAGE_WAS_CHANGED_DIALOG, true)) {
            // All four strings are fetched in the language the app started with, not in the newly
            // chosen language.
            String title = localeHelper.getStringByLocal(R.string.locale_language_was_changed_title, localeHelper.getAppStartLang());
            String msg = localeHelper.getStringByLocal(R.string.locale_language_was_changed_text, localeHelper.getAppStartLang());

            String restartApp = localeHelper.getStringByLocal(R.string.locale_language_was_exit, localeHelper.getAppStartLang());
            String continueUsingApp = localeHelper.getStringByLocal(R.string.locale_language_was_continue, localeHelper.getAppStartLang());

            new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(msg).setCancelable(true)
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            di.dismiss();
                            languageChangedAndContinue();
                        }
                    })

                    .setPositiveButton(restartApp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            languageChangedAndRestartApp();
                        }
                    }).setNegativeButton(continueUsingApp, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                    languageChangedAndContinue();
                }
            }).create().show();
        }
    }

    public void languageChangedSetNeedToShowDialog(boolean show) {
        preferences.edit().putBoolean(SHARED_NEED_TO_SHOW_LANGUAGE_WAS_CHANGED_DIALOG, show).commit();
    }

    public void languageChangedAndContinue() {
        languageChangedSetNeedToShowDialog(false);
    }

    protected void stopThisAndReopenSplash() {
        // The app's launch intent is scheduled on AlarmManager 200 ms ahead and this activity then
        // finishes. The clear flags start the relaunch in a fresh task. Request code 123 with
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that used the same code.
        final Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent intent = PendingIntent.getActivity(BaseActivity.this, 123, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long lTime = System.currentTimeMillis() + 200L;
        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, lTime, intent);
        finish();
    }

    public void languageChangedAndRestartApp() {
        languageChangedSetNeedToShowDialog(false);
        // Other activities see this flag on their next resume and finish. MainActivity clears the
        // flag again and relaunches the app through stopThisAndReopenSplash. Any other activity
        // only finishes.
        preferences.edit().putBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();
        if (this instanceof MainActivity) {
            preferences.edit().putBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, false).commit();
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    stopThisAndReopenSplash();
                }
            });
        } else {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    protected void makeTransparentListOnMotorola(ListView list) {
        // Reflection clears the list's overscroll footer and header drawables where those methods
        // exist. Each failure is only logged, and the list is left as it was.
        if (Build.VERSION.SDK_INT >= 9) {
            // Overscroll stuff
            try {
                Method m = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
                Method m1 = ListView.class.getMethod("setOverscrollHeader", Drawable.class);

                try {
                    m.invoke(list, (Drawable) null);
                    m1.invoke(list, (Drawable) null);

                } catch (IllegalArgumentException e) {
                    Log.w(getPackageName(), e);
                } catch (IllegalAccessException e) {
                    Log.w(getPackageName(), e);
                } catch (InvocationTargetException e) {
                    Log.w(getPackageName(), e);
                }

            } catch (SecurityException e) {
                Log.w(getPackageName(), e);

            } catch (NoSuchMethodException e) {
                Log.w(getPackageName(), e);
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug menu is inflated only when DEBUG_LOG is on. Returning false means no options
        // menu is shown.
        if(Application.DEBUG_LOG) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.debug_menu, menu);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is always called. In debug builds its result is ignored and the log collector's
        // result is returned instead.
        boolean parentCall = super.onOptionsItemSelected(item);

        if(Application.DEBUG_LOG) {
            return logCollectorUI.onOptionsItemSelected(item);
        } else {
            return parentCall;
        }
    }

    /**
     * Use this method to expand touch area of view
     */
    public static void expandTouchArea(final View expandedArea, final View viewToBeExpanded) {
        expandedArea.post(new Runnable() {
            @Override
            public void run() {
                // The rectangle uses expandedArea's own coordinates from (0,0) to its measured
                // size, and posting waits for layout so that size is known. Touches anywhere in
                // expandedArea are then forwarded to viewToBeExpanded.
                Rect rect = new Rect(0, 0, expandedArea.getWidth(), expandedArea.getHeight());
                expandedArea.setTouchDelegate(new TouchDelegate(rect, viewToBeExpanded));
            }
        });
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    public void onGoForaground() {
        // Restores the last player state only if one is still flagged, using the same check as
        // onResume.
        checkNeedRestoreLastSavedPlayerState();
    }

    public void onGoBackground() {

    }

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }

    public static int getInstancesCounter() {
        return BaseActivity.appActivityInstancesCounter.get();
    }

    /**
     * Returns the live counter object, not a copy, so callers can change the count.
     */
    public static AtomicInteger getAppActivityInstancesCounter() {
        return BaseActivity.appActivityInstancesCounter;
    }

    protected void decrementInstancesCounter() {
        // Only an instance that incremented and has not yet decremented takes one off the counter.
        // Each instance therefore removes at most one.
        if (this.wasIncremented) {
            this.wasIncremented = false;
            BaseActivity.appActivityInstancesCounter.decrementAndGet();
        }
    }

    protected void incrementInstancesCounter() {
        this.wasIncremented = true;
        BaseActivity.appActivityInstancesCounter.incrementAndGet();
    }

    public OmnitureHelper getOmnitureHelper() {
        return omnitureHelper;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    /////////////////////////////////////////////////////
    //
    // Working with timers and session
    //
    /////////////////////////////////////////////////////
    protected Timer sessionTimer;
    /**
     * True between startSession and stopSession. Both methods change it only on a real transition.
     */
    protected boolean sessionInActive = false;

    protected void checkAdVideoAfterBackground() {
        // If the player is paused or stopped, the session is restarted and the state cleared. The
        // app then either resets for an ad video, when it stayed in the background long enough, or
        // restores the player. If the player is playing, only the restore check runs.
        if (audioServiceController.isPausedOrStopped()) {
            // (Re)Start the session.
            startSession();

            // Clearing state. Reset state.
            stateController.clearOnResume();

            if (isItTimeForAdVideoAfterBackground()) {
                showAdVideoAfterBackground();
            } else {
                checkNeedRestoreLastSavedPlayerState();
            }
        } else {
            checkNeedRestoreLastSavedPlayerState();
        }
    }

    protected void startSession() {
        // Any pending stop timer is cancelled. The analytics start event and the comScore call are
        // sent only on the switch from inactive to active, so repeated calls send one event.
        cancelSessionTimer();
        if(!sessionInActive) {
            sessionInActive = true;
            GoogleAnalytics.sendEvent(this, "appStartFg2");
            comScoreHelper.onUxActive();
        }
    }

    protected void createStopSessionTimer() {
        cancelSessionTimer();
        // Any pending timer is replaced by a one-shot check 10 s later. The Timer thread posts
        // back to the handler, so stopSession runs there, and only if the player is stopped at
        // that moment.
        sessionTimer = new Timer("Stop session Timer");
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlayerStopped()) {
                            stopSession();
                        }
                    }
                });
            }
        }, DELEAY_BEFORE_STOP_SESSION);
    }

    protected void stopSession() {
        if (sessionInActive) {
            sessionInActive = false;
            comScoreHelper.onUxInactive();
        }
    }

    protected void cancelSessionTimer() {
        // Cancelling and nulling the timer makes later calls do nothing until a new timer is
        // created.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    protected void showAdVideoAfterBackground() {
        LogFactory.get().i(this.getClass(), "Start reset app sequence");
        // The flag makes every other activity finish when it resumes. This activity finishes at
        // once, and checkNeedRestartApp posts a second finish as well.
        preferences.edit().putBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();
        finish();
        checkNeedRestartApp();
    }

    protected boolean isItTimeForAdVideoAfterBackground() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        // The stored background time is read and removed, so each stored time counts for one check
        // only.
        long goBackTime = interstitialController.prefs().getGoBackgroundTimeAndRemove();

        // The difference is in whole seconds. Example: 95,400 ms in the background gives 95 s.
        // With a delay of 60 that returns true, and a delay of 0 or below never triggers.
        long inBackgroundDelay = curTime - goBackTime;
        inBackgroundDelay = inBackgroundDelay / 1000;

        long delay = (Long) interstitialController.prefs().adVideoRestartDelay().get();
        boolean needSplash = delay > 0 && inBackgroundDelay >= delay;

        // The testing helper receives the computed result together with both inputs, and its
        // return value replaces the result.
        needSplash = testingHelper.prepareTestData(404, needSplash, delay, inBackgroundDelay);

        LogFactory.get().i(MainActivity.class, "In background : " + inBackgroundDelay + " ad video timeout : " + delay + ", need splash : " + needSplash);
        return needSplash;
    }

    protected boolean isPlayerStopped() {
        int audioServiceState = audioServiceController.getRawAudioServiceState();

        // Only raw service states 0 and 3 count as stopped for the session timer.
        return audioServiceState == 0 || audioServiceState == 3;
    }
}
