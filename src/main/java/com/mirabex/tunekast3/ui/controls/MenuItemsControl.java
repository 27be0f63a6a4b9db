package com.mirabex.tunekast3.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The list of menu items (menu_items_list) of the old and drawer menus: one row per item of the
 * navigation control but its ad slot, with its icon and name. A tap goes to the builder's click listener.
 */
public class MenuItemsControl extends UiControl {

	private MenuController menuController;
	private ViewGroup itemsList;

	public MenuItemsControl(MenuController menuController, int id) {
		super(menuController, id);
		this.menuController = menuController;
	}

	@Override
	public void setupView(UiCalculations calculations, View menuView) {
		super.setupView(calculations, menuView);
		// fill() and reload() both use this list, so reload() works only after setupView has run.
		itemsList = (ViewGroup) menuView.findViewById(R.id.menu_items_list);
		fill();
	}

	/**
	 * Rebuilds the rows from the navigation control's current items.
	 */
	public void reload() {
		// Old rows go first; otherwise every reload would add the items again below the old rows.
		itemsList.removeAllViews();
		fill();
	}

	private void fill() {
		LayoutInflater inflater = LayoutInflater.from(itemsList.getContext());
		UiManager uiManager = menuController.getUiManager();
		int textColor = uiManager.asColor(UiManager.Styles.MenuTextColor);
		// The menu controller's controller must implement ControllerWithOnClickListener, or this
		// cast throws ClassCastException.
		View.OnClickListener listener = ((MenuController.ControllerWithOnClickListener) menuController.getController())
				.getOnMenuItemClickListener();
		MenuImagesDownloader downloader = menuController.getImagesDownloader();

		for (MenuItem item : menuController.getNavigationControl().getMenuItemsWithoutAd()) {
			// Inflated without attaching so the list's layout params apply; the row is added at
			// the end of the loop.
			View row = inflater.inflate(R.layout.menu_item, itemsList, false);
			TextView text = (TextView) row.findViewById(R.id.menu_item_text);
			ImageView icon = (ImageView) row.findViewById(R.id.menu_item_icon);
			text.setText(item.getName());
			text.setTextColor(textColor);
			uiManager.setDefaultFontForView(row);

			int counter = downloader.getNextCounter();
			OldMenuBuilder.ImageDownloadHelper helper = new OldMenuBuilder.ImageDownloadHelper(item, counter, icon);
			// With the helper as tag, the one shared click listener can tell which item was
			// tapped.
			row.setTag(helper);
			row.setOnClickListener(listener);

			// an item whose icon is not loaded yet shows the default one until it is
			Drawable drawable = downloader.getByName(item.getName());
			if (drawable == null) {
				// Because the default is kept under the name, a later fill finds it and sends no
				// second request. The loaded icon replaces it when it arrives.
				downloader.putDrawable(item.getName(), downloader.getDefaultDrawable());
				icon.setImageDrawable(downloader.getDefaultDrawable());
				downloader.addRequest(helper, item, counter);
			} else {
				icon.setImageDrawable(drawable);
			}
			itemsList.addView(row);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("itemsList", itemsList);
		return views;
	}
}
