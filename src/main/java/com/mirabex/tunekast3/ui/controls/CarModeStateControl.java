/*
 * The car-mode status label. setupView shows the state read from the audio service once, and after
 * that each action the controller forwards replaces the text. Buffering progress arrives as
 * PROGRESS_CHANGED with a percent in the bundle.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The big status label of car mode: playing, paused, stopped or buffering (with percent).
 */
public class CarModeStateControl extends UiControl {

	private TextView stateText;

	public CarModeStateControl(CarModePlayer player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);
		stateText = (TextView) view.findViewById(R.id.car_mode_state_text);
		// Raw state 1 maps to playing, 2 to buffering, 3 to paused and any other value to stopped.
		// If the service's context is not car mode's, the label shows stopped whatever the state
		// is. For example, state 3 in car mode's own context shows "paused".
		int state = player.getAudioController().getRawAudioServiceState();
		boolean mine = player.isMyContext(player.getAudioController().getRawAudioServiceContext());
		showState(!mine ? UiController.Action.STOP : state == 1 ? UiController.Action.START_PLAY : state == 2 ? UiController.Action.START_BUFFERING : state == 3 ? UiController.Action.PAUSE : UiController.Action.STOP, null);
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		showState(action, data);
	}

	private void showState(int action, Bundle data) {
		switch (action) {
			case UiController.Action.START_PLAY:
			case UiController.Action.RESUME:
				stateText.setText(R.string.car_mode_state_playing);
				break;
			case UiController.Action.PAUSE:
				stateText.setText(R.string.car_mode_state_paused);
				break;
			case UiController.Action.STOP:
				stateText.setText(R.string.car_mode_state_stopped);
				break;
			case UiController.Action.START_BUFFERING:
				stateText.setText(R.string.buffering_title);
				break;
			case UiController.Action.PROGRESS_CHANGED:
				// A missing bundle or key counts as 0 percent.
				int percent = data != null ? data.getInt(MediaPlayerService.BUFFER_PERCENT, 0) : 0;
				// At 100 percent the label keeps its previous text until a later action replaces
				// it.
				if (percent < 100) {
					// The percent sign is appended after the formatted string, not inside it.
					stateText.setText(player.getAppContext().getString(R.string.buffering_with_percent_title, percent) + "%");
				}
				break;
			// Actions not listed here leave the label unchanged.
			default:
				break;
		}
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> result = new HashMap<String, View>();
		result.put("State label", stateText);
		return result;
	}

	@Override
	public String getName() {
		return "Car mode state label";
	}
}
