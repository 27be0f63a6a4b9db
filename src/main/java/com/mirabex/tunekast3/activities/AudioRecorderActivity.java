/*
 * Runs one screen through record, play back, encode and upload, keeping its state in the
 * recording, playing and hasRecord flags, which updateButtons turns into enabled and labelled
 * buttons. A single updateRunnable, posted through handlerWrapper, ticks every UPDATE_PERIOD ms
 * while recording or playing, and asks for a record to end at maxDuration. AudioRecorderHelper
 * does the recording, playback and encoding and reports through RecorderListener, which posts its
 * state changes back to the handler. A successful encode opens the user-info dialog, whose first
 * action saves the info and starts the upload.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.UserInfoDialogController;

import roboguice.inject.InjectView;

/**
 * Records a voice message for the station (at most SHARED_MAX_RECORD_DURATION ms), lets the
 * listener hear it, then encodes it to AAC and, with the listener's name and e-mail, uploads it
 * to the station's audio message url.
 */
public class AudioRecorderActivity extends BaseAdActivity {
	/**
	 * Only every tenth sample of a read buffer goes to the visualizer: a 1024-sample read gives
	 * 103 points (i = 0, 10, …, 1020).
	 */
	private static final int SKIP_AMPLITUDE_RATE = 10;
	/**
	 * 100 ms gives ten time and visualizer updates a second.
	 */
	private static final long UPDATE_PERIOD = 100;

