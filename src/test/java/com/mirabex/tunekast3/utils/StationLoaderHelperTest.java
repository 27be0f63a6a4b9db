package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The station loading's gates and error paths, as the splash drives it: a profile that forces an
 * update stops the start with its message; no profile, or station data missing after it, gives
 * the connection error and no main screen.
 */
public class StationLoaderHelperTest extends AppTest {

	private static final String PROFILE = "/ws/getStationPrflMaster.php";

	private void assertStartStopsWithConnectionError() throws Exception {
		startAndAccept();
		waitPastHints(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No connection to the station", ShadowToast.getTextOfLatestToast());
		// Two more seconds, so a main screen that comes up late still fails the test.
		device.pump(2000);
		assertFalse(device.isTop(MainActivity.class));
	}

	@Test
	public void aForcedUpdateStopsTheStart() throws Exception {
		// the version goes in place of the double space
		String message = "This version is no longer supported. Please update  to keep listening.";
		// Starts from the stored profile and turns on a forced update. Each replace must match the
		// data file's text exactly, or that field stays unchanged and the dialog never shows.
		server.answer(PROFILE, new String(Files.readAllBytes(Paths.get("stubs/stationserver/data" + PROFILE)), StandardCharsets.UTF_8)
				.replace("\"app_version\": \"\"", "\"app_version\": \"99.0\"")
				.replace("\"app_version_ctrl\": \"0\"", "\"app_version_ctrl\": \"1\"")
				.replace("\"app_version_text\": \"\"", "\"app_version_text\": \"" + message + "\"")
				.replace("\"app_version_url\": \"\"", "\"app_version_url\": \"market://details?id=com.mirabex.tunekast1717_139\""));
		startAndAccept();
		String shown = "This version is no longer supported. Please update Version 6.8.0 (30) to keep listening.";
		waitPastHints(() -> device.showingDialog() != null && device.find(shown) != null);
		assertNotNull(device.find(shown));

		device.step("click:OK");
		// Accepting the forced update ends the app instead of going on to the main screen.
		assertTrue(device.hasEnded());
	}

	@Test
	public void noProfileGivesTheConnectionError() throws Exception {
		// An empty body is the "no profile" case.
		server.answer(PROFILE, "");
		assertStartStopsWithConnectionError();
	}

	@Test
	public void missingStationDataGivesTheConnectionError() throws Exception {
		server.answer(PROFILE, null);
		// The profile is not emptied here; only the page master comes back empty.
		server.answer("/ws/getPageMaster.php", "");
		assertStartStopsWithConnectionError();
	}
}
