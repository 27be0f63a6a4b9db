package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.axhive.logging.LogFactory;

/**
 * Writes each new stream title the player reads from the stream's metadata into the app's log,
 * while the main screen is open.
 */
public class MetadataChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without the METADATA extra are ignored. A null value is logged as "null".
		if (intent.hasExtra(MediaPlayerService.METADATA)) {
			LogFactory.get().i(MetadataChangedReceiver.class, "stream title: " + intent.getStringExtra(MediaPlayerService.METADATA));
		}
	}
}
