package com.mirabex.media;

import android.os.RemoteException;

/**
 * What the app wants the player's notification to show.
 */
public interface IMediaNotifications {
    /**
     * Every getter is a binder call and may throw RemoteException.
     */
    String getNotificationTitle() throws RemoteException;

    String getNotificationMessage() throws RemoteException;

    int getNotificationIconId() throws RemoteException;
}
