/*
 * Robolectric tests of the multistation start, switched on by the multistation config value, going
 * through the station list, a station's main screen and its playback. The first test picks a
 * station and checks through the injected StorageDAO that its id is stored as the last played. It
 * then switches stations twice from the menu and checks that the first main screen is dropped from
 * the UiManager's back-key stack. The second test makes the picked station's profile answer
 * unparseable and expects the loading dialog to close and the list to stay on top.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A multistation app's start: the station list from the server, a station picked, its profile and
 * the main screen; the station is remembered for the next start. The menu's Stations changes the
 * station, and each station's main screen shows its name and plays.
 */
public class MultistationTest extends MenuScreenTest {

	@Test
	public void aPickedStationOpensIsRememberedAndTheMenuChangesIt() throws Exception {
		config("multistation", "1");
		startAndAccept();
		assertNotNull(waitPastHints(MultistationActivity.class));
		device.step("click:Stand-in Talk");
		MainActivity first = toMain();
		playsOnItsMainScreen(first, "Stand-in Talk");
		StorageDAO storage = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
		assertEquals("1002", storage.restoreData(MultistationMaster.class).getLastPlayedStationId());

		openFromMenu("Stations", MultistationActivity.class);
		device.step("click:Stand-in FM");
		playsOnItsMainScreen(device.waitFor(MainActivity.class, 15000), "Stand-in FM");
		UiManager uiManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UiManager.class);
		// False means the first main screen's controller was no longer in the stack, so there was
		// nothing to remove.
		assertFalse("the left main screen's back-key list is let go", uiManager.removeControllerFromBackPressedStack(first,
				uiManager.getPlayer(UiController.Category.MAIN_MENU)));
		openFromMenu("Stations", MultistationActivity.class);
		device.step("click:Stand-in Talk");
		playsOnItsMainScreen(device.waitFor(MainActivity.class, 15000), "Stand-in Talk");
	}

	@Test
	public void aStationThatFailsToLoadLeavesTheListToPickFrom() throws Exception {
		config("multistation", "1");
		// This answer is not valid profile data, so loading the picked station fails.
		server.answer("/ws/getStationPrfl_1002.php", "not a profile");
		try {
			startAndAccept();
			assertNotNull(waitPastHints(MultistationActivity.class));
			device.step("click:Stand-in Talk");
			assertTrue("the loading dialog closes", until(() -> device.showingDialog() == null, 15000));
			assertTrue(device.isTop(MultistationActivity.class));
		} finally {
			server.answer("/ws/getStationPrfl_1002.php", null);
		}
	}

	private void playsOnItsMainScreen(MainActivity main, String station) throws Exception {
		assertNotNull(station + "'s main screen", main);
		assertEquals(station, ((TextView) main.findViewById(R.id.station_title)).getText().toString());
		View pause = main.findViewById(R.id.play_button_pause);
		// A shown pause button is taken as the sign that the station plays. Playback can start
		// late, hence the wait of up to 20 seconds.
		assertTrue(station + " plays", until(() -> pause.isShown(), 20000));
	}
}
