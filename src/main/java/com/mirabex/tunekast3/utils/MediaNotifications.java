package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.google.inject.Inject;
import com.mirabex.media.IMediaNotifications;
import com.mirabex.tunekast3.R;

/**
 * What the player's notification shows: the app's name, its notification message and icon.
 */
public class MediaNotifications implements IMediaNotifications {

	@Inject
	private Application context;

	@Override
	public String getNotificationTitle() {
		return context.getString(R.string.app_name);
	}

	@Override
	public String getNotificationMessage() {
		return context.getString(R.string.notification_message);
	}

	@Override
	public int getNotificationIconId() {
		// A fixed drawable resource; the title and message come from string resources.
		return R.drawable.icon_notifications;
	}
}
