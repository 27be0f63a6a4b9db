package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The ad panel of car mode. The main screen stops its banner while car mode is shown, so the
 * panel stays hidden until car mode is left.
 */
public class CarModeAdPannelControl extends UiControl {

	private View adPanel;

	public CarModeAdPannelControl(CarModePlayer player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);
		adPanel = view.findViewById(R.id.car_mode_ad_panel);
		// Nothing in this control shows the panel again; it has no onMessage.
		adPanel.setVisibility(View.GONE);
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> result = new HashMap<String, View>();
		// The value is null if called before setupView.
		result.put("Ad panel", adPanel);
		return result;
	}

	@Override
	public String getName() {
		return "Car mode ad panel";
	}
}
