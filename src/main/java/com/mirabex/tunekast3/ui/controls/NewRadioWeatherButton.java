/*
 * Shows a weather button that opens the station's weather page by broadcasting a local menu-item
 * intent. initialize injects dataManager and the other fields through RoboGuice using the context
 * from setContext, so setContext must be called first. A tap on the button, the alert button or
 * the layout posts requestWeatherRunnable to the player's handler. That runnable reads the station
 * profile and broadcasts the request along with the profile's weather URL.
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
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioWeatherButton extends UiControl {

    /**
     * Filled in by RoboGuice during initialize, so a tap needs initialize to have run first.
     */
    @Inject
    private DataManager dataManager;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private WeatherHelper weatherHelper;

    private Context context;

    private RelativeLayout layout;
	private View button;
    private View alertButton;

	public NewRadioWeatherButton(UiController controller, int id) {
		super(controller, id);
	}

    public void setContext(Context context){
        this.context = context;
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
    public void initialize(){
        super.initialize();
        RoboGuice.injectMembers(this.context, this);
    }

    @Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		layout = (RelativeLayout) view.findViewById(R.id.weather_button_layout);
		button = view.findViewById(R.id.weather_button);
        alertButton = view.findViewById(R.id.weather_alert_button);

		final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // run the request through the player's handler
                NewRadioWeatherButton.this.player.getHandler().post(requestWeatherRunnable);
            }

        };

        button.setOnClickListener(clickListener);
        alertButton.setOnClickListener(clickListener);

        layout.setOnClickListener(clickListener);

        layout.setVisibility(View.VISIBLE);

		calculations.setup(R.id.ui_top_bar_controls_size, button);
		calculations.setup(R.id.ui_top_bar_controls_size, alertButton);
	}

    /**
     * A single runnable is reused for every tap, so each tap queues the same request on the
     * handler.
     */
    private Runnable requestWeatherRunnable = new Runnable() {
        @Override
        public void run() {
            NewRadioWeatherButton.this.requestWeather();
        }
    };

    private void requestWeather() {

        // If there is no station profile, nothing is sent and the tap has no effect.
        final StationProfile sp = this.dataManager.getStationProfile();

        if (sp != null) {
            // Uses the same menu-item action as the traffic button, with the weather menu name,
            // its event reference, the localized title, and the station's weather URL as the next
            // screen's address.
            final Intent intent = new Intent();

            intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
            intent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
            intent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
            intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
            intent.putExtra("nxt_scrn_title", this.context.getString(R.string.weather_title));
            intent.putExtra("nxt_scrn_url", sp.getWeatherUrl());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

	@Override
	public HashMap<String, View> listUsedViews() {
        // The alert button is reported as well, under the key alert_button.
        final HashMap<String, View> usedViews = new HashMap<>();
		usedViews.put("layout", layout);
		usedViews.put("button", button);
        usedViews.put("alert_button", alertButton);
		return usedViews;
	}

	@Override
	public String getName() {
		return "New Weather controller";
	}

}
