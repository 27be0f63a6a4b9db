/*
 * Managed object whose first initialize registers a local-broadcast receiver and has UiManager
 * create the notification player. dispose unregisters the receiver. The initialized flag makes
 * repeated initialize or dispose calls do nothing, and both methods are synchronized. Between
 * them, each update broadcast rewrites the title in the service's RemoteViews before the facade
 * reposts.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.ui.UiManager;

/**
 * Creates the notification player (ui.NotificationPlayer builds the playback notification's views)
 * and answers the media service's requests to redraw its notification (managed object 12): the
 * service sends UPDATE_NOTIFICATION_ACTION with the notification title; the title is written into
 * the player's notification views and the notification reposted.
 */
@Singleton
public class NotificationManager implements ObjectManager.ManagedObject {

	@Inject
	private MediaServiceFacade mediaServiceFacade;

	@Inject
	private UiManager uiManager;

	private Context appContext;
	private boolean initialized = false;

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RemoteViews views = MediaPlayerService.getRemoteViewsForNotificationPlayer();
			// Skipped when the service has no notification views yet or the intent has no title.
			if (views != null && intent.hasExtra("title")) {
				views.setTextViewText(R.id.notification_player_title, intent.getStringExtra("title"));
				mediaServiceFacade.updateNotification();
			}
		}
	};

	@Override
	public int getName() {
		return ObjectManager.Names.NOTIFICATION_MANAGER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
	}

	@Override
	public synchronized void initialize(Context ctx, int initContext) {
		if (!initialized) {
			// Stored so that dispose unregisters from the same LocalBroadcastManager it registered
			// with.
			appContext = ctx.getApplicationContext();
			LocalBroadcastManager.getInstance(appContext).registerReceiver(updateReceiver,
					new IntentFilter(MediaPlayerService.UPDATE_NOTIFICATION_ACTION));
			uiManager.createNotificationPlayer(appContext);
			initialized = true;
		}
	}

	@Override
	public synchronized void dispose() {
		if (initialized) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(updateReceiver);
			// Reset so a later initialize registers again and recreates the player.
			initialized = false;
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
