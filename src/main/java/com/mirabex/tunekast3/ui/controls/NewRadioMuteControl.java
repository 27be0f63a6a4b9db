/*
 * Shows a mute/speaker toggle that mutes the player's audio, restores the earlier level on a
 * second click, and keeps its icon in step with the real volume. setupView binds the views, reads
 * the starting volume and puts one click listener on both the button and the layout. onMessage
 * starts a once-a-second volume poll when the activity resumes and stops it on pause. The click
 * handler and the poll change isMute and beforeMuteSoundLevel only while holding this control's
 * lock.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NewRadioMuteControl extends UiControl {

	private RelativeLayout layout;
	private ImageView button;
	/**
	 * The click handler and the poll read and write this inside synchronized blocks on this
	 * control.
	 */
	boolean isMute;
	/**
	 * Level to restore on unmute; 0 means nothing is saved, so unmute uses the quarter-of-max
	 * fallback.
	 */
	private volatile int beforeMuteSoundLevel;
	private Timer audioUpdateTimer;

	public NewRadioMuteControl(UiController controller, int id) {
		super(controller, id);
	}

	@Override
	public void setupView(final UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		layout = (RelativeLayout) view.findViewById(R.id.mute_button_layout);
		button = (ImageView) view.findViewById(R.id.mute_button_view);

		isMute = player.getAudioController().getVolume() == 0 ? true : false;
		beforeMuteSoundLevel = player.getAudioController().getVolume();

		final View.OnClickListener clickListner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (NewRadioMuteControl.this) {
					// Mutes only when the toggle is unmuted and the volume is audible; any other
					// click unmutes. For example, with a max volume of 15 and nothing saved,
					// unmute sets 15 / 4 = 3.
					if (!isMute && player.getAudioController().getVolume() > 0) {
						beforeMuteSoundLevel = player.getAudioController().getVolume();
						player.getAudioController().setVolume(0);
						isMute = true;
					} else {
						// nothing to restore: fall back to a quarter of the maximum volume
						if (beforeMuteSoundLevel == 0) {
							beforeMuteSoundLevel = player.getAudioController().getMaxVolume() / 4;
						}
						player.getAudioController().setVolume(beforeMuteSoundLevel);
						// If the max volume is under 4, the fallback rounds down to 0, so the
						// volume stays at 0 and isMute stays true.
						if (beforeMuteSoundLevel > 0) {
							isMute = false;
						}
					}
				}
				checkMute();
			}
		};
		button.setOnClickListener(clickListner);
		layout.setOnClickListener(clickListner);
		layout.setVisibility(View.VISIBLE);

		// Uses the play/pause layout's calculation, so this button gets the same sizing.
		final UiCalculation calculation = calculations.getCalculation(R.id.play_pause_button_layout);
		calculation.setupView(layout, calculations);
		calculation.setupView(button, calculations);

		checkMute();
	}

	@Override
	public void onMessage(int target, int messageType, final Bundle data) {
		super.onMessage(target, messageType, data);
		if (target == UiController.Category.SYSTEM_CATEGOTY) {
			switch (messageType) {
			case UiController.Action.ACTIVITY_PAUSE:
				this.cancelVolumeUpdateTimer();
				break;
			case UiController.Action.ACTIVITY_RESUME:
				this.startVolumeUpdateTimer();
				break;

			default:
				break;
			}
		}
	}

	private void startVolumeUpdateTimer() {
		// Cancelling first means a repeated resume replaces the timer instead of adding a second
		// one.
		this.cancelVolumeUpdateTimer();
		if (audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The timer ticks on its own thread, starting at once and then every 1000 ms;
					// posting moves the check and the icon update onto the player's handler.
					player.getHandler().post(new Runnable() {
						@Override
						public void run() {
							synchronized (NewRadioMuteControl.this) {
								// If the volume was set to 0 elsewhere, the saved level is cleared
								// so the next unmute uses the fallback; any audible volume is
								// saved so that unmute returns to it.
								if (player.getAudioController().getVolume() == 0) {
									if (!isMute) {
										beforeMuteSoundLevel = 0;
										isMute = true;
									}
								} else {
									if (isMute) {
										isMute = false;
									}
									beforeMuteSoundLevel = player.getAudioController().getVolume();
								}
							}
							checkMute();
						}
					});
				}
			}, 0, 1000);
		}
	}

	private void cancelVolumeUpdateTimer() {
		if (audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

	/**
	 * The icon follows the live volume, not isMute.
	 */
	private void checkMute() {
		if (player.getAudioController().getVolume() == 0) {
			button.setImageResource(R.drawable.mute_button_selector);
		} else {
			button.setImageResource(R.drawable.speaker_button_selector);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> usedViews = new HashMap<String, View>();
		usedViews.put("layout", layout);
		usedViews.put("button", button);
		return usedViews;
	}

	@Override
	public void finalize() {
		super.finalize();
		this.cancelVolumeUpdateTimer();
	}

	@Override
	public String getName() {
		return "Volume controller";
	}
}
