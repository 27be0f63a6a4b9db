/*
 * Tests the station's YouTube channel screen and its channel-id parsing. openChannel reaches the
 * channel from the menu and waits until a known video title is listed. A video then opens the
 * episode player. When the YouTube app package is removed, it opens the video's watch page in
 * FullScreenWebActivity instead, which Back leaves. getChannelId is checked on its own, without
 * the device.
 */
package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station's YouTube channel from the menu (with its banner), its videos played through the player or, where the
 * player can't start, on the video's web page, which Back leaves.
 */
public class YoutubeChannelActivityTest extends AppTest {

	@Test
	public void theChannelListsItsVideosAndOnePlays() throws Exception {
		openChannel();
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		device.step("click:Studio session");
		assertNotNull(device.waitFor(YoutubeEpisodeActivity.class, 5000));
		device.pump(2000);
		// After two more seconds the episode screen is still on top, so the player did not fall
		// back or close.
		assertEquals(YoutubeEpisodeActivity.class, device.top().getClass());
	}

	@Test
	public void withoutTheYouTubeAppTheVideoOpensOnItsWebPage() throws Exception {
		openChannel();
		// Removing the package before tapping makes the screen take the web-page path instead of
		// the player.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.youtube");
		device.step("click:Studio session");
		FullScreenWebActivity web = device.waitFor(FullScreenWebActivity.class, 5000);
		assertEquals("http://www.youtube.com/watch?v=vid00000001", web.getIntent().getStringExtra("content_url"));
		device.step("back");
		assertTrue("Back leaves the page", device.isTop(YoutubeChannelActivity.class));
	}

	@Test
	public void channelIdOfAChannelUrlOrABareIdOnly() {
		assertEquals("UCstation000000000000001",
				YoutubeChannelActivity.getChannelId("https://www.youtube.com/channel/UCstation000000000000001"));
		assertEquals("UCstation000000000000001", YoutubeChannelActivity.getChannelId("UCstation000000000000001"));
		// A watch URL carries no channel path, so no id is taken from it.
		assertEquals("", YoutubeChannelActivity.getChannelId("https://www.youtube.com/watch?v=vid00000001"));
		// The channel path alone is not enough: on another host the same path gives an empty id.
		assertEquals("", YoutubeChannelActivity.getChannelId("https://ws.stationapi.example/channel/UCstation000000000000001"));
	}

	private void openChannel() throws Exception {
		startToMain();
		device.step("click:menu_button_view").step("click:YouTube");
		device.waitFor(YoutubeChannelActivity.class, 5000);
		device.pump(1500);
		assertNotNull(device.find("Morning Talk highlights"));
	}
}
