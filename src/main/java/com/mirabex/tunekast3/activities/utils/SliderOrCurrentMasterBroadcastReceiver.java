/*
 * Handles the broadcast sent when a current-playing or slider item is tapped, reading its
 * action_type, action_url and line1 title. An empty url or the "audio" type is ignored.
 * "song_info" starts SongInfoActivity with the url and title. Every other type is re-sent as a
 * local menu-item-clicked broadcast with the type as view_type, so it opens through the same path
 * as a menu item.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.LogFactory;

/**
 * Opens what a tapped current-playing or slider item points to: "song_info" opens the song's
 * info screen; "audio" is the podcast app's own episode, which its player plays; any other type
 * opens like a menu item of that view type.
 */
public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Used both to start screens and as the context for the local broadcast manager.
	 */
	private final MainActivity activity;

	public SliderOrCurrentMasterBroadcastReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionType = intent.getStringExtra("action_type");
		String actionUrl = intent.getStringExtra("action_url");
		String title = intent.getStringExtra("line1");
		LogFactory.get().i(SliderOrCurrentMasterBroadcastReceiver.class, "item clicked: " + actionType + " " + actionUrl);

		// Nothing is opened here for "audio" items or items without a url.
		if (TextUtils.isEmpty(actionUrl) || "audio".equalsIgnoreCase(actionType)) {
			return;
		}

		if ("song_info".equalsIgnoreCase(actionType)) {
			Intent songInfo = new Intent();
			songInfo.setClass(activity, SongInfoActivity.class);
			songInfo.setPackage(activity.getPackageName());
			songInfo.putExtra("nxt_scrn_url", actionUrl);
			songInfo.putExtra("nxt_scrn_title", title);
			MirabexAppUtils.openActivity(activity, SongInfoActivity.class, songInfo);
		} else {
			Intent menuIntent = new Intent("com.mirabex.tunekast1717_139.menuItemClicked");
			menuIntent.putExtra("view_type", actionType);
			menuIntent.putExtra("nxt_scrn_url", actionUrl);
			menuIntent.putExtra("nxt_scrn_title", title);
			// The analytic event is copied only when the incoming intent carries one.
			if (intent.hasExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT")) {
				menuIntent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT",
						intent.getStringExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT"));
			}
			LocalBroadcastManager.getInstance(activity).sendBroadcast(menuIntent);
		}
	}
}
