package com.mirabex.tunekast3.activities;

import android.app.Activity;

import com.mirabex.tunekast3.device.AppTest;

import static org.junit.Assert.assertNotNull;

/** A screen the main screen's menu opens (the app started first, once): the menu button, then the item's text, as a person taps them. */
public abstract class MenuScreenTest extends AppTest {

	/**
	 * The app is started only on first use. The menu and item are then tapped up to three times
	 * while the main screen stays on top. Each time the item gets 8 s (16 × 500 ms) to appear.
	 */
	protected <T extends Activity> T openFromMenu(String item, Class<T> screen) throws Exception {
		if (device == null) {
			startToMain();
		}
		for (int attempt = 0; attempt < 3 && device.isTop(MainActivity.class); attempt++) {
			device.step("click:menu_button_layout");
			for (int i = 0; i < 16 && device.find(item) == null; i++) {
				device.pump(500);
			}
			if (device.find(item) != null) {
				device.step("click:" + item);
			}
		}
		T opened = device.waitFor(screen, 10000);
		assertNotNull(item + " opens " + screen.getSimpleName(), opened);
		return opened;
	}
}
