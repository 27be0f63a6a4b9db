package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

/**
 * Base of a play/pause button: its click listener pauses or stops the audio that belongs to the
 * player and is playing or buffering, and plays or resumes otherwise.
 */
public abstract class PlayPauseControl extends UiControl {

	/**
	 * Set only in setupView; null before it runs.
	 */
	protected View.OnClickListener clickListener;

	public PlayPauseControl(UiController controller, int id) {
		super(controller, id);
	}

	/**
	 * Called only when this player's own audio is playing or buffering.
	 */
	protected abstract void pauseOrStopAudio();

	protected abstract void playOrResumeAudio();

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioServiceController audioController = player.getAudioController();
				// Read on every click, so the choice follows the service's current state, not what
				// the button shows.
				int state = audioController.getRawAudioServiceState();
				// 1 playing, 2 buffering
				if (player.isMyContext(audioController.getRawAudioServiceContext()) && (state == 1 || state == 2)) {
					LogFactory.get().i(PlayPauseControl.class, "pause or stop by user");
					pauseOrStopAudio();
				} else {
					LogFactory.get().i(PlayPauseControl.class, "play or resume by user");
					playOrResumeAudio();
				}
			}
		};
	}
}
