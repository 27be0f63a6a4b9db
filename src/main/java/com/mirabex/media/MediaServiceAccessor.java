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

    private interface Call<T> {
        T run(IMediaService service) throws RemoteException;
    }

    private final Context context;
    private volatile IMediaService service;
    private boolean bound;
    private final List<Runnable> waitingForService = new ArrayList<Runnable>();
    private final List<Runnable> waitingForPreferences = new ArrayList<Runnable>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogFactory.get().i(MediaServiceAccessor.class, "Media service connected");
            service = IMediaService.Stub.asInterface(binder);
            runWaiting();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogFactory.get().w(MediaServiceAccessor.class, "Media service disconnected");
            service = null;
        }
    };

    public MediaServiceAccessor(Context context) {
        this.context = context.getApplicationContext();
        bound = this.context.bindService(new Intent(this.context, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            LogFactory.get().e(MediaServiceAccessor.class, "Can't bind media service");
        }
    }

    private <T> T call(T otherwise, Call<T> call) {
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

    /**
     * Runs what waits for the service once it is bound, and what waits for readiness once the
     * service also holds the media preferences.
     */
    private void runWaiting() {
        List<Runnable> toRun = new ArrayList<Runnable>();
        synchronized (this) {
            if (service != null) {
                toRun.addAll(waitingForService);
                waitingForService.clear();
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
        runWaiting();
    }

    public boolean isReady() {
        return service != null;
    }

    /**
     * Posts r to the handler once the service is bound.
     */
    public void isServiceReadyAsync(final Runnable r, final HandlerWithDelayInterface handler) {
        enqueue(waitingForService, () -> handler.post(r));
    }

    /**
     * Posts r to the handler once the service is bound and has the media preferences.
     */
    public void isReadyAsync(final Runnable r, final HandlerInterface handler) {
        enqueue(waitingForPreferences, () -> handler.post(r));
    }

    public void setMediaPreferences(final IMediaPreferences preferences) {
        call(null, s -> {
            s.setMediaPreferences(preferences);
            return null;
        });
        runWaiting();
    }

    public void setMediaNotifications(final IMediaNotifications notifications) {
        call(null, s -> {
            s.setMediaNotifications(notifications);
            return null;
        });
    }

    public void setServiceStartContext(final int context) {
        call(null, s -> {
            s.setStartContext(context);
            return null;
        });
    }

    public void playCLib(final String playContext, final String url, final int context, final boolean showNotificationMessage) {
        call(null, s -> {
            s.playCLibContext(playContext, url, context, showNotificationMessage);
            return null;
        });
    }

    public void prepareStream(final String url) {
        call(null, s -> {
            s.prepareCLib(url);
            return null;
        });
    }

    public void playNative(final String playContext, final String url, final int position, final int context, final boolean showNotificationMessage) {
        call(null, s -> {
            s.playNativeContext(playContext, url, position, context, showNotificationMessage);
            return null;
        });
    }

    public void stopCLib(final boolean showNotificationMessage) {
        call(null, s -> {
            s.stopCLib(showNotificationMessage);
            return null;
        });
    }

    public void stopCLib(final int stopContext, final boolean showNotificationMessage) {
        call(null, s -> {
            s.stopCLibContext(stopContext, showNotificationMessage);
            return null;
        });
    }

    public void stopNative(final boolean showNotificationMessage) {
        call(null, s -> {
            s.stopNative(showNotificationMessage);
            return null;
        });
    }

    public void stopNative(final int stopContext, final boolean showNotificationMessage) {
        call(null, s -> {
            s.stopNativeContext(stopContext, showNotificationMessage);
            return null;
        });
    }

    public void pause(final boolean showNotificationMessage) {
        call(null, s -> {
            s.pause(showNotificationMessage);
            return null;
        });
    }

    public void resume(final boolean showNotificationMessage) {
        call(null, s -> {
            s.resume(showNotificationMessage);
            return null;
        });
    }

    public void seek(final int position) {
        call(null, s -> {
            s.seek(position);
            return null;
        });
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
        call(null, s -> {
            s.setEpisodeAudioUrl(url);
            return null;
        });
    }

    public void notifySongChanged(final String songTitle) {
        call(null, s -> {
            s.notifySongChanged(songTitle);
            return null;
        });
    }

    public void requestMetadataEnabled() {
        call(null, s -> {
            s.requestStreamMetadataEnabled();
            return null;
        });
    }

    public void updateNotification() {
        call(null, s -> {
            s.updateNotification();
            return null;
        });
    }

    /**
     * The notification is rebuilt on the handler once the service is bound.
     */
    public void resetNotification(HandlerWithDelayInterface handler) {
        isServiceReadyAsync(() -> call(null, s -> {
            s.resetNotification();
            return null;
        }), handler);
    }

    public void doNotDisplayNotificationUntilReset() {
        call(null, s -> {
            s.doNotDisplayNotificationUntilReset();
            return null;
        });
    }

    public void onDestroy() {
        synchronized (this) {
            waitingForService.clear();
            waitingForPreferences.clear();
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }
}
