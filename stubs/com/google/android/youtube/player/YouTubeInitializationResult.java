// Stand-in for the YouTube Android Player API: why a player could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/** No YouTube player service on this device. */
	SERVICE_MISSING,
	/** The developer key is missing or not accepted. */
	DEVELOPER_KEY_INVALID
}
