/*
 * Wraps a single MediaServiceAccessor so callers can prepare, play, pause, seek and stop streams
 * and read player state, logging a warning and returning a default whenever the accessor is
 * absent. initialize must run first: it builds the accessor and registers a local broadcast
 * receiver for ERROR_NOTIFY_ACTION. When a stream error arrives, the receiver walks a copy of the
 * caller's URL list from the front, starting each candidate on a short-lived "reconnect" thread.
 * Once the list is used up it broadcasts ERROR_NOTIFY_STOP_ACTION and schedules one delayed full
 * restart. Stop, pause, resume, native play, prepareStream and onDestroy clear tryToReconnect,
 * which cancels that pending restart.
 */
package com.mirabex.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerInterface;
import com.axhive.utils.HandlerWithDelayInterface;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade to access service player (play audio, get information about current status, change position, etc.).
 */
@Singleton
public class MediaServiceFacade {
    /**
     * Filled in by Guice and passed to the accessor once the service reports ready; play overloads
     * without a play context also read their default from it.
     */
    @Inject
    private IMediaPreferences mediaPreferences;
    @Inject
    private IMediaNotifications mediaNotifications;

    /**
     * Set by initialize and used for every LocalBroadcastManager call, so broadcasting before
     * initialize has no context to use.
     */
    private Context context;
    private MediaServiceAccessor serviceAccessor;
    /**
     * The list exactly as the caller passed it, held by reference; used to refill currentUrlList
     * whenever the sequence starts over.
     */
    private List<String> allUrlList;
    /**
     * Working copy of allUrlList, used from the front: index 0 is the URL being tried, and each
     * failure that exceeds attempts removes it.
     */
    private List<String> currentUrlList;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Retries allowed on the same URL before moving to the next one; with 0, every error moves
     * straight to the next URL.
     */
    private static final int ATTEMPTS = 0;
    /**
     * Delay in milliseconds, 15 * 1000 = 15000, before the single full restart attempted after
     * every URL has failed.
     */
    private static final long RECONNECTION_BY_ERROR_TIMEOUT = 15 * 1000; // 15 seconds
    /**
     * How many times the whole list may be refilled after it runs out; with 0 it is never refilled
     * inside the receiver.
     */
    private static final int LIST_ATTEMPTS = 0;

    /**
     * Action this facade listens for; the intent carries the extras named by the ERROR_NOTIFY_*
     * keys below.
     */
    public static final String ERROR_NOTIFY_ACTION = "com.mirabex.tunekast3.errornotify";
    /**
     * Action this facade sends when it gives up on a URL sequence, when a reconnect thread is
     * stopped, or when there are no URLs to play.
     */
    public static final String ERROR_NOTIFY_STOP_ACTION = "com.mirabex.tunekast3.errorNotifyStop";
    /**
     * Extra keys read from the error intent and replayed into internalPlay when a URL is retried.
     */
    public static final String ERROR_NOTIFY_CONTEXT = "error context";
    public static final String ERROR_NOTIFY_SHOW_NOTIFY = "error show notify";
    public static final String ERROR_NOTIFY_PLAY_CONTEXT = "error play context";
    public static final String ERROR_NOTIFY_URL = "error url";

    /**
     * Pause in milliseconds that the reconnect thread waits before it starts the next URL, leaving
     * a window in which stop can interrupt it.
     */
    private static final int RECONNECT_WAIT_PERIOD = 200;

    /**
     * Guards registerReceiver and onDestroy so the receiver is registered at most once and only
     * unregistered if it was registered.
     */
    private boolean isBroadcastRegistered = false;

    /**
     * Last reconnect thread started; written under reconnectThreadLockObject and cleared by
     * stopReconnectThreadAndNotify.
     */
    protected Thread reconnectThread = null;
    private Object reconnectThreadLockObject = new Object();

