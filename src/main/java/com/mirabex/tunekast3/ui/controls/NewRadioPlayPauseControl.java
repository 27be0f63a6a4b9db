/*
 * Drives the radio player's three-state button (play, stop, loading) from the audio service's
 * state and from player messages, and locks it during preroll ads. setupView binds the three views
 * to the click listener inherited from PlayPauseControl, sizes them, and calls updateCurrent to
 * match the service. onMessage swaps the visible view for play, pause, stop and buffering actions,
 * and sets or clears isLockForAd around preroll video. While isLockForAd is true, every show
 * method and updateCurrent does nothing, so the view shown at lock time stays until unlock.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class NewRadioPlayPauseControl extends PlayPauseControl {

	private View loadButtonView;
	private View stopButtonView;
	private View playButtonView;
	private ViewGroup buttonLayout;

	/**
	 * Set on LOCK_FOR_PREROLL_VIDEO, and cleared on unlock or by a new setupView.
	 */
	private boolean isLockForAd = false;

	public NewRadioPlayPauseControl(UiController controller, int id) {
		super(controller, id);
	}

	@Override
	protected void pauseOrStopAudio() {
		final NewRadioPlayer newRadioPlayer = (NewRadioPlayer) player;
		if (newRadioPlayer.isStream()) {
			player.getAudioController().pauseRadio();
		} else {
			player.getAudioController().pauseEpisode();
		}
	}

	@Override
	protected void playOrResumeAudio() {
		// Play always goes through playRadio, whether the content is a stream or an episode.
		player.getAudioController().playRadio();
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		// Cleared before updateCurrent so that a freshly set-up view reflects the service and not
		// an earlier lock.
		isLockForAd = false;

		buttonLayout = (ViewGroup) view.findViewById(R.id.play_pause_button_layout);

		playButtonView = buttonLayout.findViewById(R.id.play_button_play);
		stopButtonView = buttonLayout.findViewById(R.id.play_button_pause);
		loadButtonView = buttonLayout.findViewById(R.id.play_button_connect);

		playButtonView.setOnClickListener(clickListener);
		stopButtonView.setOnClickListener(clickListener);
		loadButtonView.setOnClickListener(clickListener);

		final UiCalculation calculation = calculations.getCalculation(R.id.play_pause_button_layout);

		calculation.setupView(buttonLayout, calculations);
		calculation.setupView(playButtonView, calculations);
		calculation.setupView(stopButtonView, calculations);
		calculation.setupView(loadButtonView, calculations);

		updateCurrent();
	}

	synchronized private void updateCurrent() {
		if (!isLockForAd) {
			// The buttons are disabled while preroll audio is playing.
			lockPlayer(isPlayerLocked());

			// When the audio service belongs to another context, the play view is shown.
			if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
				// State 1 shows stop and state 2 shows loading; any other state shows play, as
				// message 301 does.
				switch (player.getAudioController().getRawAudioServiceState()) {
				case 1:
					showStopButton();
					break;
				case 2:
					showLoadButton();
					break;
				default:
					showPlayButton();
					break;
				}
			} else {
				showPlayButton();
			}
		}
	}

	private boolean isPlayerLocked() {

		return player.getAudioController().isPrerollAudio();
	}

	private void lockPlayer(boolean flag) {
		// The argument means "locked", so it is inverted into the enabled state: true disables all
		// three views.
		flag = !flag;
		stopButtonView.setEnabled(flag);
		playButtonView.setEnabled(flag);
		loadButtonView.setEnabled(flag);
	}

	public void showPlayButton() {
		if (!isLockForAd) {
			stopLoadingAnimation();

			stopButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);

			playButtonView.setVisibility(View.VISIBLE);
			fadeOutInView(playButtonView);
		}
	}

	public void showStopButton() {
		if (!isLockForAd) {
			stopLoadingAnimation();

			playButtonView.setVisibility(View.GONE);
			loadButtonView.setVisibility(View.GONE);

			stopButtonView.setVisibility(View.VISIBLE);
			fadeOutInView(stopButtonView);
		}
	}

	public void showLoadButton() {
		if (!isLockForAd) {
			playButtonView.setVisibility(View.GONE);
			stopButtonView.setVisibility(View.GONE);

			loadButtonView.setVisibility(View.VISIBLE);
			startLoadingAnimation();

			fadeOutInView(loadButtonView);
		}
	}

	@Override
	public void onMessage(int target, int messageType, final Bundle data) {
		// Messages are handled whatever their target category, and the base class handler is not
		// called.
		switch (messageType) {
		case UiController.Action.START_PLAY:
			showStopButton();
			break;

		case UiController.Action.PAUSE:
			showPlayButton();
			break;

		case UiController.Action.RESUME:
			showStopButton();
			break;

		case UiController.Action.STOP:
			showPlayButton();
			break;

		case UiController.Action.START_BUFFERING:
			showLoadButton();
			break;
		case UiController.Action.ACTIVITY_RESUME:
			if (!isLockForAd) {
				if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
					switch (player.getAudioController().getRawAudioServiceState()) {
					case 1:
						showStopButton();
						break;
					case 2:
						showLoadButton();
						break;
					default:
						showPlayButton();
						break;
					}
					// After the view is chosen, enabled state is set from whether preroll audio is
					// playing.
					lockPlayer(isPlayerLocked());
				} else {
					showPlayButton();
				}
			}
			break;
			case UiController.Action.LOCK_FOR_PREROLL_VIDEO:
				// The view is chosen before isLockForAd is set, because the show methods return
				// early once it is true; with auto-start the loading view is shown, otherwise
				// play.
				lockPlayer(true);
				if (player.getAudioController().isAutoStartAudio()) {
					showLoadButton();
				} else {
					showPlayButton();
				}
				isLockForAd = true;
				break;
			case UiController.Action.UNLOCK_FOR_PREROLL_VIDEO:
				// Cleared first so that updateCurrent and showPlayButton can act. With auto-start,
				// the service state picks the view; otherwise the buttons are re-enabled and play
				// is shown.
				isLockForAd = false;
				if (player.getAudioController().isAutoStartAudio()) {
					updateCurrent();
				} else {
					lockPlayer(false);
					showPlayButton();
				}
				break;
		default:
			break;
		}
	}

	private void startLoadingAnimation() {
		// Starts only when no animation is attached, so repeated buffering messages don't restart
		// the spin.
		if (loadButtonView.getAnimation() == null) {
			loadButtonView.startAnimation(getRotationAnimation(2000));
		}
	}

	private void stopLoadingAnimation() {
		if (loadButtonView.getAnimation() != null) {
			loadButtonView.clearAnimation();
		}
	}

	private void fadeOutInView(View view) {
	}

	private Animation getRotationAnimation(int duration) {
		// Rotates from 360 to 0 degrees about the view's centre: one full turn every duration ms
		// (2000 here), repeating without end.
		final Animation animation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setRepeatCount(Animation.INFINITE);

		return animation;
	}
}