	@Inject
	private FileUploader fileUploader;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.audio_recorder_visualizer)
	private AudioRecorderVisualizerView visualizerView;

	@InjectView(R.id.audio_recorder_time)
	private TextView timeTextView;

	@InjectView(R.id.audio_recorder_record_button)
	private TextView recordButton;

	@InjectView(R.id.audio_recorder_play_button)
	private TextView playButton;

	@InjectView(R.id.audio_recorder_send_button)
	private TextView sendButton;

	@InjectView(R.id.audio_recorder_user_info_layout)
	private FrameLayout userInfoLayout;

	private AudioRecorderHelper recorderHelper;
	private UserInfoDialogController userInfoDialogController;
	private String pathAac;
	/**
	 * Handed to the uploader next to pathAac, under its own key.
	 */
	private String pathAacBase64;
	private long maxDuration;
	/**
	 * Reset by each startUpdates, so the elapsed time counts from the start of the current record
	 * or playback.
	 */
	private long startTime;
	private boolean recording;
	private boolean playing;
	/**
	 * Set only when onStopRecord reports success while recording, and cleared when a new record
	 * starts.
	 */
	private boolean hasRecord;

	/** While recording or playing: shows the time and the visualizer; ends a record at the limit. */
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends the loop once both flags are false; the posted onStopRecord handler clears
			// both.
			if (!recording && !playing) {
				return;
			}
			long elapsed = System.currentTimeMillis() - startTime;
			// The limit applies only to recording. stopRecord just asks the helper to stop, and
			// the flags change when onStopRecord arrives, so the loop returns here without
			// reposting.
			if (recording && elapsed >= maxDuration) {
				stopRecord();
				return;
			}
			timeTextView.setText(formatTime(elapsed) + " / " + formatTime(maxDuration));
			visualizerView.invalidate();
			handlerWrapper.postDelayed(this, UPDATE_PERIOD);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);

		headerTitleTextView.setText(R.string.audio_recorder_title_text);
		// Defaults to 30000 ms, shown as 0:30.
		maxDuration = getIntent().getLongExtra("SHARED_MAX_RECORD_DURATION", 30000);
		timeTextView.setText(formatTime(0) + " / " + formatTime(maxDuration));
		String dir = getExternalCacheDir().getAbsolutePath();
		pathAac = dir + "/message_record.aac";
		pathAacBase64 = dir + "/message_record.aac_base_64";
		recorderHelper = new AudioRecorderHelper(dir + "/message_record.wav", pathAac, new RecorderListener());

		// The first action saves the entered info through storageDAO, where onEncoded reads it
		// back next time, and then uploads. The second hides the layout and restores the buttons
		// and the ready-to-send text.
		userInfoDialogController = new UserInfoDialogController(this, userInfoLayout, new Runnable() {
			@Override
			public void run() {
				UserInfo info = userInfoDialogController.getUserInfo();
				storageDAO.backupData(UserInfo.class, info);
				upload(info);
			}
		}, new Runnable() {
			@Override
			public void run() {
				userInfoLayout.setVisibility(View.GONE);
				updateButtons();
				timeTextView.setText(R.string.audio_recorder_ready_to_send);
			}
		}, getString(R.string.auth_button_label), new UserInfo());
		userInfoDialogController.initialize();
		// Stays hidden until an encode succeeds.
		userInfoLayout.setVisibility(View.GONE);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					stopRecord();
				} else {
					askAndRecord();
				}
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// playing is set to false only in the posted onStopRecord handler, so that
				// callback also ends playback here.
				if (playing) {
					recorderHelper.stopPlayAudio();
				} else if (recorderHelper.startPlay()) {
					playing = true;
					startUpdates();
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while encoding; updateButtons enables it again after a failed encode or
				// a failed upload.
				sendButton.setEnabled(false);
				timeTextView.setText(R.string.audio_recorder_encode_message);
				recorderHelper.encode();
			}
		});
		updateButtons();
	}

	private void askAndRecord() {
		// The first request always shows the hint; later requests show it only when needed.
		final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
		permission(requested ? SHOW_PERMISSION_HINT_IF_NEED : SHOW_PERMISSION_HINT_ALWAYS, Manifest.permission.RECORD_AUDIO,
				getString(R.string.permission_record_audio_title), getString(R.string.permission_record_audio_message),
				new RunnableWithParams<Integer>() {
					@Override
					public void run() {
						// The flag is stored whatever the answer, so later requests use the
						// need-based hint.
						preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).apply();
						if (RequestAndType.isGranted(getParam())) {
							startRecord();
						} else {
							DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(R.string.permission_record_audio_disabled_message));
						}
					}
				});
	}

	private void startRecord() {
		// Stops any other audio the app is playing before the microphone is opened.
		audioServiceController.stopAnyAudio();
		visualizerView.clearAmplitudes();
		if (recorderHelper.startRecord()) {
			recording = true;
			// No usable record exists until the stop callback reports success.
			hasRecord = false;
			startUpdates();
		} else {
			DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_recorder_error));
		}
		updateButtons();
	}

	private void stopRecord() {
		recorderHelper.stopRecordAudio();
	}

	private void startUpdates() {
		startTime = System.currentTimeMillis();
		updateButtons();
		handlerWrapper.post(updateRunnable);
	}

	/**
	 * Record stays usable while recording (it then stops) but not while playing. Play needs a
	 * finished record and no recording. Send needs a record with neither recording nor playing.
	 */
	private void updateButtons() {
		recordButton.setText(recording ? R.string.audio_recorder_stop_button : R.string.audio_recorder_record_button);
		recordButton.setSelected(recording);
		recordButton.setEnabled(!playing);
		playButton.setText(playing ? R.string.audio_recorder_stop_button : R.string.audio_recorder_play_button);
		playButton.setEnabled(hasRecord && !recording);
		sendButton.setEnabled(hasRecord && !recording && !playing);
	}

	private void upload(UserInfo info) {
		userInfoLayout.setVisibility(View.GONE);
		timeTextView.setText(R.string.audio_recorder_upload_message);
		// On success the station's name is shown and the activity finishes. On failure the buttons
		// and the ready-to-send text come back.
		fileUploader.createUploader()
				.set(50, info)
				.set(101, pathAacBase64)
				.set(100, pathAac)
				.set(102, ".m4a")
				.set(103, getExternalCacheDir().getAbsolutePath())
				.set(150, dataManager.getStationProfile().getAudioMessageUrl())
				.set(151, "/media/audio/")
				.set(200, new Runnable() {
					@Override
					public void run() {
						DialogUtils.showMessageBoxAndFinish(String.format(getString(R.string.audio_recorder_result_success),
								dataManager.getStationProfile().getDisplayStationName()), AudioRecorderActivity.this);
					}
				})
				.set(201, new RunnableWithParams<Integer>() {
					@Override
					public void run() {
						updateButtons();
						timeTextView.setText(R.string.audio_recorder_ready_to_send);
						// A null code or 500 is shown as a network error; any other code is shown
						// as a failed send.
						boolean network = getParam() == null || getParam().intValue() == 500;
						DialogUtils.showMessageBox(AudioRecorderActivity.this,
								getString(network ? R.string.audio_recorder_network_error : R.string.audio_recorder_result_fail));
					}
				})
				.uploadRecordedAudio(handlerWrapper, 10);
	}

	/**
	 * Whole seconds as m:ss: 30000 ms gives 0:30 and 95500 ms gives 1:35.
	 */
	private static String formatTime(long ms) {
		long seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onBackPressed() {
		// Back first goes to the user-info dialog, and the activity closes only when the dialog
		// does not take it.
		if (!userInfoDialogController.processBackPressing()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only stop requests are made here; the flags and buttons update when onStopRecord is
		// posted back.
		if (recording) {
			stopRecord();
		}
		if (playing) {
			recorderHelper.stopPlayAudio();
		}
	}

	/** Called on the recorder's threads; everything that touches views is posted. */
	private class RecorderListener implements AudioRecorderHelper.StatusListener {
		@Override
		public void onReceiveData(short[] audioBuffer, int readedCount) {
			// Feeds the visualizer on the recorder's thread; the view is redrawn by
			// updateRunnable's invalidate on the handler.
			for (int i = 0; i < readedCount; i += SKIP_AMPLITUDE_RATE) {
				visualizerView.updateVisualizer(audioBuffer[i]);
			}
		}

		@Override
		public void onStopRecord(final boolean success) {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					// Only a stop during recording sets hasRecord and the message; a stop after
					// playback keeps the earlier record and text.
					if (recording) {
						hasRecord = success;
						timeTextView.setText(success ? getString(R.string.audio_recorder_ready_to_send)
								: getString(R.string.audio_recorder_media_recorder_error));
					}
					recording = false;
					playing = false;
					updateButtons();
				}
			});
		}

		@Override
		public void onEncoded(final boolean success) {
			LogFactory.get().i(AudioRecorderActivity.class, "encoded : " + success);
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					if (success) {
						// Pre-fills the dialog with the last saved info, or an empty UserInfo the
						// first time.
						UserInfo info = storageDAO.restoreData(UserInfo.class);
						userInfoDialogController.setUserInfo(info == null ? new UserInfo() : info);
						userInfoLayout.setVisibility(View.VISIBLE);
						userInfoDialogController.showDialog();
					} else {
						updateButtons();
						DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(R.string.audio_recorder_result_fail));
					}
				}
			});
		}
	}
}
