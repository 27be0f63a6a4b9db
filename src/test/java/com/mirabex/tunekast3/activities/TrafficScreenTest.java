package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Traffic from the menu: the server's reports for the station's city, and a report's audio. */
public class TrafficScreenTest extends MenuScreenTest {

	@Test
	public void trafficListsTheServersReportsAndPlaysOne() throws Exception {
		TrafficActivity traffic = openFromMenu("Traffic", TrafficActivity.class);
		device.pump(3000);
		assertEquals("Springfield", ((TextView) traffic.findViewById(R.id.traffic_city)).getText().toString());
		assertNotNull(device.find("Main street"));

		device.step("click:traffic_item_play_button");
		device.pump(3000);
		assertTrue("the report's audio plays", traffic.audioServiceController.isPlayTrafficWithId("t1"));
	}
}
