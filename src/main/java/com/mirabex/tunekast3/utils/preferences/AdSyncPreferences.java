package com.mirabex.tunekast3.utils.preferences;

import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.google.inject.Singleton;

/**
 * Ad-sync settings from the station profile (mode, poll URL and period) and the last ad-sync id
 * heard.
 */
@Singleton
public class AdSyncPreferences extends PreferenceValues {

	/**
	 * Ad-sync modes: 0 off, 1 from the stream's metadata, 2 by polling a URL.
	 */
	public static class AdSyncEnabled {
		public static final int OFF = 0;
		public static final int METADATA = 1;
		public static final int URL_POLL = 2;

		public static boolean enabled(AdSyncPreferences preferences) {
			// Any value but 0 counts as enabled, including values outside the three modes.
			return preferences.adSyncEnabled().get() != OFF;
		}
	}

	/**
	 * An unset mode reads 0, which is OFF.
	 */
	private final IntValue adSyncEnabled = new IntValue("SHARED_AD_SYNC_ENABLED");
	/**
	 * The key is shared with AdSyncController, so both read and write the same entry.
	 */
	private final StringValue adSyncId = new StringValue(AdSyncController.SHARED_AD_SYNC_ID);
	/**
	 * An unset period reads 0.
	 */
	private final LongValue adSyncPool = new LongValue("SHARED_AD_SYNC_POOL");
	private final StringValue adSyncUrl = new StringValue("SHARED_AD_SYNC_URL");

	public IntValue adSyncEnabled() {
		return adSyncEnabled;
	}

	public StringValue adSyncId() {
		return adSyncId;
	}

	/**
	 * Poll period of the ad-sync URL, in seconds.
	 */
	public LongValue adSyncPool() {
		return adSyncPool;
	}

	public StringValue adSyncUrl() {
		return adSyncUrl;
	}
}
