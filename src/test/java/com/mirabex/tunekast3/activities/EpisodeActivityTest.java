/*
 * Drives the app through a podcast episode from the menu: playing it, keeping its position,
 * finishing it, downloading it and deleting it. openEpisode3 walks from the main screen through
 * the podcast list and the show's episode list to the episode screen. play presses Play and backs
 * out of any screen that covers the episode. audio and history fetch the controllers from the
 * injector of whichever activity is on top, so each check reads the state the running app uses.
 */
package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import java.io.File;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An episode from the menu: played through the media library's native path, its position kept,
 * downloaded and played from the device (the downloads list with its banner), deleted with a long tap.
 */
public class EpisodeActivityTest extends AppTest {

	@Test
	public void anEpisodePlaysPausesAndResumesWhereItWasLeft() throws Exception {
		EpisodeActivity episode = openEpisode3();
		play();
		// Enough pumped time that the position text is filled in; its total shows the episode as
		// ten seconds long.
		device.pump(3000);
		TextView position = (TextView) episode.findViewById(R.id.player_position_textview);
		assertTrue(position.getText().toString(), position.getText().toString().endsWith("/ 0:10"));
		assertFalse("the live stream stops while the episode plays", audio().isRadio());

		device.step("click:player_stop_image_view");
		// Stopping stores the position under the episode's id; at least 2000 ms of the roughly
		// 4000 ms pumped since Play is expected to be kept.
		int kept = history().getEpsiodePosition("p1e3");
		assertTrue("kept " + kept, kept >= 2000);

		device.step("back");
		device.step("click:Episode 3");
		device.waitFor(EpisodeActivity.class, 5000);
		device.step("click:player_play_image_view");
		device.pump(1000);
		// Resuming from the same episode screen restarts at the kept position or after it, not at
		// zero.
		assertTrue(audio().getEpisodePosition() >= kept);
		device.step("click:player_stop_image_view");
	}

	@Test
	public void anEpisodePlayedToItsEndStartsFromTheBeginningNextTime() throws Exception {
		openEpisode3();
		play();
		device.pump(2000);
		device.step("click:player_stop_image_view");
		assertTrue(history().getEpsiodePosition("p1e3") > 0);
		device.step("click:player_play_image_view");
		// Ten seconds covers whatever remains of the ten-second episode, and a finished episode
		// stores position 0.
		device.pump(10000);
		assertEquals(0, history().getEpsiodePosition("p1e3"));
	}

	@Test
	public void aDownloadedEpisodeIsListedPlayedFromTheDeviceAndDeleted() throws Exception {
		openEpisode3();
		device.step("click:player_download_button");
		device.pump(3000);
		assertNotNull(device.find("Downloaded"));

		// Three backs leave the episode, the show's episode list and the podcast list to reach the
		// main screen.
		device.step("back").step("back").step("back");
		device.step("click:menu_button_view").step("click:Downloads");
		DownloadsActivity downloads = device.waitFor(DownloadsActivity.class, 5000);
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		device.step("click:Episode 3");
		assertNotNull(device.waitFor(EpisodeActivity.class, 5000));
		play();
		// The service URL ends with the downloaded file's path, showing playback comes from the
		// device rather than the server.
		assertTrue(audio().getCurrentServiceUrl(), audio().getCurrentServiceUrl().endsWith("podcasts/p1e3.mp3"));

		device.step("back");
		File file = new File(downloads.getFilesDir(), "podcasts/p1e3.mp3");
		assertTrue(file.isFile());
		device.step("longclick:Episode 3");
		device.step("click:Yes");
		// A long tap asks for confirmation; Yes removes both the list entry and the file.
		assertNull("the episode leaves the list", device.find("Episode 3"));
		assertFalse("and the device", file.exists());
	}

	private EpisodeActivity openEpisode3() throws Exception {
		startToMain();
		device.step("click:menu_button_view").step("click:Podcasts");
		device.waitFor(PodcastActivity.class, 5000);
		device.pump(1500);
		device.step("click:Morning Talk");
		device.waitFor(PodcastEpisodeActivity.class, 5000);
		device.pump(1500);
		device.step("click:Episode 3");
		return device.waitFor(EpisodeActivity.class, 5000);
	}

	/** Play; the show's pre-roll video ad comes first and is closed. */
	private void play() throws Exception {
		device.step("click:player_play_image_view");
		// If something else came to the top after Play, Back closes it so the episode screen is
		// showing again.
		if (!device.isTop(EpisodeActivity.class)) {
			device.step("back");
		}
		device.pump(1000);
	}

	private AudioServiceController audio() {
		return RoboGuice.getInjector(device.top()).getInstance(AudioServiceController.class);
	}

	private EpisodeHistoryController history() {
		return RoboGuice.getInjector(device.top()).getInstance(EpisodeHistoryController.class);
	}
}