    /**
     * True from just before a reconnect thread is created until its finally block runs; it has its
     * own lock so it can be read without taking reconnectThreadLockObject.
     */
    private boolean reconnectThreadActive = false;
    private Object reconnectThreadActiveLockObject = new Object();

    /**
     * Remaining retries for currentUrlList.get(0); counted down by the receiver and reset to
     * ATTEMPTS whenever the URL or list changes.
     */
    private int attempts = ATTEMPTS;
    /**
     * Remaining refills of currentUrlList from allUrlList.
     */
    private int listAttempts = LIST_ATTEMPTS;

    /**
     * Set once the URL list is used up and a delayed restart is scheduled; any explicit player
     * command clears it, so the delayed task sees false and does nothing.
     */
    private boolean tryToReconnect = false;

    /**
     * Used for the delayed restart, the service readiness callback and resetNotification.
     */
    private HandlerWithDelayInterface handler;

    public MediaServiceFacade() {
    }


    /**
     * Call before any other method; calling it again keeps the existing accessor and does not
     * register the receiver a second time.
     */
    public void initialize(Context context, HandlerWithDelayInterface handler) {
        this.context = context;
        this.handler = handler;

        // The accessor is created only when none exists, e.g. on the first call or after onDestroy
        // has set it to null.
        if (serviceAccessor == null) {

            serviceAccessor = new MediaServiceAccessor(context);

            // Preferences and notifications reach the accessor only after the service reports
            // ready; the check inside the callback skips the setup if it still is not ready.
            this.isServiceReadyAsync(new Runnable() {
                @Override
                public void run() {
                    if (serviceAccessor.isReady()) {
                        serviceAccessor.setMediaPreferences(mediaPreferences);
                        serviceAccessor.setMediaNotifications(mediaNotifications);
                    }
                }
            }, handler);
        }

        registerReceiver();
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * the receiver.
     */
    private void registerReceiver() {
        if (!isBroadcastRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    getBroadcastReceiver(), new IntentFilter(MediaServiceFacade.ERROR_NOTIFY_ACTION));
            isBroadcastRegistered = true;
        }
    }

