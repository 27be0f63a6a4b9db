package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Traffic from the menu: the server's reports for the station's city, a report's audio, another
 * report's taking over, and "play all" passing over a report without audio to the radio again.
 */
public class TrafficScreenTest extends MenuScreenTest {

	private static final String MASTER = "/ws/getTrafficMaster.php";
	private static final String PLAY_ALL = "/ws/getTrafficPlayAll.php";

	@Test
	public void trafficListsTheServersReportsAndPlaysOne() throws Exception {
		TrafficActivity traffic = openFromMenu("Traffic", TrafficActivity.class);
		device.pump(3000);
		assertEquals("Springfield", ((TextView) traffic.findViewById(R.id.traffic_city)).getText().toString());
		assertNotNull(device.find("Main street"));

		device.step("click:traffic_item_play_button");
		// The first report's play button. t1 is that report's id in the server's data.
		assertTrue("the report's audio plays", until(() -> traffic.audioServiceController.isPlayTrafficWithId("t1"), 3000));

		// the second report's Play while the first plays
		device.step("click:Play");
		assertTrue("the second report plays on", until(() -> traffic.audioServiceController.isPlayTrafficWithId("t2"), 3000));
	}

	@Test
	public void playAllPassesOverAReportWithoutAudioThenTheRadioComesBack() throws Exception {
		// This reads the stub server's own master answer from its data directory to alter below.
		String master = new String(Files.readAllBytes(Paths.get("stubs/stationserver/data" + MASTER)), StandardCharsets.UTF_8);
		// play all: a report, then one without audio
		server.answer(PLAY_ALL, master.replace("https://ws.stationapi.example/audio/traffic2.mp3", ""));
		// The master's play-all link points at PLAY_ALL, which answers with the second report's
		// audio URL removed.
		server.answer(MASTER, master.replace(MASTER + "?", PLAY_ALL + "?"));
		try {
			TrafficActivity traffic = openFromMenu("Traffic", TrafficActivity.class);
			device.pump(3000);
			device.step("click:traffic_play_all_button");
			assertTrue("the first report plays", until(() -> traffic.audioServiceController.isPlayTrafficWithId("t1"), 10000));
			// A raw context of 0 while playing means the radio is back after the reports.
			assertTrue("then the radio again", until(() -> traffic.audioServiceController.getRawAudioServiceContext() == 0
					&& traffic.audioServiceController.isPlaying(), 20000));
			// When play-all ends, the button's label is restored.
			assertEquals(traffic.getString(R.string.traffic_play_all_button), ((TextView) device.find("traffic_play_all_button")).getText().toString());
		} finally {
			// Passing null restores the server's own answers for later tests.
			server.answer(MASTER, null);
			server.answer(PLAY_ALL, null);
		}
	}
}
