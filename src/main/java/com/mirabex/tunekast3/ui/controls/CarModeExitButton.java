/*
 * Exit button of car mode. On a tap it removes the car-mode player from the UI manager, tears it
 * down, and then sends ACTION_CAR_MODE_CLOSED with the car-mode type as a local broadcast, so the
 * main screen can react.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

/**
 * Leaves car mode: removes the car-mode player and tells the main screen that car mode closed.
 */
public class CarModeExitButton extends UiControl {

	private View exitButton;

	public CarModeExitButton(CarModePlayer player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);
		exitButton = view.findViewById(R.id.car_mode_exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogFactory.get().i(CarModeExitButton.class, "Exit car mode");
				// The player is removed from the manager before finalize, so the manager no longer
				// holds the torn-down player. The app context is read after finalize only to send
				// the broadcast.
				player.getUiManager().removePlayer(player.getCategory(), player);
				player.finalize();
				Intent intent = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
				intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
				// LocalBroadcastManager delivers only to receivers registered inside this app's
				// process.
				LocalBroadcastManager.getInstance(player.getAppContext()).sendBroadcast(intent);
			}
		});
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> result = new HashMap<String, View>();
		result.put("Exit button", exitButton);
		return result;
	}

	@Override
	public String getName() {
		return "Car mode exit button";
	}
}
