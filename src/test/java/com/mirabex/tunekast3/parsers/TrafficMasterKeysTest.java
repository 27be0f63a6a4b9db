/*
 * Reads the served traffic JSON straight from its data file, parses it with TrafficMasterParser
 * and generates JSON again. It checks that the top level, the first item and the first legend
 * entry carry the same key names as the file. Parsing the generated JSON and generating once more
 * must give the identical text, so a write-read cycle is stable.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TrafficMaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/** TrafficMaster as the app writes it (TrafficMaster.getJsonData) is read back the same, under the server's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrafficMasterKeysTest {

	@Test
	public void writtenKeysAreTheServersAndReadBackTheSame() throws Exception {
		JSONObject served = new JSONObject(new String(Files.readAllBytes(
				Paths.get("stubs/stationserver/data/ws/getTrafficMaster.php")), StandardCharsets.UTF_8));
		TrafficMasterParser parser = new TrafficMasterParser();
		JSONObject written = parser.generate(parser.parse(served.toString()));

		// Only key names are compared, as sorted sets, so key order and values may differ between
		// the file and the generated JSON.
		assertEquals(keys(served), keys(written));
		assertEquals(keys(served.getJSONArray("items").getJSONObject(0)), keys(written.getJSONArray("items").getJSONObject(0)));
		assertEquals(keys(served.getJSONArray("legend").getJSONObject(0)), keys(written.getJSONArray("legend").getJSONObject(0)));

		TrafficMaster back = parser.parse(written.toString());
		assertEquals(written.toString(), parser.generate(back).toString());
		assertEquals("Springfield", back.getCity());
		assertEquals(4, back.getItems().get(1).getRoadCondition());
		assertEquals(served.getJSONArray("legend").getJSONObject(0).getString("title"), back.getLegendItems().get(0).getTitle());
	}

	/**
	 * Collects the key names into a TreeSet so two objects with the same keys in a different order
	 * compare equal.
	 */
	private static TreeSet<String> keys(JSONObject json) {
		TreeSet<String> keys = new TreeSet<>();
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		return keys;
	}
}
