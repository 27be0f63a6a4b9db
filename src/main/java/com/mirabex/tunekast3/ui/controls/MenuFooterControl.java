/*
 * Puts the app's version text into the menu footer, colours it with the UI manager's menu text
 * colour and forces it visible. listUsedViews reports the footer under the name "footer".
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Footer of the old menu: the app's version (menu_footer).
 */
public class MenuFooterControl extends UiControl {

	private MenuController menuController;
	private TextView footer;

	public MenuFooterControl(MenuController menuController, int id) {
		super(menuController, id);
		// Keeps the controller under its MenuController type alongside the base class's player
		// field.
		this.menuController = menuController;
	}

	@Override
	public void setupView(UiCalculations calculations, View menuView) {
		super.setupView(calculations, menuView);
		footer = (TextView) menuView.findViewById(R.id.menu_footer);
		// The version text is built from the footer view's own context.
		footer.setText(MirabexAppUtils.getVersionForAbout(footer.getContext()));
		footer.setTextColor(menuController.getUiManager().asColor(UiManager.Styles.MenuTextColor));
		footer.setVisibility(View.VISIBLE);
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("footer", footer);
		return views;
	}
}
