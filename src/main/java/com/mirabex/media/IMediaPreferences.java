package com.mirabex.media;

import android.os.RemoteException;

/**
 * Settings the app hands to {@link MediaPlayerService}: play context label, stream buffer sizes in
 * bytes and the audio mode (as text, parsed as an int).
 */
public interface IMediaPreferences {
    String getDefaultPlayContext() throws RemoteException;

    int getPrefTotalBufferSize() throws RemoteException;

    int getPrefBufferStartPlay() throws RemoteException;

    int getPrefBufferResumeDownload() throws RemoteException;

    /**
     * There are two audio mode values, a default and the chosen one. Both are text that the caller
     * parses as an int.
     */
    String getAudioModeDefault() throws RemoteException;

    String getPrefAudioMode() throws RemoteException;
}
