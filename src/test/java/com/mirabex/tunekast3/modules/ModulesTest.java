/*
 * Starts the app through AppTest to MainActivity and checks two things: which modules the factory
 * holds once startup is over, and whether the OneSignal tag choices made in settings are kept. The
 * second test opens settings by broadcasting the menu's click. It then uses the device helper's
 * click, back and waitFor steps to leave the tag screen, come back to it and read the checkboxes
 * again.
 */
package com.mirabex.tunekast3.modules;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.OneSignalTagsSetupActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.test.tests.RssDataTester;
import com.mirabex.tunekast3.ui.MenuController;

import org.junit.Test;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The optional modules config.properties turns on, as the Application makes them at the start, and
 * the push tags kept through the settings screen.
 */
public class ModulesTest extends AppTest {

	@Test
	public void modulesOnInTheConfigAreMadeAndTheOthersAreEmpty() throws Exception {
		MainActivity main = startToMain();
		// Reads the factory through the activity's RoboGuice injector, where startup's additions
		// are expected to be.
		ApplicationModuleFactory factory = RoboGuice.getInjector(main).getInstance(ApplicationModuleFactory.class);
		assertTrue(factory.getModule("Flurry") instanceof FlurryModule);
		assertTrue(factory.getModule("OneSignal") instanceof OneSignalModule);
		assertTrue(factory.getModule("AdIdProvider") instanceof AdIdProviderModule);
		assertTrue(factory.getModule("Testing") instanceof TestingModule);
		assertTrue("off in the config", factory.getModule("AmazonS3") instanceof EmptyModule);
		TestingHelper testing = TestingHelper.getInstance(main);
		assertTrue("the config's tester is set", testing.getCurrentTester() instanceof RssDataTester);
		// Asking for a class name that doesn't exist clears the current tester rather than keeping
		// the one the config set.
		testing.createAndSetTesterForName(main, "com.mirabex.tunekast3.test.tests.NoSuchTester");
		assertNull("a tester that doesn't exist sets none", testing.getCurrentTester());
	}

	@Test
	public void pushTagsChosenInSettingsAreKeptAndShownNextTime() throws Exception {
		MainActivity main = startToMain();
		// the menu's Settings item, as MenuController.sendClick sends it
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(MenuController.ACTION_MENU_ITEM_CLICKED)
				.putExtra(MenuController.EXTRAS_MENU_ITEM, "Settings").putExtra(MenuController.EXTRA_APP_REF_NAME, "settings"));
		// Settings opens by way of the broadcast receiver, so the test waits up to 3000 ms for the
		// activity instead of expecting it at once.
		assertNotNull("settings open", device.waitFor(SettingsActivity.class, 3000));
		device.step("click:settings_one_signal_setup_view");
		OneSignalTagsSetupActivity tags = device.waitFor(OneSignalTagsSetupActivity.class, 3000);
		assertNotNull("the push tags open", tags);
		CheckBox weather = (CheckBox) device.find("Weather");
		assertTrue("all tags are on at the first start", weather.isChecked());
		// Turns Weather off and then leaves the tag screen, so the checks below read what
		// reopening shows rather than this screen's own state.
		device.step("click:Weather");
		device.step("back");
		device.step("click:settings_one_signal_setup_view");
		tags = device.waitFor(OneSignalTagsSetupActivity.class, 3000);
		LinearLayout list = (LinearLayout) tags.findViewById(R.id.one_signal_tags_list);
		// The list's size is checked so that the second visit is seen to show the same seven tags.
		assertEquals(7, list.getChildCount());
		assertFalse("the tag is kept off", ((CheckBox) device.find("Weather")).isChecked());
		// Events was never clicked, so it keeps its first-start state; only the clicked tag
		// changes.
		assertTrue(((CheckBox) device.find("Events")).isChecked());
	}
}
