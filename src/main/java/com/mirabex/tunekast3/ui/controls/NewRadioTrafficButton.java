/*
 * Shows a traffic button that, when tapped, broadcasts a local menu-item intent asking for the
 * traffic screen. setContext must be called before initialize, which injects members using that
 * context, and before any tap, which reads the screen title from it. setupView finds the layout
 * and both button views, wires the click listener to the button and the layout, and sizes both
 * buttons from the top-bar calculation.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioTrafficButton extends UiControl {

    private Context context;

    private RelativeLayout layout;
	private View button;
    private View alertButton;

    public void setContext(Context context) {
        this.context = context;
    }

	public NewRadioTrafficButton(UiController controller, int id) {
		super(controller, id);
	}

    @Override
    public void initialize() {
        super.initialize();
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Sets the same drawable on both image views; the null checks let this be called before
     * setupView has bound them.
     */
    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView)button).setImageDrawable(drawable);
        }

        if (alertButton != null) {
            ((ImageView)alertButton).setImageDrawable(drawable);
        }
    }

    @Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		layout = (RelativeLayout) view.findViewById(R.id.traffic_button_layout);
		button = view.findViewById(R.id.traffic_button);
        alertButton = view.findViewById(R.id.traffic_alert_button);

		final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras name the traffic menu entry and its event reference and supply the
                // localized screen title. LocalBroadcastManager delivers the intent only within
                // this app's process.
                final Intent intent = new Intent();

                intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
                intent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
                intent.putExtra("nxt_scrn_title", context.getString(R.string.traffic_title));
                intent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", MenuActions.TRAFFIC_NAME);
                intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };

        button.setOnClickListener(clickListener);

        layout.setOnClickListener(clickListener);

        layout.setVisibility(View.VISIBLE);

		calculations.setup(R.id.ui_top_bar_controls_size, button);
		calculations.setup(R.id.ui_top_bar_controls_size, alertButton);

        // The extra left margin is applied only when the player is a NewRadioPlayer that supports
        // weather.
        if (player instanceof NewRadioPlayer) {
            final NewRadioPlayer newPlayer = (NewRadioPlayer)player;

            if (newPlayer.isSupportWeather()) {
                calculations.setup(R.id.ui_main_player_button_left_margin, layout);
            }
        }
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		// Reports only the layout and the main button.
		final HashMap<String, View> usedViews = new HashMap<String, View>();
		usedViews.put("layout", layout);
		usedViews.put("button", button);
		return usedViews;
	}

	@Override
	public String getName() {
		return "Traffic controller";
	}
}
