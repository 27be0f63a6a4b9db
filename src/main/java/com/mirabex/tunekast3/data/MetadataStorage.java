package com.mirabex.tunekast3.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.ObjectManager;

/**
 * Keeps the last stream title the player read from the stream's ICY metadata (managed object 10),
 * so a request can carry it (CurrentMasterModelAdapter's stream_meta).
 */
@Singleton
public class MetadataStorage implements ObjectManager.ManagedObject {

	/**
	 * Volatile because get() may run on any thread while LocalBroadcastManager delivers the
	 * broadcast on the main thread; there is no lock on this field.
	 */
	private volatile String metadata;
	private Context appContext;
	private boolean initialized = false;

	private final BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The audio controller also sends this action for its own events, without a title.
			if (intent.hasExtra(MediaPlayerService.METADATA)) {
				// An extra that is present but holds null clears the stored title.
				metadata = intent.getStringExtra(MediaPlayerService.METADATA);
			}
		}
	};

	/**
	 * The last stream title, or null before the first one.
	 */
	public String get() {
		return metadata;
	}

	@Override
	public int getName() {
		return ObjectManager.Names.METADATA_STORAGE;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
	}

	@Override
	public synchronized void initialize(Context ctx, int initContext) {
		// Registering is done only once, so repeated initialize calls do not add a second
		// registration of the same receiver.
		if (!initialized) {
			// The application context is kept so the registration does not hold a screen, and
			// dispose can unregister from the same manager.
			appContext = ctx.getApplicationContext();
			LocalBroadcastManager.getInstance(appContext).registerReceiver(metadataReceiver,
					new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
			initialized = true;
		}
	}

	@Override
	public synchronized void dispose() {
		// Calling dispose before initialize, or a second time, does nothing.
		if (initialized) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(metadataReceiver);
			initialized = false;
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
