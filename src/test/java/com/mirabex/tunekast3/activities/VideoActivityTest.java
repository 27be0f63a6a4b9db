package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A video from the menu's video list (with its banner) plays the server's file and closes at its end.
 */
public class VideoActivityTest extends AppTest {

	@Test
	public void aVideoPlaysTheServersFileAndFinishesOnCompletion() throws Exception {
		startToMain();
		device.step("click:menu_button_view").step("click:Videos");
		// The video list opens in PodcastActivity, the same screen as podcasts.
		device.waitFor(PodcastActivity.class, 5000);
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		device.step("click:Studio tour");
		VideoActivity video = device.waitFor(VideoActivity.class, 5000);
		assertNotNull(video);
		device.pump(500);
		assertTrue(video.getIntent().getStringExtra("uri").endsWith("/media/studio.mp4"));
		// At completion VideoActivity finishes and the list is back on top within 6 s.
		assertNotNull(device.waitFor(PodcastActivity.class, 6000));
		assertTrue(video.isFinishing());
	}
}
