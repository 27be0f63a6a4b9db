/*
 * Binds to the media service at construction with BIND_AUTO_CREATE and routes every call through
 * call(), which reads the service reference once and falls back to a default value. Work that has
 * to wait is kept in two queues guarded by this object's monitor. waitingForService is released as
 * soon as a service is connected. waitingForPreferences is released only when the service also
 * reports isMediaPreferencesReady(), which is checked on connection, on every enqueue and after
 * setMediaPreferences. onDestroy drops both queues before unbinding.
 */
package com.mirabex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerInterface;
import com.axhive.utils.HandlerWithDelayInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to {@link MediaPlayerService} and forwards calls to its {@link IMediaService}. Calls made
 * while the service is not bound are logged and give -1, 0, false or null.
 */
public class MediaServiceAccessor {

    /**
     * For calls that return a value; the fallback is passed to call() alongside it.
     */
    private interface Call<T> {
        T run(IMediaService service) throws RemoteException;
    }

    /**
     * For void calls; run() wraps one as a Call that returns null.
     */
    private interface Action {
        void run(IMediaService service) throws RemoteException;
    }

    private final Context context;
    /**
     * Written by the connection callbacks and read by callers on other threads, hence volatile.
     */
    private volatile IMediaService service;
    private boolean bound;
    /**
     * Both lists are changed only while holding this object's monitor.
     */
    private final List<Runnable> waitingForService = new ArrayList<Runnable>();
    private final List<Runnable> waitingForPreferences = new ArrayList<Runnable>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogFactory.get().i(MediaServiceAccessor.class, "Media service connected");
            // A binder from another process gives null here, in which case calls keep returning
            // their defaults and runWaiting releases nothing.
            service = IMediaService.Stub.asInterface(binder);
            runWaiting();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogFactory.get().w(MediaServiceAccessor.class, "Media service disconnected");
            // The queues are kept, so their runnables go out on the next connection.
            service = null;
        }
    };

    public MediaServiceAccessor(Context context) {
        // The same application context is used later for unbindService.
        this.context = context.getApplicationContext();
        bound = this.context.bindService(new Intent(this.context, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't bind media service");
        }
    }

    private <T> T call(T otherwise, Call<T> call) {
        // Copied to a local so that a disconnect between the null check and the call cannot leave
        // a null reference behind.
        IMediaService s = service;
        if (s == null) {
            LogFactory.get().w(MediaServiceAccessor.class, "Media service is not bound");
            return otherwise;
        }
        try {
            return call.run(s);
        } catch (RemoteException e) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
            return otherwise;
        }
    }

    private void run(final Action action) {
        call(null, s -> {
            action.run(s);
            return null;
        });
    }

    /**
     * Runs what waits for the service once it is bound, and what waits for readiness once the
     * service also holds the media preferences.
     */
    private void runWaiting() {
        // The runnables are gathered under the lock but run after it is released, so one of them
        // can enqueue more work without holding the monitor.
        List<Runnable> toRun = new ArrayList<Runnable>();
        synchronized (this) {
            if (service != null) {
                toRun.addAll(waitingForService);
                waitingForService.clear();
                // Gives false when the remote call fails, so the second queue then waits for a
                // later runWaiting.
                if (call(false, s -> s.isMediaPreferencesReady())) {
                    toRun.addAll(waitingForPreferences);
                    waitingForPreferences.clear();
                }
            }
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    private void enqueue(List<Runnable> list, Runnable r) {
        synchronized (this) {
            list.add(r);
        }
        // Checked at once, so a request made when the service is already bound and ready is
        // released right away.
        runWaiting();
    }

    public boolean isReady() {
        return service != null;
    }

    /**
     * Posts r to the handler once the service is bound.
     */
    public void isServiceReadyAsync(final Runnable r, final HandlerWithDelayInterface handler) {
        // The queued runnable only posts r; r itself runs on the handler's thread.
        enqueue(waitingForService, () -> handler.post(r));
    }

    /**
     * Posts r to the handler once the service is bound and has the media preferences.
     */
    public void isReadyAsync(final Runnable r, final HandlerInterface handler) {
        enqueue(waitingForPreferences, () -> handler.post(r));
    }

    public void setMediaPreferences(final IMediaPreferences preferences) {
        run(s -> s.setMediaPreferences(preferences));
        // Setting the preferences can make the service ready, so the readiness queue is checked
        // again.
        runWaiting();
    }

    public void setMediaNotifications(final IMediaNotifications notifications) {
        run(s -> s.setMediaNotifications(notifications));
    }

    public void setServiceStartContext(final int context) {
        run(s -> s.setStartContext(context));
    }

    public void playCLib(final String playContext, final String url, final int context, final boolean showNotificationMessage) {
        run(s -> s.playCLibContext(playContext, url, context, showNotificationMessage));
    }

    public void prepareStream(final String url) {
        run(s -> s.prepareCLib(url));
    }

    public void playNative(final String playContext, final String url, final int position, final int context, final boolean showNotificationMessage) {
        run(s -> s.playNativeContext(playContext, url, position, context, showNotificationMessage));
    }

    public void stopCLib(final boolean showNotificationMessage) {
        run(s -> s.stopCLib(showNotificationMessage));
    }

    public void stopCLib(final int stopContext, final boolean showNotificationMessage) {
        run(s -> s.stopCLibContext(stopContext, showNotificationMessage));
    }

    public void stopNative(final boolean showNotificationMessage) {
        run(s -> s.stopNative(showNotificationMessage));
    }

    public void stopNative(final int stopContext, final boolean showNotificationMessage) {
        run(s -> s.stopNativeContext(stopContext, showNotificationMessage));
    }

    public void pause(final boolean showNotificationMessage) {
        run(s -> s.pause(showNotificationMessage));
    }

    public void resume(final boolean showNotificationMessage) {
        run(s -> s.resume(showNotificationMessage));
    }

    public void seek(final int position) {
        run(s -> s.seek(position));
    }

    public int state() {
        return call(-1, s -> s.state());
    }

    public int getType() {
        return call(-1, s -> s.getType());
    }

    public int getContext() {
        return call(-1, s -> s.getContext());
    }

    public boolean isWorking() {
        return call(false, s -> s.isWorking());
    }

    public int getPosition() {
        return call(0, s -> s.getNativePosition());
    }

    public int getDuration() {
        return call(0, s -> s.getDuration());
    }

    public String getUrl() {
        return call(null, s -> s.getUrl());
    }

    public String getEpisodeAudioUrl() {
        return call(null, s -> s.getEpisodeAudioUrl());
    }

    public void setEpisodeAudioUrl(final String url) {
        run(s -> s.setEpisodeAudioUrl(url));
    }

    public void notifySongChanged(final String songTitle) {
        run(s -> s.notifySongChanged(songTitle));
    }

    public void requestMetadataEnabled() {
        run(s -> s.requestStreamMetadataEnabled());
    }

    public void updateNotification() {
        run(s -> s.updateNotification());
    }

    /**
     * The notification is rebuilt on the handler once the service is bound.
     */
    public void resetNotification(HandlerWithDelayInterface handler) {
        // The reset is queued, so it waits for the service rather than being dropped as an unbound
        // call.
        isServiceReadyAsync(() -> run(s -> s.resetNotification()), handler);
    }

    public void doNotDisplayNotificationUntilReset() {
        run(s -> s.doNotDisplayNotificationUntilReset());
    }

    public void onDestroy() {
        synchronized (this) {
            waitingForService.clear();
            waitingForPreferences.clear();
        }
        // Unbinds only after a successful bindService; clearing the flag keeps a second onDestroy
        // from unbinding again.
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Cleared here too, so calls made after destruction return their defaults.
        service = null;
    }
}
