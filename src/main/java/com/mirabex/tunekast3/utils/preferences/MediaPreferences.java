package com.mirabex.tunekast3.utils.preferences;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.R;

/**
 * The media library's settings: buffer sizes from the preferences the settings screen writes
 * (with the resource defaults), play context label and audio mode.
 */
public class MediaPreferences implements IMediaPreferences {

	@Inject
	private Application context;

	private SharedPreferences preferences() {
		// The preferences are looked up on each call, so changes from the settings screen are seen
		// at once.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The settings screen stores the sizes as text. */
	private int getSize(int keyId, int defaultId) {
		// The default is used only when the key is absent. Stored text must be a number, or
		// parseInt throws NumberFormatException.
		return Integer.parseInt(preferences().getString(context.getString(keyId), context.getString(defaultId)));
	}

	@Override
	public String getDefaultPlayContext() {
		return context.getString(R.string.default_play_context);
	}

	@Override
	public int getPrefTotalBufferSize() {
		return getSize(R.string.pref_total_buffer_size, R.string.total_buffer_size_default);
	}

	@Override
	public int getPrefBufferStartPlay() {
		return getSize(R.string.pref_buffer_start_play, R.string.buffer_start_play_default);
	}

	@Override
	public int getPrefBufferResumeDownload() {
		return getSize(R.string.pref_buffer_resume_download, R.string.buffer_resume_download_default);
	}

	@Override
	public String getAudioModeDefault() {
		return context.getString(R.string.audio_mode_default);
	}

	@Override
	public String getPrefAudioMode() {
		// This is empty when unset, not the resource default. getAudioModeDefault gives that
		// default separately.
		return preferences().getString(context.getString(R.string.pref_audio_mode), "");
	}
}
