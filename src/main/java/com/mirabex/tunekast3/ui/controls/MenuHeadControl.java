/*
 * Sets up the menu header. It paints the header with the menu background colour, sizes the logo
 * with the header calculation after giving it the station's logo scale, and sizes the header
 * itself. It then starts an asynchronous logo load when a station profile exists. The loaded
 * bitmap is applied on the controller's handler, so the image keeps its layout content until then,
 * or for good if loading fails.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.MenuHeaderItemCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

/**
 * Header of the old and drawer menus: the station logo (menu_station_image in menu_header), sized
 * by the station's logo scale.
 */
public class MenuHeadControl extends UiControl {

	private MenuController menuController;
	private View header;
	private ImageView stationImage;

	public MenuHeadControl(MenuController menuController, int id) {
		super(menuController, id);
		this.menuController = menuController;
	}

	@Override
	public void setupView(UiCalculations calculations, View menuView) {
		super.setupView(calculations, menuView);
		header = menuView.findViewById(R.id.menu_header);
		stationImage = (ImageView) menuView.findViewById(R.id.menu_station_image);

		UiManager uiManager = menuController.getUiManager();
		header.setBackgroundColor(uiManager.asColor(UiManager.Styles.MenuBackgroundColor));

		// the scale is set before the logo is sized with it
		MenuHeaderItemCalculation calculation = (MenuHeaderItemCalculation) calculations.getCalculation(R.id.ui_menu_header_sizes);
		calculation.setScale(uiManager.asScale(UiManager.Styles.MenuLogoImageScale), calculations);
		calculation.setupView(stationImage, calculations);
		// Sizes the header view itself under its own id, separately from the logo.
		calculations.setup(R.id.menu_header, header);

		StationProfile stationProfile = menuController.getDataManager().getStationProfile();
		// With no station profile no load is started.
		if (stationProfile != null) {
			loadLogo(stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
		}
	}

	/**
	 * The logo is set on the controller's handler; without a result the image keeps what the layout
	 * gave it.
	 */
	private void loadLogo(String url, String md5) {
		// Takes the profile's URL and md5 and passes the controller's handler along with the
		// callback.
		menuController.getImageLoader().asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
			@Override
			public void loaded(ImageLoader.ImageLoaderResult result) {
				if (result == null) {
					LogFactory.get().i(MenuHeadControl.class, "Fail to load Logo image");
					return;
				}
				// The raw image is decoded into a non-purgeable bitmap; if decoding gives null,
				// the image is left unchanged.
				final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());
				if (bitmap != null) {
					// The bitmap is set through the handler, so the view is only touched on that
					// handler's thread.
					menuController.getHandler().post(new Runnable() {
						@Override
						public void run() {
							stationImage.setImageBitmap(bitmap);
						}
					});
				}
			}
		}, menuController.getHandler());
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		// Keys are the names under which the two views are reported.
		views.put("header", header);
		views.put("stationImage", stationImage);
		return views;
	}
}
