package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;

/**
 * A tap on the player's notification: brings the app's task to the front, or starts the app when
 * it has no activity left.
 */
public class AfterNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Null when the package has no launcher activity.
		if (open == null) {
			LogFactory.get().e(AfterNotificationReceiver.class, "No launch intent for " + context.getPackageName());
			return;
		}
		// NEW_TASK is required to start an activity from a receiver's context.
		// RESET_TASK_IF_NEEDED brings an existing task forward.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(open);
	}
}
