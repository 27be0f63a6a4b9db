package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives "com.google.android.gms.car.media.STATUS", which Android Auto sends when a head unit
 * connects to or leaves the app's media service, passes the state on to AutoHelper and tells the
 * app's screens (AutoHelper.ACTION_CAR_MODE_CHANGED).
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra or any status other than "media_connected" counts as disconnected; the
        // literal goes first so a null status cannot throw.
        String status = intent.getStringExtra("media_connection_status");
        AutoHelper.setConnectedToCar("media_connected".equals(status));
        // Sent after the flag is set, so receivers calling AutoHelper.isCarMode already see the
        // new state.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(AutoHelper.ACTION_CAR_MODE_CHANGED));
    }
}