    /**
     * Builds the receiver lazily and returns the same instance afterwards, so onDestroy
     * unregisters the object that was registered.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    LogFactory.get().e(MediaServiceFacade.class, "Receive stream error, try to reconnect");

                    boolean isUrlExist = true;
                    boolean isNeedToPlay = true;
                    // An empty or missing URL list means there is nothing to retry, so the
                    // sequence is abandoned at once.
                    if ((allUrlList != null) && (allUrlList.size() > 0)) {
                        // With ATTEMPTS 0, each error takes this branch: the failing URL is
                        // dropped. Example: list [a, b], error on a leaves [b] and b is played
                        // next.
                        if (attempts <= 0) {
                            LogFactory.get().e(MediaServiceFacade.class,
                                    "To many attempt to connect to url(0), connect to next url, list=" + currentUrlList);

                            // The size check keeps remove(0) from throwing when the list was
                            // already empty.
                            if (currentUrlList.size() > 0) {
                                currentUrlList.remove(0);
                                attempts = ATTEMPTS;
                            }
                        } else {
                            LogFactory.get().e(MediaServiceFacade.class,
                                    "Try to reconnect to url(0), list=" + currentUrlList);
                            attempts -= 1;
                        }

                        // Continuing the example: an error on b leaves [], and listAttempts 0
                        // leads to giving up.
                        if ((currentUrlList == null) || (currentUrlList.size() == 0)) {
                            if (listAttempts <= 0) {
                                LogFactory.get().e(MediaServiceFacade.class, "Too many atempts. Looks like can`t start playig");
                                isUrlExist = false;
                                isNeedToPlay = false;
                            } else {
                                listAttempts -= 1;
                                // Refilling makes a new copy, so later removals never change
                                // allUrlList.
                                currentUrlList = new ArrayList<String>(allUrlList.size());
                                currentUrlList.addAll(allUrlList);

                                attempts = ATTEMPTS;

                                LogFactory.get().e(MediaServiceFacade.class,
                                    "Reset stream urls sequence, listAttempts=" + listAttempts);
                            }
                        }
                    } else {
                        LogFactory.get().e(MediaServiceFacade.class, "Urls is empty :(, problems with list of urls.");

                        isUrlExist = false;
                        isNeedToPlay = false;
                    }

                    // Giving up: tell listeners to stop and schedule one full restart after
                    // RECONNECTION_BY_ERROR_TIMEOUT.
                    if (!isUrlExist) {
                        if (isNeedToPlay) {
                            LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have ERROR and we need to PLAY!\n\n\n\n");
                        }

                        Intent showErrorMessage = new Intent(ERROR_NOTIFY_STOP_ACTION);
                        // The extra is true only while tryToReconnect is still false, i.e. on the
                        // first exhausted sequence; if the delayed restart also runs out, the next
                        // stop broadcast carries false.
                        showErrorMessage.putExtra("SHOW_ERROR_MESSAGE", !tryToReconnect);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(showErrorMessage);

                        tryToReconnect = true;

                        // Runs on the handler 15 seconds later and reads the player's context and
                        // state at that moment, not at the time of the error.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restart only when the accessor reports context 0, 2 or 4 and
                                // state 0 or 3; a missing accessor yields -1 for both, which fails
                                // the check.
                                boolean isPlay = (getContext() == 0)
                                        || (getContext() == 2)
                                        || (getContext() == 4);
                                boolean isPlaying = (getState() == 0)
                                        || (getState() == 3);

                                // tryToReconnect is checked last so that any stop, pause, resume
                                // or new play during the 15 seconds cancels the restart.
                                if (isPlay && isPlaying && tryToReconnect)
                                {
                                    LogFactory.get().i(MediaServiceFacade.class, "Try to restart stream after error");

                                    // Resets both counters and refills the working list in place
                                    // from allUrlList before replaying from the first URL.
                                    listAttempts = LIST_ATTEMPTS;
                                    attempts = ATTEMPTS;
                                    currentUrlList.clear();
                                    currentUrlList.addAll(allUrlList);

                                    playFirstUrlFromCurrentList(intent);
                                }
                                else {
                                    LogFactory.get().i(MediaServiceFacade.class, "Restart: play stream or restart was cancel");

                                    // Clearing the flag means a later failure counts as a first
                                    // failure again and shows the error message.
                                    tryToReconnect = false;
                                }
                            }
                        }, RECONNECTION_BY_ERROR_TIMEOUT);
                    } else {
                        // A URL is left to try; this branch plays currentUrlList.get(0), which the
                        // steps above have already moved forward.
                        if (isNeedToPlay) {

                            playFirstUrlFromCurrentList(intent);

                        } else {
                            LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have NOT errors  and we does NOT need to play!\n\n\n\n");
                        }
                    }

                }

                private void playFirstUrlFromCurrentList(final Intent intent) {
                    // Extras come from the error intent: context defaults to 0, showing the
                    // notification defaults to false, and the play context is null if it was not
                    // sent.
                    final int contextForPlay = intent.getIntExtra(MediaServiceFacade.ERROR_NOTIFY_CONTEXT, 0);
                    final boolean showNotificationMessage = intent.getBooleanExtra(MediaServiceFacade.ERROR_NOTIFY_SHOW_NOTIFY, false);
                    final String playContext = intent.getStringExtra(MediaServiceFacade.ERROR_NOTIFY_PLAY_CONTEXT);

                    // Only the first URL is started; later URLs are reached only by further error
                    // broadcasts.
                    if ((currentUrlList != null) && (currentUrlList.size() > 0)) {
                        final String url = currentUrlList.get(0);
                        LogFactory.get().e(MediaServiceFacade.class, "Stream url " + url + " try start again");

                        // The lock keeps stopReconnectThreadAndNotify from seeing reconnectThread
                        // while it is being replaced or started.
                        synchronized (reconnectThreadLockObject) {
                            // Marked active before the thread exists so a stop issued right after
                            // start finds the flag set and interrupts the thread.
                            setReconnectThreadActive(true);
                            reconnectThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Interrupt checks before and after the 200 ms sleep let
                                        // stop cancel the retry without the URL ever reaching the
                                        // player.
                                        if (Thread.interrupted()) {
                                            return;
                                        }
                                        try {
                                            Thread.sleep(RECONNECT_WAIT_PERIOD);
                                        } catch (InterruptedException e) {
                                            return;
                                        }

                                        if (Thread.interrupted()) {
                                            return;
                                        }

                                        // internalPlay is not synchronized, so this thread never
                                        // needs the facade's monitor that stop holds while it
                                        // joins here.
                                        internalPlay(playContext, url, contextForPlay, showNotificationMessage);
                                    } finally {
                                        // Cleared even on early return, so isReconnectThreadActive
                                        // turns false once the thread finishes.
                                        setReconnectThreadActive(false);
                                    }
                                }
                            }, "reconnect");

                            reconnectThread.start();
                        }
                    } else {
                        LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have not urls to play, but playing was started!\n\n\n\n");
                    }
                }
            };
        }

        return broadcastReceiver;
    }

    /**
     * Resets the URL sequence and counters for a new stream and asks the accessor to prepare only
     * the first URL; playback is not started here.
     */
    public synchronized void prepareStream(List<String> urlList) {
        allUrlList = urlList;
        // The working list is a fresh copy so the receiver's removals do not change the caller's
        // list.
        currentUrlList = new ArrayList<String>(allUrlList.size());
        currentUrlList.addAll(allUrlList);
        listAttempts = LIST_ATTEMPTS;
        attempts = ATTEMPTS;

        // A new stream cancels any pending delayed restart from an earlier failure.
        tryToReconnect = false;

        if (allUrlList.size() > 0) {

            if (serviceAccessor != null) {
                serviceAccessor.prepareStream(allUrlList.get(0));
            } else {
                LogFactory.get().w("This method was called when ServiceAccessor == null");
            }

        } else {
            // An empty list sends the stop action straight away, and nothing is prepared.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION));

            LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nERROR there is no urls to play, size == 0!\n\n\n\n");
        }
    }

