/*
 * Drives the app's media browser service from the car's side through Device. The car connects,
 * browses media ids and sends session commands, and the tests read each change of its now-playing
 * line from device.carSaw. Most tests first start the app, accept the terms and wait for the car's
 * root menu. One test stops the class's shared static server and starts it again in finally, so
 * later tests still reach it. carLeaves runs before AppTest's leaveApp, since JUnit runs a
 * subclass's @After first.
 */
package com.mirabex.tunekast3.auto;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.device.Device;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The car's part through Device: the car binds AndroidAutoService, browses and plays as a head unit
 * does, on the station's stand-in server, once the terms are accepted on the phone.
 */
public class AndroidAutoTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The app is started and its terms accepted on the phone; the car opens its service. */
	private List<MediaItem> carMenuLoaded() throws Exception {
		// Polls the root for 30 s at most (60 tries, 500 ms apart) and counts it as loaded once a
		// second item exists and is a browsable folder.
		startAndAccept();
		for (int i = 0; i < 60; i++) {
			List<MediaItem> root = device.carBrowse("root");
			if (root.size() > 1 && root.get(1).isBrowsable()) {
				return root;
			}
			device.pump(500);
		}
		throw new AssertionError("the car's menu loads");
	}

	/**
	 * Matches any line seen since the car connected or the list was last cleared, not only the
	 * newest one, for both "now STATE" and the quoted title, and checks every 500 ms until ms has
	 * passed.
	 */
	private void carSees(String state, String title, long ms) throws Exception {
		String seen = "now " + state;
		String named = "\"" + title + "\"";
		for (long waited = 0; waited < ms; waited += 500) {
			for (String line : device.carSaw) {
				if (line.contains(seen) && line.contains(named)) {
					return;
				}
			}
			device.pump(500);
		}
		throw new AssertionError("the car shows " + state + " " + named + ", saw " + device.carSaw);
	}

	private static List<String> ids(List<MediaItem> items) {
		List<String> ids = new ArrayList<>();
		for (MediaItem item : items) {
			ids.add(item.getMediaId());
		}
		return ids;
	}

	@Test
	public void theCarBrowsesTheMenuWithTitlesSubtitlesAndIcons() throws Exception {
		List<MediaItem> root = carMenuLoaded();
		assertEquals(Arrays.asList("stream", "podcast", "weather", "traffic"), ids(root));
		MediaDescriptionCompat radio = root.get(0).getDescription();
		assertEquals(app.getString(R.string.auto_title_play_radio), radio.getTitle().toString());
		assertTrue(radio.getIconUri().toString().endsWith("/img/station/station1.png"));
		assertTrue(root.get(0).isPlayable());

		MediaItem podcast = device.carBrowse("podcast").get(0);
		assertEquals("podcast-p1", podcast.getMediaId());
		assertEquals("Morning Talk", podcast.getDescription().getTitle().toString());
		assertEquals("The best of the morning show", podcast.getDescription().getSubtitle().toString());
		List<MediaItem> episodes = device.carBrowse("podcast-p1");
		assertEquals("podcast_episode-p1:p1e3", episodes.get(0).getMediaId());
		assertEquals("Guests in the studio", episodes.get(0).getDescription().getSubtitle().toString());
		assertTrue(episodes.get(0).isPlayable());
		// carBrowse gives null only when neither children nor an error came back within 200 ticks,
		// so a non-null result means the service answered.
		assertNotNull("an unknown folder is answered", device.carBrowse("podcast-p9"));
	}

	@Test
	public void beforeTheTermsAreAcceptedOnThePhoneTheCarShowsTheErrorAndPlaysNothing() throws Exception {
		// Replaces the inherited device without accepting the terms; because it is the same field,
		// AppTest's leaveApp still shuts this one down.
		device = new Device().launch(1000);
		device.auto("now");
		carSees("error", app.getString(R.string.auto_error_menu_title), 10000);
		device.auto("play:stream");
		// the car's own play button, with no menu loaded yet
		device.auto("play");
		device.pump(5000);
		// The newest line must still be the menu error, so neither play command changed what the
		// car shows.
		String last = device.carSaw.get(device.carSaw.size() - 1);
		assertTrue(last, last.contains("now error") && last.contains(app.getString(R.string.auto_error_menu_subtitle)));
	}

	@Test
	public void theCarPlaysAndPausesTheLiveStream() throws Exception {
		carMenuLoaded();
		device.auto("play:stream");
		carSees("playing", "Now playing", 30000);
		device.auto("pause");
		carSees("paused", "Now playing", 5000);
	}

	@Test
	public void theCarPlaysAnEpisodeTheTrafficReportsNextAndPreviousAndAsksWeatherForALocation() throws Exception {
		carMenuLoaded();
		device.auto("play:podcast_episode-p1:p1e2");
		carSees("playing", "Episode 2", 20000);
		device.auto("play:weather");
		carSees("error", app.getString(R.string.auto_error_weather_title), 5000);
		device.auto("play:traffic");
		carSees("buffering", "Highway 1 northbound", 20000);
		device.auto("next");
		carSees("playing", "Main street", 20000);
		// carSaw still holds the earlier Highway 1 line; clearing it means the next match can only
		// come from after the previous command.
		device.carSaw.clear();
		device.auto("previous");
		carSees("playing", "Highway 1 northbound", 20000);
	}

	@Test
	public void theCarIsToldOfTheLostServerAndOfACommandItCannotDo() throws Exception {
		startAndAccept();
		// The server is static and shared by the class, so finally starts it again on the same
		// port whatever the assertions do.
		server.stop();
		try {
			device.auto("now");
			carSees("error", app.getString(R.string.auto_error_menu_title), 20000);
			assertTrue(device.carSaw.get(device.carSaw.size() - 1).contains(app.getString(R.string.auto_error_menu_subtitle)));
			device.auto("search:football");
			carSees("error", app.getString(R.string.auto_error_command_not_available_title), 2000);
		} finally {
			server.start(Device.stationPort());
		}
	}

	/** The car leaves and the app's audio stops, so nothing plays on into the next test. */
	@After
	public void carLeaves() throws Exception {
		// leave disconnects the browser if one is connected, and broadcasts media_disconnected
		// even when none is.
		device.auto("leave");
	}
}
