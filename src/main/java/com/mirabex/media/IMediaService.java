/*
 * Declares the calls the app makes on the media service, plus a Binder base that gives the app the
 * service object itself. There are two play and stop families: the "Native" one takes a start
 * position and its position can be read back, while the "CLib" one can first be primed with
 * prepareCLib(url). Both take an int context, and the stop methods come with and without one. The
 * Stub attaches itself under its descriptor on construction, which is what lets asInterface find
 * it again through queryLocalInterface.
 */
package com.mirabex.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of {@link MediaPlayerService}. The service runs in the app's process, so the
 * binder is only used locally.
 */
public interface IMediaService extends IInterface {
    int state() throws RemoteException;

    void setStartContext(int context) throws RemoteException;

    void playNativeContext(String playContext, String url, int position, int context, boolean showNotificationMessage) throws RemoteException;

    void stopNative(boolean showNotificationMessage) throws RemoteException;

    void stopNativeContext(int context, boolean showNotificationMessage) throws RemoteException;

    void notifySongChanged(String songTitle) throws RemoteException;

    String getUrl() throws RemoteException;

    void pause(boolean showNotificationMessage) throws RemoteException;

    void resume(boolean showNotificationMessage) throws RemoteException;

    int getNativePosition() throws RemoteException;

    int getDuration() throws RemoteException;

    void seek(int position) throws RemoteException;

    void prepareCLib(String url) throws RemoteException;

    void playCLibContext(String playContext, String url, int context, boolean showNotificationMessage) throws RemoteException;

    void stopCLib(boolean showNotificationMessage) throws RemoteException;

    void stopCLibContext(int context, boolean showNotificationMessage) throws RemoteException;

    int getType() throws RemoteException;

    int getContext() throws RemoteException;

    void setMediaPreferences(IMediaPreferences prefsService) throws RemoteException;

    void setMediaNotifications(IMediaNotifications notificationsService) throws RemoteException;

    boolean isMediaPreferencesReady() throws RemoteException;

    boolean isWorking() throws RemoteException;

    String getEpisodeAudioUrl() throws RemoteException;

    void setEpisodeAudioUrl(String url) throws RemoteException;

    boolean isStreamHasMetadate() throws RemoteException;

    void requestStreamMetadataEnabled() throws RemoteException;

    void updateNotification() throws RemoteException;

    void resetNotification() throws RemoteException;

    void doNotDisplayNotificationUntilReset() throws RemoteException;

    abstract class Stub extends Binder implements IMediaService {
        /**
         * Must be the same string in attachInterface and queryLocalInterface, or asInterface finds
         * nothing and returns null.
         */
        private static final String DESCRIPTOR = "com.mirabex.media.IMediaService";

        public Stub() {
            // Registers this object as the local interface of its own binder, so
            // queryLocalInterface on this binder returns it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own binder when it lives in this process, else null.
         */
        public static IMediaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder with nothing attached under this descriptor yields null here, and then the
            // cast is skipped.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IMediaService ? (IMediaService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is both the Binder and the interface, so it is its own binder.
            return this;
        }
    }
}
