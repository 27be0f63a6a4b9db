/*
 * Shows the three gesture hint labels over car mode's touch area and reports them by name. The
 * control has no onMessage override, so the labels do not react to playback actions.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The gesture hints of car mode (tap, double tap, drag), shown over the touch area.
 */
public class CarModeIconsControl extends UiControl {

	private TextView tapIcon;
	private TextView doubleTapIcon;
	private TextView dragIcon;

	public CarModeIconsControl(CarModePlayer player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);
		tapIcon = (TextView) view.findViewById(R.id.car_mode_icon_tap);
		doubleTapIcon = (TextView) view.findViewById(R.id.car_mode_icon_double_tap);
		dragIcon = (TextView) view.findViewById(R.id.car_mode_icon_drag);
		// All three labels are made visible regardless of the visibility the layout gives them.
		tapIcon.setVisibility(View.VISIBLE);
		doubleTapIcon.setVisibility(View.VISIBLE);
		dragIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> result = new HashMap<String, View>();
		result.put("Tap icon", tapIcon);
		result.put("Double tap icon", doubleTapIcon);
		result.put("Drag icon", dragIcon);
		return result;
	}

	@Override
	public String getName() {
		return "Car mode icons";
	}
}
