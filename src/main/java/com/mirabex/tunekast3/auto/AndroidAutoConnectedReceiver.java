package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "com.google.android.gms.car.media.STATUS", which Android Auto sends when a head unit
 * connects to or leaves the app's media service, and passes the state on to AutoHelper.
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = intent.getStringExtra("media_connection_status");
		AutoHelper.setConnectedToCar("media_connected".equals(status));
	}
}
