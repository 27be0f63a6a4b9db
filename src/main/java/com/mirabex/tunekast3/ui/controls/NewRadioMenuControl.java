/*
 * Sets up the top bar's menu button and station title. The button and its surrounding layout share
 * one click listener, which sends a local broadcast asking to open the menu. The station title's
 * width is reduced by the same margin on both sides, leaving room for the traffic and weather
 * buttons when the station supports them.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class NewRadioMenuControl extends UiControl {

	private RelativeLayout layout;
	private View button;
	private TextView stationTitle;

	public NewRadioMenuControl(UiController player, int controlId) {
		super(player, controlId);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		layout = (RelativeLayout) view.findViewById(R.id.menu_button_layout);
		button = view.findViewById(R.id.menu_button_view);

		stationTitle = (TextView) view.findViewById(R.id.station_title);

		// Sent only through LocalBroadcastManager, so only in-process receivers registered for
		// this action get the open-menu request.
		View.OnClickListener onButtonClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
				msgIntent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", MenuActions.OPEN_MENU);
				LocalBroadcastManager.getInstance(clickedView.getContext()).sendBroadcast(msgIntent);
			}
		};
		button.setOnClickListener(onButtonClickedListener);
		layout.setOnClickListener(onButtonClickedListener);

		layout.setVisibility(View.VISIBLE);
		calculations.setup(R.id.ui_top_bar_menu_control_size, layout);
		calculations.setup(R.id.ui_top_bar_menu_control_size, button);

		if (stationTitle != null) {
			stationTitle.setText(((NewRadioPlayer) player).getStationTitle());
		}

		NewRadioPlayer np = ((NewRadioPlayer) player);

		int buttonSize = calculations.get(R.id.ui_top_bar_controls_size, CalculationTypes.Height);
		int margin = calculations.get(R.id.ui_main_player_button_left_margin, CalculationTypes.Width);

		// Each supported traffic or weather button reserves buttonSize plus margin. With neither,
		// one buttonSize is reserved, then two margins are added. Example: button 40, margin 10,
		// both supported gives 120, so a 1080 screen leaves 1080 - 240 = 840; with neither it is
		// 60, leaving 960.
		int leftRightMargin = 0;
		if (np.isSupportTraffic()) {
			leftRightMargin += buttonSize + margin;
		}

		if (np.isSupportWeather()) {
			leftRightMargin += buttonSize + margin;
		}

		if (leftRightMargin == 0) {
			leftRightMargin += buttonSize;
		}
		leftRightMargin += margin * 2;

		int newWidth = calculations.getScreenWidth() - 2 * leftRightMargin;
		ViewGroup.LayoutParams params = stationTitle.getLayoutParams();
		params.width = newWidth;
		stationTitle.setLayoutParams(params);
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

	@Override
	public String getName() {
		return "Menu controller";
	}
}