    /**
     * Returns null when the accessor is absent.
     */
    public synchronized String getUrl() {
        if (serviceAccessor != null) {
            return serviceAccessor.getUrl();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return null;
        }
    }

    public synchronized String getEpisodeAudioUrl() {
        if (serviceAccessor != null) {
            return serviceAccessor.getEpisodeAudioUrl();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
            return null;
        }
    }

    public synchronized void setEpisodeAudioUrl(String url) {
        if (serviceAccessor != null) {
            serviceAccessor.setEpisodeAudioUrl(url);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Uses the default play context from preferences and context 0 through the three-argument
     * overload.
     */
    public synchronized void play(String url, boolean showNotificationMessage) {
        try {
            play(mediaPreferences.getDefaultPlayContext(), url, showNotificationMessage);
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
        }
    }

    /**
     * The only checked RemoteException here comes from reading the default play context; failures
     * are logged, not rethrown.
     */
    public synchronized void play(String url, int context, boolean showNotificationMessage) {
        try {
            play(mediaPreferences.getDefaultPlayContext(), url, context, showNotificationMessage);
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
        }
    }

    /**
     * Passes context 0 to the four-argument play.
     */
    public synchronized void play(String playContext, String url, boolean showNotificationMessage) {
        play(playContext, url, 0, showNotificationMessage);
    }

    /**
     * Installs the list like prepareStream and plays its first URL, so later error broadcasts can
     * step through the rest; unlike prepareStream it leaves tryToReconnect as it is.
     */
    public synchronized void play(List<String> urlList, int context, boolean showNotificationMessage) {
        try {
            allUrlList = urlList;
            currentUrlList = new ArrayList<String>(allUrlList.size());
            currentUrlList.addAll(allUrlList);
            listAttempts = LIST_ATTEMPTS;
            attempts = ATTEMPTS;

            if (allUrlList.size() > 0) {
                play(mediaPreferences.getDefaultPlayContext(), allUrlList.get(0), context, showNotificationMessage);
            } else {
                // With no URLs, listeners get the stop action and nothing is played.
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION));

                LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nERROR there is no urls to play, size == 0!\n\n\n\n");
            }
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
        }

    }

