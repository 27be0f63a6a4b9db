package com.mirabex.tunekast3.ui.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.atlas.MenuAtlasCache;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Loads the menu items' icons (their enabled_url image) through the menu atlas cache and keeps
 * them by item name.
 */
public class MenuImagesDownloader {

	/**
	 * Filled by RoboGuice.injectMembers in the constructor; the cache calls below need it.
	 */
	@Inject
	private MenuAtlasCache menuAtlasCache;

	private final MainActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by item name, so two items with the same name share one icon. Guarded by this object's
	 * lock.
	 */
	private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
	private int counter = 0;

	public MenuImagesDownloader(MainActivity activity, MenuController menuController) {
		this.activity = activity;
		RoboGuice.injectMembers(activity, this);
	}

	/**
	 * A new number for the next request.
	 */
	public synchronized int getNextCounter() {
		// Post-increment: the first call returns 0, then 1, 2 and so on. Synchronized so two
		// callers never get the same number.
		return counter++;
	}

	public synchronized Drawable getByName(String name) {
		return drawables.get(name);
	}

	public synchronized void putDrawable(String name, Drawable drawable) {
		drawables.put(name, drawable);
	}

	/**
	 * The icon shown until an item's own one is loaded.
	 */
	public Drawable getDefaultDrawable() {
		return menuAtlasCache.getEmptyDrawable();
	}

	/**
	 * Loads the item's icon; once loaded it is kept under the item's name and handed to the helper
	 * on the main thread. An item without an icon url keeps the default icon.
	 */
	public void addRequest(final MenuDownloadImageHelper helper, final MenuItem item, final int counter) {
		// With an empty or null url no request is made, and the caller's default icon stays.
		if (TextUtils.isEmpty(item.getEnableUrl())) {
			return;
		}
		// One size for width and height, so the icons are square.
		int size = UiCalculations.getMenuImagesSize(activity);
		menuAtlasCache.loadOrGetDrawable(item.getEnableUrl(), item.getName(), item.getEnableMd5(), size, size,
				false, helper, new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable drawable, Object tag) {
						// A failed load leaves the default icon in the map and on the view.
						if (drawable == null) {
							LogFactory.get().w(MenuImagesDownloader.class, "menu icon " + counter + " not loaded: " + item.getEnableUrl());
							return;
						}
						// The callback runs through handler on the main thread, where the tag (the
						// helper passed above) can touch its view.
						putDrawable(item.getName(), drawable);
						((MenuDownloadImageHelper) tag).setDrawableToView(drawable);
					}
				}, handler);
	}

	/**
	 * Puts a loaded icon on the view (or menu entry) of one menu item.
	 */
	public abstract static class MenuDownloadImageHelper {
		public MenuItem item;
		protected int id;
		protected Object imageView;

		public MenuDownloadImageHelper(MenuItem item, int id, Object imageView) {
			this.item = item;
			this.id = id;
			this.imageView = imageView;
		}

		public abstract void setDrawableToView(Drawable drawable);
	}
}