    /**
     * Synchronized entry point; the actual start happens asynchronously in internalPlay, so this
     * returns before playback begins.
     */
    public synchronized void play(final String playContext, final String url, final int context, final boolean showNotificationMessage) {
            internalPlay(playContext, url, context, showNotificationMessage);
    }

    /**
     * Starts a new "internalPlay" thread for every call so playCLib never runs on the caller's
     * thread; the accessor is checked on that thread, when the thread runs.
     */
    public void internalPlay(final String playContext, final String url, final int context, final boolean showNotificationMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (serviceAccessor != null) {
                    LogFactory.get().e(MediaServiceFacade.class, "in internal Play");
                    serviceAccessor.playCLib(playContext, url, context, showNotificationMessage);
                } else {
                    LogFactory.get().w("This method was called when ServiceAccessor == null");
                }
            }
        }, "internalPlay").start();
    }

    /**
     * Plays through the accessor's native path on the calling thread and cancels any pending
     * delayed restart.
     */
    public synchronized void playNative(final String playContext, final String url, final int type, final int context, final boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.playNative(playContext, url, type, context, showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * False when initialize has not run or onDestroy has run, as well as when the accessor reports
     * not ready.
     */
    public synchronized boolean isReady() {
        return ((serviceAccessor != null) && (serviceAccessor.isReady()));
    }

    /**
     * Cancels the pending restart and any retry in progress before stopping the player, so an
     * error retry cannot start the stream again.
     */
    public synchronized void stop(boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            stopReconnectThreadAndNotify();
            LogFactory.get().i(MediaServiceFacade.class, "stopping CLib Player");

            serviceAccessor.stopCLib(showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Interrupts and waits for the reconnect thread, then sends ERROR_NOTIFY_STOP_ACTION; nothing
     * is sent when no reconnect thread is alive.
     */
    private void stopReconnectThreadAndNotify() {
        if (isReconnectThreadActive()) {
            synchronized (reconnectThreadLockObject) {
                // A finished thread is skipped, so join never blocks on one that has already
                // ended.
                if ((reconnectThread != null) && (reconnectThread.isAlive())) {
                    LogFactory.get().i(MediaServiceFacade.class, "stopping reconnectThread");
                    reconnectThread.interrupt();
                    try {
                        // Waits at most the rest of the 200 ms sleep plus any internalPlay call,
                        // which only starts another thread.
                        reconnectThread.join();
                    } catch (InterruptedException e) {
                        LogFactory.get().e(MediaPlayerService.class, "reconnectThread stop is interruped", e);
                    }
                    reconnectThread = null;

                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION));
                }
            }
        }
    }

    /**
     * Same order as the single-argument stop, passing stopTime through to the accessor.
     */
    public synchronized void stop(int stopTime, boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            stopReconnectThreadAndNotify();
            LogFactory.get().i(MediaPlayerService.class, "stopping CLib Player");

            serviceAccessor.stopCLib(stopTime, showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Pause, resume and the native stops all clear tryToReconnect; they do not stop a reconnect
     * thread.
     */
    public synchronized void pauseNative(boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.pause(showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public synchronized void resumeNative(boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.resume(showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public synchronized void stopNative(boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.stopNative(showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public synchronized void stopNative(int stopTime, boolean showNotificationMessage) {
        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.stopNative(stopTime, showNotificationMessage);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Returns -1 without an accessor; the delayed restart reads this through getState.
     */
    public synchronized int getState() {
        int res = -1;

        if (serviceAccessor != null) {
            res = serviceAccessor.state();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return res;
    }

    /**
     * Returns -1 without an accessor.
     */
    public synchronized int getType() {
        int res = -1;

        if (serviceAccessor != null) {
            res = serviceAccessor.getType();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return res;
    }


    /**
     * Returns -1 without an accessor; the delayed restart compares this value against 0, 2 and 4.
     */
    public synchronized int getContext() {
        int res = -1;

        if (serviceAccessor != null) {
            res = serviceAccessor.getContext();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return res;
    }

    /**
     * Not synchronized, unlike most player calls here.
     */
    public void notifySongChanged(String songName) {
        if (serviceAccessor != null) {
            serviceAccessor.notifySongChanged(songName);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Returns false without an accessor.
     */
    public synchronized boolean isWorking() {
        boolean res = false;

        if (serviceAccessor != null) {
            res = serviceAccessor.isWorking();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return res;
    }

    /**
     * Position and duration come back as 0 without an accessor.
     */
    public synchronized int getNativePosition() {
        int position = 0;

        if (serviceAccessor != null) {
            position = serviceAccessor.getPosition();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return position;
    }

    public synchronized int getNativeDuration() {
        int duration = 0;

        if (serviceAccessor != null) {
            duration = serviceAccessor.getDuration();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }

        return duration;
    }

    public synchronized void seekNative(int position) {
        if (serviceAccessor != null) {
            serviceAccessor.seek(position);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Forwards the readiness callback to the accessor; without one the runnable is never called.
     */
    public void isReadyAsync(Runnable r, HandlerInterface handler) {
        if (serviceAccessor != null) {
            serviceAccessor.isReadyAsync(r, handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void setServiceStartContext(int context) {
        if (serviceAccessor != null) {
            serviceAccessor.setServiceStartContext(context);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Used by initialize to finish the accessor's setup once the service is ready; without an
     * accessor the runnable is dropped.
     */
    public void isServiceReadyAsync(Runnable r, HandlerWithDelayInterface handler) {
        if (serviceAccessor != null) {
            serviceAccessor.isServiceReadyAsync(r, handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    public void requestMetadataEnabled() {
        if (serviceAccessor != null) {
            serviceAccessor.requestMetadataEnabled();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Unregisters the receiver first so no error broadcast can start a retry while the accessor is
     * torn down.
     */
    public void onDestroy() {

        if (isBroadcastRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    getBroadcastReceiver());
            isBroadcastRegistered = false;
        }

        if (serviceAccessor != null) {
            tryToReconnect = false;
            serviceAccessor.onDestroy();
            // Leaving the accessor null makes every later call log a warning, and a later
            // initialize builds a new one.
            serviceAccessor = null;
        }
    }

    /**
     * Uses its own lock, not the facade monitor, so the reconnect thread's finally block can run
     * while stop holds that monitor and joins the thread.
     */
    public void setReconnectThreadActive(boolean reconnectThreadActive) {
        synchronized (reconnectThreadActiveLockObject) {
            this.reconnectThreadActive = reconnectThreadActive;
        }
    }

    public boolean isReconnectThreadActive() {
        synchronized (reconnectThreadActiveLockObject) {
            return reconnectThreadActive;
        }
    }

    public void updateNotification() {
        if (serviceAccessor != null) {
            serviceAccessor.updateNotification();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Passes the handler given to initialize, so initialize must have run first.
     */
    public void resetNotification() {
        if (serviceAccessor != null) {
            serviceAccessor.resetNotification(handler);
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }

    /**
     * Forwards to the accessor's call that suppresses notifications until the next reset.
     */
    public void doNotShowMoreNotifications() {
        if (serviceAccessor != null) {
            serviceAccessor.doNotDisplayNotificationUntilReset();
        } else {
            LogFactory.get().w("This method was called when ServiceAccessor == null");
        }
    }
}
